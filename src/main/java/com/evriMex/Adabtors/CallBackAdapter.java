/*
 * Callback contract with one no-argument hook, updateData, for implementers to refresh their data.
 */
package com.evriMex.Adabtors;

public interface CallBackAdapter {
	void updateData();
}
