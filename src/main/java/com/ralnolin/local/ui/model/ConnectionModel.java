/*
 * Holds the connection settings for the local services in a wrapped ConnectionConfiguration,
 * passing reads and writes of host, user name and password straight through to it. The model also
 * tracks whether those settings were edited. The status starts ORIGINAL and becomes CHANGED only
 * when a setter replaces an already-set value with a different one. A separate connectivity flag
 * sits alongside and never affects the status.
 */
package com.ralnolin.local.ui.model;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;

/**
 * Represents the model of the LocalServices system connection configuration.
 *
 * @see AbstractModel
 */
public class ConnectionModel extends AbstractModel {

    //
    // Members injected into model:
    //
    private ConnectionConfiguration connectionConfiguration;

    //
    // Other internal fields:
    //
    private LocalServiceModelStatus status;

    /**
     * Set only from outside through setHasConnectivity; nothing in this class reads it.
     */
    private boolean hasConnectivity = false;

    //
    // Constructors:
    //
    /**
     * Handles injection of LocalServices connection configuration properties into model.
     *
     * @param connectionConfiguration - the object containing the connection configuration properties
     */
    public ConnectionModel(ConnectionConfiguration connectionConfiguration) {
        this.connectionConfiguration = connectionConfiguration;
        // Only the setters below can move the status to CHANGED, and nothing here sets it back to
        // ORIGINAL.
        this.status = LocalServiceModelStatus.ORIGINAL;
    }

    //
    // Accessors for model:
    //
    public ConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    public String getHost() {
        return this.connectionConfiguration.getHost();
    }

    public void setHost(String host) {
        // Filling an empty host is treated as loading rather than editing, so the status is left
        // alone. Once a host is set, a different value such as "a" to "b" marks CHANGED. Passing
        // null at that point throws from compareTo.
        if (this.connectionConfiguration.getHost() == null) {
            this.connectionConfiguration.setHost(host);
        } else if (this.connectionConfiguration.getHost().compareTo(host) != 0) {
            this.connectionConfiguration.setHost(host);
            setStatus(LocalServiceModelStatus.CHANGED);
        }
    }

    public String getUserName() {
        return this.connectionConfiguration.getUser();
    }

    public void setUserName(String userName) {

        // Follows the same rule as the host: the first value is stored silently, and a later
        // different value marks CHANGED.
        if (this.connectionConfiguration.getUser() == null) {
            this.connectionConfiguration.setUser(userName);
        } else if (this.connectionConfiguration.getUser().compareTo(userName) != 0) {
            this.connectionConfiguration.setUser(userName);
            setStatus(LocalServiceModelStatus.CHANGED);
        }
    }

    public String getPassword() {
        return this.connectionConfiguration.getPassword();
    }

    public void setPassword(String password) throws LocalServiceException {

        // Follows the same rule for the password; an equal value leaves both the field and the
        // status untouched.
        if (this.connectionConfiguration.getPassword() == null) {
            this.connectionConfiguration.setPassword(password);
        } else if (this.connectionConfiguration.getPassword().compareTo(password) != 0) {
            this.connectionConfiguration.setPassword(password);
            setStatus(LocalServiceModelStatus.CHANGED);
        }
    }
    
    public LocalServiceModelStatus getStatus() {
        return status;
    }

    /**
     * Private, so the status changes only through the three setters.
     */
    private void setStatus(LocalServiceModelStatus status) {
        this.status = status;
    }

    public boolean isHasConnectivity() {
        return hasConnectivity;
    }

    public void setHasConnectivity(boolean hasConnectivity) {
        this.hasConnectivity = hasConnectivity;
    }

}
