/*
 * Declares an empty class with no members.
 */
package com.evriMex;

public class TestRollBack {
}
