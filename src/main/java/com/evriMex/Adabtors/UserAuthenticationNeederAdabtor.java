/*
 * Callback receiving an authentication outcome, STATUS_OK (1) or STATUS_NOT_OK (2), with a
 * message, and supplying a Context.
 */
package com.evriMex.Adabtors;

import android.content.Context;

public interface UserAuthenticationNeederAdabtor {
	public final static int STATUS_OK = 1;
	public final static int STATUS_NOT_OK = 2;

	public void authenticationDone(final int status, final String message);

	public Context getContext();
}
