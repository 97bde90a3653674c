/*
 * Holds a single success flag, printed as "Result [success=...]" by toString.
 */
package com.brivovia.base.swan.bean;

public class Result {
    public boolean success;

	@Override
	public String toString() {
		return "Result [success=" + success + "]";
	}
    
}
