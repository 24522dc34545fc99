package com.ralnolin.local.ui.view;

import java.beans.PropertyChangeEvent;

import javax.swing.JDialog;

/**
 * Base of the windows that a controller keeps up to date with its models' changes.
 */
public abstract class AbstractViewPanel extends JDialog {

    /**
     * Called by the controller for every property change of a registered model.
     */
    public abstract void modelPropertyChange(PropertyChangeEvent evt);
}
