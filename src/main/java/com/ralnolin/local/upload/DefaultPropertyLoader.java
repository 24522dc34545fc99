/*
 * Loads a properties resource from the classpath, relative to this class. It then overlays a
 * host-specific resource whose name replaces every "defaults" in the given name with the local
 * host name. For example, "/upload-defaults.properties" on host "srv1" becomes
 * "/upload-srv1.properties", and keys in that file override the defaults.
 */
package com.ralnolin.local.upload;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

public class DefaultPropertyLoader implements PropertyLoader {

	@Override
	public Properties load(String propertyFileName) throws IOException {
		Properties properties = new Properties();

		InputStream defaultStream = this.getClass().getResourceAsStream(propertyFileName);
		// The default resource must exist; only the host resource is optional.
		properties.load( defaultStream );
		defaultStream.close();

		// get host name
		InetAddress addr = InetAddress.getLocalHost();
		String hostname = addr.getHostName();

		String hostFileName = propertyFileName.replace("defaults", hostname);

		InputStream hostStream = this.getClass().getResourceAsStream(hostFileName);
		if(hostStream!=null) {
			Properties hostProperties = new Properties();
			hostProperties.load( hostStream );
			hostStream.close();

			for(Object keyObject : hostProperties.keySet()) {
				String key = (String)keyObject;
				String value =  hostProperties.getProperty(key);
				properties.setProperty(key, value);
			}

		}

		return properties;
	}

}
