package com.ralnolin.local.ui.model;

import com.ralnolin.local.print.om.PrintConfiguration;

import java.util.List;

/**
 * Represents the model of local printer configuration properties.  This allows users to create, view, update
 * and delete local printers in use.
 *
 * @see AbstractModel
 */
public class LocalPrinterSetupModel extends AbstractModel {

    //
    // Members injected into component:
    //
    private PrintConfiguration printConfiguration;

    //
    // Other internal fields:
    //
    // The currently selected printer.
    //
    private LocalPrinterModel selectedPrinter;

    // List of local printers
    private List<LocalPrinterModel> localPrinterModels;

    //
    // Constructors:
    //
    /**
     * Handles injection of updated printer configuration into model.
     *
     * @param printConfiguration - object injected containing updated local printer device properties
     */
    public LocalPrinterSetupModel(PrintConfiguration printConfiguration) {
        this.printConfiguration = printConfiguration;
    }

    //
    // Accessors to printer group:
    //
    public List<LocalPrinterModel> getLocalPrinterModels() {
        // This list is null until setLocalPrinterModels is called, and most methods here assume it
        // is set.
        return localPrinterModels;
    }

    public void setLocalPrinterModels(List<LocalPrinterModel> localPrinterModels) {
        this.localPrinterModels = localPrinterModels;
    }

    /**
     * Add a local printer entry to the model and select it
     */
    public void addLocalPrinterModel(LocalPrinterModel newPrinter) {
        this.localPrinterModels.add(newPrinter);
        // Listeners are told about the addition before the new printer is selected, so they
        // receive the add event before the field change events.
        firePropertyChange("LocalPrinterModelAdd", null, makeObj(newPrinter));
        setSelectedPrinter(newPrinter);
    }

    public LocalPrinterModel getSelectedPrinter() {
        return this.selectedPrinter;
    }
    
    //
    // Accessors to delegated dependent object (Configuration):
    //
    // TODO: consider making all setters/getters consistent WRT using both "get|set" prefix and fields named "*Property".
    //
    /**
     * Set selected local printer on model (and notify listeners of the changed printer properties)
     */
    public void setSelectedPrinter(LocalPrinterModel selectedPrinter) {

        LocalPrinterModel oldSelectedPrinter = this.selectedPrinter;
        // The new printer must not be null; the events below read its fields. With no previous
        // printer, the old texts are sent as null and the old numbers as "", so every event fires.
        this.selectedPrinter = selectedPrinter;

        this.firePropertyChange("LogicalName", oldSelectedPrinter == null ? null : oldSelectedPrinter.getLogicalNameProperty(),
                selectedPrinter.getLogicalNameProperty());
        this.firePropertyChange("PhysicalName", oldSelectedPrinter == null ? null : oldSelectedPrinter.getPhysicalName(),
                selectedPrinter.getPhysicalName());
        this.firePropertyChange("TrayName", oldSelectedPrinter == null ? null : oldSelectedPrinter.getTrayName(),
                selectedPrinter.getTrayName());
        this.firePropertyChange("Description", oldSelectedPrinter == null ? null : oldSelectedPrinter.getDescription(),
                selectedPrinter.getDescription());
        this.firePropertyChange("LocalPrinterLocation", oldSelectedPrinter == null ? null : oldSelectedPrinter.getLocation(),
                selectedPrinter.getLocation());
        this.firePropertyChange("HorizontalMargin", oldSelectedPrinter == null ? "" : oldSelectedPrinter.getHorizontalMargin(),
                selectedPrinter.getHorizontalMargin());
        // Scale is stored as a fraction and published as a percentage; 0.95 is sent as 95.0.
        this.firePropertyChange("Scale", oldSelectedPrinter == null ? "" : oldSelectedPrinter.getScale() * 100, selectedPrinter.getScale() * 100);
        this.firePropertyChange("VerticalMargin", oldSelectedPrinter == null ? "" : oldSelectedPrinter.getVerticalMargin(),
                selectedPrinter.getVerticalMargin());

    }

    public void setLogicalName(String logicalName) {
        String oldLogicalName = this.selectedPrinter.getLogicalNameProperty();
        this.selectedPrinter.setLogicalNameProperty(logicalName);
        this.firePropertyChange("LogicalName", oldLogicalName, logicalName);
    }

    public String getLogicalName() {
        return this.selectedPrinter.getLogicalNameProperty();
    }

    public void setPhysicalName(String physicalName) {
        String oldPhysicalName = this.getPhysicalName();
        this.selectedPrinter.setPhysicalName(physicalName);
        this.firePropertyChange("PhysicalName", oldPhysicalName, physicalName);
    }

    public String getTrayName() {
        return this.selectedPrinter.getTrayName();
    }

    public void setTrayName(String physicalTray) {
        String oldPhysicalTray = this.selectedPrinter.getTrayName();
        this.selectedPrinter.setTrayName(physicalTray);
        this.firePropertyChange("TrayName", oldPhysicalTray, physicalTray);
    }

    public String getPhysicalName() {
        return this.selectedPrinter.getPhysicalName();
    }

    public void setDescription(String description) {
        String oldDescription = this.selectedPrinter.getDescription();
        this.selectedPrinter.setDescription(description);
        this.firePropertyChange("Description", oldDescription, description);
    }

    public String getDescription() {
        return this.selectedPrinter.getDescription();
    }

    public void setLocation(String location) {
        this.setLocalPrinterLocation(location);
    }

    //
    // Other (non-delegating) accessors to model:
    //
    public void setLocalPrinterLocation(String localPrinterLocation) {

        //
        // Update the printer configuration with the new location.
        //
        this.getPrintConfiguration()
                .setLocation(localPrinterLocation);

        //
        // Apply the change to all of the local printers in the model
        //
        String oldLocation = selectedPrinter.getLocation();
        // Location is shared: one edit applies to every printer. Old and new values are compared
        // once, so either all printers are marked CHANGED or none are.
        for (LocalPrinterModel model : this.localPrinterModels) {

            model.setLocalPrinterLocation(localPrinterLocation);

            // Throws if the new location is null, or if the selected printer's old location is
            // null. A NEW or DELETED printer keeps its status, so it is still added or deleted.
            if (model.getStatus() == LocalPrinterModelStatus.ORIGINAL && localPrinterLocation.compareTo(oldLocation) != 0) {
                model.setStatus(LocalPrinterModelStatus.CHANGED);
            }
        }

        this.firePropertyChange("LocalPrinterLocation", oldLocation, localPrinterLocation);
    }

    public void setVerticalMargin(Integer newMargin) {
        int oldMargin = this.selectedPrinter.getVerticalMargin();
        this.selectedPrinter.setVerticalMargin(newMargin);

        this.firePropertyChange("VerticalMargin", oldMargin, newMargin.intValue());
    }

    public int getVerticalMargin() {
        return this.selectedPrinter.getVerticalMargin();
    }

    /**
     * Sets the new horizontal margin for the printable region of the selected printer.
     *
     * @param newMargin - the new horizontal margin 
     */
    public void setHorizontalMargin(Integer newMargin) {
        int oldMargin = this.selectedPrinter.getHorizontalMargin();
        this.selectedPrinter.setHorizontalMargin(newMargin);

        this.firePropertyChange("HorizontalMargin", oldMargin, newMargin.intValue());
    }

    /**
     * Sets the scaling percentage for the selected printer's printable region.
     *
     * @param newScale - the new printer scale value 
     */
    public void setScale(Double newScale) {
        double oldScale = this.selectedPrinter.getScale();
        // Input arrives as a percentage and is stored as a fraction: 95 becomes 0.95. The event
        // pairs the old and new percentages, as on selection.
        this.selectedPrinter.setScale(newScale / 100);

        this.firePropertyChange("Scale", oldScale * 100, newScale);
    }

    /**
     * Sets the status of the selected printer on the model.
     *
     * @param status - the status to be set 
     */
    public void setStatus(LocalPrinterModelStatus status) {

        if (status == LocalPrinterModelStatus.DELETED) {

            // Requires the selected printer to be in the list; an index of -1 would make get
            // throw.
            int index = localPrinterModels.indexOf(this.selectedPrinter);

            // An unsaved NEW printer is removed outright; a persisted one stays in the list marked
            // DELETED. The selection itself is not cleared. This is decided before the event, whose
            // listeners may select another printer, or none.
            LocalPrinterModel deletedPrinter = this.selectedPrinter;
            if (localPrinterModels.get(index)
                    .getStatus() == LocalPrinterModelStatus.NEW) {
                localPrinterModels.remove(index);
            }
            else {
                localPrinterModels.get(index)
                        .setStatus(status);
            }

            // Old and new values are distinct wrapper objects, so the event is never suppressed as
            // unchanged.
            this.firePropertyChange("LocalPrinterModelDelete", this.makeObj(deletedPrinter), this
                    .makeObj(deletedPrinter));
        }
        else {
            this.selectedPrinter.setStatus(status);
        }
    }

    /**
     * Each call makes a fresh wrapper with identity equality; its text is read when toString is
     * called, not when the wrapper is made.
     */
    private Object makeObj(final LocalPrinterModel item) {

        // Create new anonymous class type of object to return as a convenience
        return new Object() {
            @Override
            // Shows the printer's logical name as the object's text
            public String toString() {
                return item.getLogicalNameProperty();
            }
        };
    }

    public PrintConfiguration getPrintConfiguration() {
        return printConfiguration;
    }
}
