package com.evriMex;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
