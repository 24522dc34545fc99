package com.ralnolin.local.ui.model;

/**
 * Enumeration representing the status of the properties for upload options.
 *
 * @see Enum
 */
public enum LocalUploadModelStatus {

    /**
     * Moves to CHANGED only through LocalUploadModel setters that detect a difference.
     */
    ORIGINAL, CHANGED
}
