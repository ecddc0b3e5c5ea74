/*
 * Callback contract whose implementer supplies a Context and receives a notifyFinish call.
 */
package com.evriMex.Adabtors;

import android.content.Context;

public interface DBOperationNeeder {
	
	public void notifyFinish();
	public Context getContext();
}
