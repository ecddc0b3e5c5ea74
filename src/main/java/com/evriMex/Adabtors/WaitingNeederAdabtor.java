/*
 * Single-hook callback, notifyTimeOut, that implementers provide to handle a timeout.
 */
package com.evriMex.Adabtors;

public interface WaitingNeederAdabtor {
	public void  notifyTimeOut(); 
}
