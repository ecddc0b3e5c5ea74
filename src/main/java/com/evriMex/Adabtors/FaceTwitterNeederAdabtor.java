/*
 * Callback receiving a status message with a success code, OK (0) or FAILED (1), and supplying a
 * Context.
 */
package com.evriMex.Adabtors;

import android.content.Context;

public interface FaceTwitterNeederAdabtor {
	public  final int OK=0;
	public  final int FAILED=1;
   public void postStatus(String message,int success);
   public Context getContext();
}
