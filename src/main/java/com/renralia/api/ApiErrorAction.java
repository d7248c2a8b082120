/*
 * Holds one static method that takes no arguments and does nothing when called.
 */
package com.renralia.api;

public class ApiErrorAction {
	public static void sendErrorAction(){
	}
}
