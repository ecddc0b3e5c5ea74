package com.evriMex;

/**
 * Gowalla's place search (the service closed in 2012). Checkin keeps a field of this type, but
 * nothing in the app starts the search, so the class has no members.
 */
public class GowallaPOI {

}
