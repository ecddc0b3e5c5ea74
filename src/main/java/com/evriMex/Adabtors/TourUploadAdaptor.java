/*
 * Callback set for upload progress: separate integer-result hooks for the tour log, the tour, its
 * images and its files (the last with a message), plus a Context supplier.
 */
package com.evriMex.Adabtors;

import android.content.Context;

public interface TourUploadAdaptor {

	public void postUploadTourLog(final int  result);
	
	public void postTourUploading(final int result);

	public void postTourImageUploading(final int result);

	public void postTourFileUploading(final int result, String message);

	public Context getContext();
	
}
