package com.ralnolin.local.ui.model;

/**
 * Enumeration representing the status of the local print server connection configuration.
 *
 * @see Enum
 */
public enum LocalPrinterConnectionPreferenceStatus {

    /**
     * CHANGED is set by LocalPrinterConnectionPreferences when a non-null field receives a
     * different value.
     */
    ORIGINAL, CHANGED
}
