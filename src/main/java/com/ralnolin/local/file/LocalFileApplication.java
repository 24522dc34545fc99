/*
 * Single entry point that FileApp calls to run the service once setup is done.
 */
package com.ralnolin.local.file;

public interface LocalFileApplication {

	void start();
}
