/*
 * Keeps the printer setup's user name, password, login URL and service URL, together with whether
 * any of them was edited. Each setter stores a first value quietly. A later different value is
 * stored, pushed to LocalPrinterPropertyHelper and marks the status CHANGED. setUrl derives both
 * URLs from one base address, and getUrl recovers that base from the login URL.
 */
package com.ralnolin.local.ui.model;

import com.ralnolin.local.print.config.LocalPrinterPropertyHelper;

/**
 * The model for printer setup connection preferences.
 *
 * @see AbstractModel
 */
public class LocalPrinterConnectionPreferences extends AbstractModel {

    private String userName;
    private String password;
    private String loginUrl;
    private String serviceUrl;
    /**
     * Starts ORIGINAL. The setters move it to CHANGED, and the public setStatus lets callers set
     * it directly.
     */
    private LocalPrinterConnectionPreferenceStatus status = LocalPrinterConnectionPreferenceStatus.ORIGINAL;

    //
    // Accessors:
    //
    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {

        // While the field is still null, the value is only stored: it is not sent to the helper
        // and not counted as a change.
        if (this.userName == null) {
            this.userName = userName;
        } else if (this.userName.compareTo(userName) != 0) {
            this.userName = userName;
            LocalPrinterPropertyHelper.setUserName(userName);
            setStatus(LocalPrinterConnectionPreferenceStatus.CHANGED);
        }
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {

        if (this.password == null) {
            this.password = password;
        } else if (this.password.compareTo(password) != 0) {
            this.password = password;
            LocalPrinterPropertyHelper.setPassword(password);
            setStatus(LocalPrinterConnectionPreferenceStatus.CHANGED);
        }
    }

    public String getLoginUrl() {
        return this.loginUrl;
    }

    public void setLoginUrl(String url) {

        if (this.loginUrl == null) {
            this.loginUrl = url;
        } else if (this.loginUrl.compareTo(url) != 0) {
            this.loginUrl = url;
            // loginUrl was reassigned on the line above, so the helper receives the new URL.
            LocalPrinterPropertyHelper.setSmockLoginUrl(loginUrl);
            setStatus(LocalPrinterConnectionPreferenceStatus.CHANGED);
        }
    }

    public String getServiceUrl() {
        return this.serviceUrl;
    }

    public void setServiceUrl(String url) {

        if (this.serviceUrl == null) {
            this.serviceUrl = url;
        } else if (this.serviceUrl.compareTo(url) != 0) {
            this.serviceUrl = url;
            LocalPrinterPropertyHelper.setSmockServiceUrl(serviceUrl);
            setStatus(LocalPrinterConnectionPreferenceStatus.CHANGED);
        }
    }

    /**
     * For a base X, this gives the service URL X/api/members/localservices/ and the login URL
     * X/api/login.
     */
    public void setUrl(String url) {
        setServiceUrl(url + "/api/members/localservices/");
        setLoginUrl(url + "/api/login");
    }

    /**
     * Cuts the login URL at its last "/api/login", so X/api/login gives back X. A login URL
     * without that path is returned whole, and an unset one throws.
     */
    public String getUrl() {

        // Find the index of the beginning of "/api/login" in the url string
        int ix = this.loginUrl.lastIndexOf("/api/login");

        // Returns just the url without any api path
        return ix == -1 ? this.loginUrl : this.loginUrl.substring(0, ix);
    }

    public LocalPrinterConnectionPreferenceStatus getStatus() {
        return this.status;
    }

    public void setStatus(LocalPrinterConnectionPreferenceStatus status) {
        this.status = status;
    }
}
