/*
 * Callback through which ExternalImageLoader hands back a loaded image Drawable.
 */
package com.evriMex;

import android.graphics.drawable.Drawable;

public interface ExternalImageAdapter {
	public void updateImageWhenLoaded(Drawable image);
}
