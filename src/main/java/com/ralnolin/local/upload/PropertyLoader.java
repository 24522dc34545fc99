/*
 * Defines how a named property file is turned into a Properties object.
 */
package com.ralnolin.local.upload;

import java.io.IOException;
import java.util.Properties;

public interface PropertyLoader {

	public Properties load(String propertyFileName) throws IOException;
}
