package com.ralnolin.local.ui.model;

import com.ralnolin.local.print.model.LocalPrinter;
import com.ralnolin.local.print.om.PrinterConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.standard.MediaTray;

/**
 * A model object representing a local printer device and its parameters/configuration.
 *
 * @see AbstractModel
 */
public class LocalPrinterModel extends AbstractModel {

    //
    // Members injected into object, delegating to dependent Configuration
    //
    private PrinterConfiguration printerConfiguration;
    private LocalPrinterModelStatus status;

    //
    // Other internal fields:
    //
    // List of available paper trays for the printer
    private List<MediaTray> trays = new ArrayList<MediaTray>();

    //
    // Constructors:
    //
    /**
     * Handles injection of updated printer configuration into model.
     *
     * @param printerConfiguration - the updated local printer properties configuration
     * @param localPrinter - the printer whose logical name is applied to the configuration
     */
    public LocalPrinterModel(PrinterConfiguration printerConfiguration, LocalPrinter localPrinter) {

        // Apply the logical name to the configuration and initialize status of new Model.
        printerConfiguration.setLogicalName(localPrinter.getLogicalName());
        this.printerConfiguration = printerConfiguration;
        this.status = LocalPrinterModelStatus.ORIGINAL;
    }

    /**
     * Once a printer is NEW, later edits keep it NEW, so it is still treated as an addition. Any
     * status other than CHANGED, including ORIGINAL and DELETED, always replaces the current one.
     */
    public void setStatus(LocalPrinterModelStatus status) {

        //
        // NEW trumps CHANGED
        //
        if (status == LocalPrinterModelStatus.CHANGED) {
            switch (this.status) {
                case NEW:
                    break;
                default:
                    this.status = status;
                    break;
            }
        }
        else {
            this.status = status;
        }
    }

    public LocalPrinterModelStatus getStatus() {
        return status;
    }

    /*
     * The getter for the physical name property
     * 
     * @return a the name of the physical printer device in windows
     * 
     */
    public String getPhysicalName() {
        return this.printerConfiguration.getPhysicalName();
    }

    public void setPhysicalName(String physicalName) {
        this.printerConfiguration.setPhysicalName(physicalName);
    }

    /**
     * The getter for the physical tray property
     * 
     * @return the name of the vendor defined paper tray
     * 
     */
    public String getTrayName() {
        return this.printerConfiguration.getTrayName();
    }

    public void setTrayName(String physicalTray) {
        this.printerConfiguration.setTrayName(physicalTray);
    }

    /**
     * The getter for the printer name property 
     * 
     * @return a string representing a logical - textual name for a windows printer device
     * 
     */
    public String getLogicalNameProperty() {
        return this.printerConfiguration.getLogicalName();
    }

    public void setLogicalNameProperty(String logicalNameProperty) {
        this.printerConfiguration.setLogicalName(logicalNameProperty);
    }

    /**
     * The getter for the vertical margins property
     * 
     * @return an int value representing the vertical margines
     * 
     */
    public int getVerticalMargin() {
        return this.printerConfiguration.getVerticalMargin();
    }

    public void setVerticalMargin(int verticalMargin) {
        this.printerConfiguration.setVerticalMargin(verticalMargin);
    }

    /**
     * The getter for the horizontal margins property
     * 
     * @return an int value representing the horizontal margins
     * 
     */
    public int getHorizontalMargin() {
        return this.printerConfiguration.getHorizontalMargin();
    }

    /**
     * A fraction, where 1.0 means full size; LocalPrinterSetupModel shows it to the user as a
     * percentage.
     */
    public double getScale() {
        return this.printerConfiguration.getScale();
    }

    public void setHorizontalMargin(int horizontalMargin) {
        this.printerConfiguration.setHorizontalMargin(horizontalMargin);
    }

    public void setScale(double scale) {
        this.printerConfiguration.setScale(scale);
    }

    /**
     * Alias for setLocation, so it can be reached through a property named "LocalPrinterLocation".
     */
    public void setLocalPrinterLocation(String location) {

        this.setLocation(location);
    }

    public List<MediaTray> getTrays() {
        return this.trays;
    }

    /**
     * The getter for the description property
     * 
     * @return the description of the printer
     * 
     */
    public String getDescription() {
        return this.printerConfiguration.getDescription();
    }

    public void setDescription(String description) {
        this.printerConfiguration.setDescription(description);
    }

    /**
     * The getter for the location property
     * 
     * @return the location of the printer
     */
    public String getLocation() {
        return this.printerConfiguration.getLocation();
    }

    public void setLocation(String location) {
        this.printerConfiguration.setLocation(location);
    }

    public PrinterConfiguration getPrinterConfiguration() {
        return printerConfiguration;
    }

    /**
     * Sets the printer's id.
     *
     * @param id - the printer id
     */
    public void setId(String id) {
        this.printerConfiguration.setId(id);

    }

    /**
     * Sets the printer's format.
     *
     * @param format - the printer format
     */
    public void setFormat(String format) {
        this.printerConfiguration.setFormat(format);
    }

}
