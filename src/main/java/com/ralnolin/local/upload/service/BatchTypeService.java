/*
 * Looks up the set of batch type names available through a given connection.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.om.ConnectionConfiguration;

import java.util.Set;

public interface BatchTypeService {
	Set<String> getBatchTypeNames(ConnectionConfiguration connectionConfiguration);
}
