/*
 * Callback whose implementer receives a tour's integer ID through postDeleteAction.
 */
package com.evriMex.Adabtors;

public interface DeleteTourAdaptor {
	
	public void postDeleteAction(int tourID);
}
