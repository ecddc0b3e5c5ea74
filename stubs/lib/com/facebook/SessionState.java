// Stand-in for com.facebook.SessionState (Facebook SDK 3): the state of a Session.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isClosed() {
		return this == CLOSED;
	}
}
