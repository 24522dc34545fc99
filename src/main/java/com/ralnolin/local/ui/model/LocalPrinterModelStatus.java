package com.ralnolin.local.ui.model;

/**
 * Enumeration representing the status of local printer preferences.
 *
 * @see Enum
 */
public enum LocalPrinterModelStatus {

    /**
     * NEW marks a printer not yet persisted; LocalPrinterSetupModel drops a NEW printer outright
     * on delete instead of marking it DELETED.
     */
    ORIGINAL, CHANGED, NEW, DELETED
}
