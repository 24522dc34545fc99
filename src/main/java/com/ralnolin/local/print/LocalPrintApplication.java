/*
 * PrintApp fetches an implementation from Spring and calls start to run it.
 */
package com.ralnolin.local.print;

public interface LocalPrintApplication {
	void start();
}
