/*
 * Single-method callback, doDeleteAction, through which implementers carry out a delete.
 */
package com.evriMex.Adabtors;

public interface DeleteEntryAdaptor {
	
	public void doDeleteAction();
}
