/*
 * Subclasses announce changes through firePropertyChange; AbstractController adds itself as
 * listener in addModel and relays each event to its views.
 */
package com.ralnolin.local.ui.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the models: tells its listeners (the controllers) of every property change it fires.
 */
public abstract class AbstractModel {

    /**
     * Built with this model as source, so each event names the model.
     */
    protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * PropertyChangeSupport fires nothing when old and new values are equal and non-null.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
