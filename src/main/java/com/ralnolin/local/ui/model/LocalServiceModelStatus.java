package com.ralnolin.local.ui.model;

/**
 * Enumeration representing the status of the LLS configuration.
 *
 * @see Enum
 */
public enum LocalServiceModelStatus {

    /**
     * CHANGED is set only by ConnectionModel setters when a non-null value is replaced.
     */
    ORIGINAL, CHANGED
}
