/*
 * Callback through which a loaded Drawable is handed to the implementer for display.
 */
package com.evriMex.Adabtors;

import android.graphics.drawable.Drawable;

public interface ImageLoaderFromWebAdabtor {
	void updateImageView(Drawable image);

}
