package com.ralnolin.local.ui.controllers;

import com.ralnolin.local.ui.model.AbstractModel;
import com.ralnolin.local.ui.view.AbstractViewPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Joins models and views: every change a registered model fires is handed to every registered
 * view, and the views' directives reach the models through their set, add and get methods, named
 * by property.
 */
public abstract class AbstractController implements PropertyChangeListener {

    private static Log logger = LogFactory.getLog(AbstractController.class);

    /**
     * Neither list checks for duplicates, and removeModel drops only the first occurrence of a
     * model.
     */
    private List<AbstractViewPanel> registeredViews = new ArrayList<AbstractViewPanel>();
    private List<AbstractModel> registeredModels = new ArrayList<AbstractModel>();

    public void addModel(AbstractModel model) {
        registeredModels.add(model);
        model.addPropertyChangeListener(this);
    }

    public void removeModel(AbstractModel model) {
        registeredModels.remove(model);
        model.removePropertyChangeListener(this);
    }

    public void addView(AbstractViewPanel view) {
        registeredViews.add(view);
    }

    protected List<AbstractModel> getRegisteredModels() {
        // Copies are returned so that registrations made while a caller loops over the list do not
        // disturb that loop.
        return new ArrayList<AbstractModel>(registeredModels);
    }

    protected List<AbstractViewPanel> getRegisteredViews() {
        return new ArrayList<AbstractViewPanel>(registeredViews);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        for (AbstractViewPanel view : getRegisteredViews()) {
            view.modelPropertyChange(evt);
        }
    }

    /**
     * Calls set&lt;propertyName&gt; on every registered model that has it for this value.
     */
    protected void setModelProperty(String propertyName, Object newValue) {
        for (AbstractModel model : getRegisteredModels()) {
            invoke(model, "set" + propertyName, newValue);
        }
    }

    /**
     * Calls add&lt;propertyName&gt; on every registered model that has it for this value.
     */
    protected void addModelProperty(String propertyName, Object newValue) {
        for (AbstractModel model : getRegisteredModels()) {
            invoke(model, "add" + propertyName, newValue);
        }
    }

    /**
     * Returns get&lt;propertyName&gt; of the registered model of the given class, or null.
     */
    protected Object getModelProperty(Class<?> modelClass, String propertyName) {
        for (AbstractModel model : getRegisteredModels()) {
            if (modelClass.isInstance(model)) {
                try {
                    // Only public no-argument getters are found. If the first model of the class
                    // lacks the getter, the next one of that class is tried. A null result means
                    // either that no getter succeeded or that the getter returned null.
                    return model.getClass().getMethod("get" + propertyName).invoke(model);
                } catch (Exception e) {
                    logger.debug("No property " + propertyName + " on " + modelClass.getSimpleName(), e);
                }
            }
        }
        return null;
    }

    private void invoke(AbstractModel model, String methodName, Object value) {
        // getMethods has no set order, so with overloads the first one whose parameter accepts the
        // converted value is the one called.
        for (Method method : model.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == 1) {
                Object argument = convert(value, method.getParameterTypes()[0]);
                // Null is passed only to a reference parameter; a primitive one is skipped.
                if (argument != null || value == null && !method.getParameterTypes()[0].isPrimitive()) {
                    try {
                        method.invoke(model, argument);
                    } catch (Exception e) {
                        logger.debug("Failed to call " + methodName + " on " + model.getClass().getSimpleName(), e);
                    }
                    // Returns after the first call attempt even if it threw, so no other overload
                    // is tried.
                    return;
                }
            }
        }
    }

    /**
     * Returns the value as the parameter type (numbers are converted between their types), or
     * null when it does not fit.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            // Fractions are truncated, so 2.7 becomes 2.
            return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : null;
        }
        // Needed because isInstance on a primitive class is always false. A Boolean parameter is
        // handled by the last line.
        if (type == boolean.class) {
            return value instanceof Boolean ? value : null;
        }
        // Other primitive parameters, such as short or long, never match, so their setters are
        // never called.
        return type.isInstance(value) ? value : null;
    }
}
