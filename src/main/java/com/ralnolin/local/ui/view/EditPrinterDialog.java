package com.ralnolin.local.ui.view;

import com.ralnolin.local.print.services.PhysicalPrintService;
import com.ralnolin.local.ui.controllers.LocalPrinterSetupController;
import com.ralnolin.local.ui.model.LocalPrinterModel;
import com.ralnolin.local.ui.model.LocalPrinterModelStatus;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog that adds a local printer or edits the selected one: its logical name, the physical
 * printer and tray of this machine it prints on, description, margins and scale.
 */
public class EditPrinterDialog extends AbstractViewPanel {

    private static final String DEFAULT_TRAY = "Use Printer Default";

    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JTextField logicalNameTextField;
    private JComboBox physicalPrinterComboBox;
    private JComboBox trayComboBox;
    private JTextField descriptionTextField;
    private JSpinner horizontalMarginSpinner;
    private JSpinner verticalMarginSpinner;
    private JSpinner scaleSpinner;

    private LocalPrinterSetupController controller;
    private boolean isNewPrinter;

    public EditPrinterDialog(Image image, LocalPrinterSetupController controller) {
        this.controller = controller;
        $$$setupUI$$$();
        setIconImage(image);
        initComponents();
    }

    /**
     * Clears the dialog for a new printer.
     */
    public void addPrinter() {
        editSelectedPrinter(true);
    }

    /**
     * Fills the dialog from the selected printer, or clears it for a new one.
     */
    public void editSelectedPrinter(boolean isNewPrinter) {
        this.isNewPrinter = isNewPrinter;
        setTitle(isNewPrinter ? "Add Local Printer" : "Edit Local Printer");
        logicalNameTextField.setEditable(isNewPrinter);
        fillPhysicalPrinters();
        LocalPrinterModel printer = isNewPrinter ? null : controller.getSelectedPrinter();
        if (printer == null) {
            logicalNameTextField.setText("");
            selectPhysicalPrinter(null, null);
            descriptionTextField.setText("");
            horizontalMarginSpinner.setValue(0);
            verticalMarginSpinner.setValue(0);
            scaleSpinner.setValue(100.0);
        } else {
            logicalNameTextField.setText(printer.getLogicalNameProperty());
            selectPhysicalPrinter(printer.getPhysicalName(), printer.getTrayName());
            descriptionTextField.setText(printer.getDescription());
            horizontalMarginSpinner.setValue(printer.getHorizontalMargin());
            verticalMarginSpinner.setValue(printer.getVerticalMargin());
            scaleSpinner.setValue(printer.getScale() * 100);
        }
    }

    @Override public void modelPropertyChange(PropertyChangeEvent evt) {
        Object newValue = evt.getNewValue();
        if (newValue == null) {
            return;
        }
        if (evt.getPropertyName().equals(LocalPrinterSetupController.PRINTER_LOGICAL_NAME_PROPERTY)) {
            logicalNameTextField.setText(newValue.toString());
        } else if (evt.getPropertyName().equals(LocalPrinterSetupController.PRINTER_PHYSICAL_NAME_PROPERTY)) {
            selectPhysicalPrinter(newValue.toString(), (String) trayComboBox.getSelectedItem());
        } else if (evt.getPropertyName().equals(LocalPrinterSetupController.PRINTER_PHYSICAL_TRAY_PROPERTY)) {
            trayComboBox.setSelectedItem(newValue.toString());
        } else if (evt.getPropertyName().equals(LocalPrinterSetupController.PRINTER_DESCRIPTION_PROPERTY)) {
            descriptionTextField.setText(newValue.toString());
        } else if (evt.getPropertyName().equals(LocalPrinterSetupController.PRINTER_HORIZONTAL_MARGIN_PROPERTY)) {
            horizontalMarginSpinner.setValue(newValue);
        } else if (evt.getPropertyName().equals(LocalPrinterSetupController.PRINTER_VERTICAL_MARGIN_PROPERTY)) {
            verticalMarginSpinner.setValue(newValue);
        } else if (evt.getPropertyName().equals(LocalPrinterSetupController.PRINTER_SCALE_PROPERTY)) {
            scaleSpinner.setValue(newValue);
        }
    }

    private void fillPhysicalPrinters() {
        physicalPrinterComboBox.removeAllItems();
        for (PrintService service : PhysicalPrintService.lookup()) {
            physicalPrinterComboBox.addItem(service.getName());
        }
    }

    private void selectPhysicalPrinter(String physicalName, String trayName) {
        if (physicalName != null && physicalName.length() > 0) {
            physicalPrinterComboBox.setSelectedItem(physicalName);
        }
        fillTrays();
        trayComboBox.setSelectedItem(trayName == null || trayName.length() == 0 ? DEFAULT_TRAY : trayName);
    }

    private void fillTrays() {
        trayComboBox.removeAllItems();
        trayComboBox.addItem(DEFAULT_TRAY);
        Object physicalName = physicalPrinterComboBox.getSelectedItem();
        PrintService service = physicalName == null ? null : PhysicalPrintService.getPrinter(physicalName.toString());
        if (service != null) {
            for (Media tray : PhysicalPrintService.getTrays(service)) {
                trayComboBox.addItem(tray.toString());
            }
        }
    }

    private void onOK() {
        String logicalName = logicalNameTextField.getText().trim();
        Object physicalName = physicalPrinterComboBox.getSelectedItem();
        String trayName = (String) trayComboBox.getSelectedItem();
        String description = descriptionTextField.getText();
        int horizontalMargin = ((Number) horizontalMarginSpinner.getValue()).intValue();
        int verticalMargin = ((Number) verticalMarginSpinner.getValue()).intValue();
        double scale = ((Number) scaleSpinner.getValue()).doubleValue();

        if (logicalName.length() == 0) {
            JOptionPane.showMessageDialog(this, "Please enter a logical name.");
            return;
        }
        if (physicalName == null) {
            JOptionPane.showMessageDialog(this, "Please choose a physical printer.");
            return;
        }
        if (isNewPrinter) {
            if (!controller.isLogicalNameUnique(logicalName)) {
                JOptionPane.showMessageDialog(this, "A printer named " + logicalName + " already exists.");
                return;
            }
            // addPrinter takes the scale as a fraction, the dialog shows it in percent
            controller.addPrinter(logicalName, physicalName.toString(), trayName, description, horizontalMargin, verticalMargin, scale / 100);
        } else {
            controller.changePhysicalName(physicalName.toString());
            controller.changePhysicalTray(trayName);
            controller.changeDescription(description);
            controller.changeHorizontalMargin(horizontalMargin);
            controller.changeVerticalMargin(verticalMargin);
            controller.changeScale(scale);
            controller.changeStatus(LocalPrinterModelStatus.CHANGED);
        }
        dispose();
    }

    private void initComponents() {
        setContentPane(contentPane);
        setModal(true);
        getRootPane().setDefaultButton(buttonOK);

        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        physicalPrinterComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fillTrays();
            }
        });

// call dispose() on ESCAPE
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 1, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
        buttonOK = new JButton();
        buttonOK.setText("OK");
        panel2.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonCancel = new JButton();
        buttonCancel.setText("Cancel");
        panel2.add(buttonCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText(" Logical Name");
        panel3.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        logicalNameTextField = new JTextField();
        panel3.add(logicalNameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null));
        final JLabel label2 = new JLabel();
        label2.setText(" Physical Printer");
        panel3.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        physicalPrinterComboBox = new JComboBox();
        panel3.add(physicalPrinterComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText(" Printer Tray");
        panel3.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        trayComboBox = new JComboBox();
        panel3.add(trayComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setText(" Description");
        panel3.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        descriptionTextField = new JTextField();
        panel3.add(descriptionTextField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null));
        final JLabel label5 = new JLabel();
        label5.setText(" Horizontal margin (mm)");
        panel3.add(label5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        horizontalMarginSpinner = new JSpinner(new SpinnerNumberModel(0, -100, 100, 1));
        panel3.add(horizontalMarginSpinner, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label6 = new JLabel();
        label6.setText(" Vertical margin (mm)");
        panel3.add(label6, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        verticalMarginSpinner = new JSpinner(new SpinnerNumberModel(0, -100, 100, 1));
        panel3.add(verticalMarginSpinner, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label7 = new JLabel();
        label7.setText(" Scale (%)");
        panel3.add(label7, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        scaleSpinner = new JSpinner(new SpinnerNumberModel(100.0, 1.0, 200.0, 1.0));
        panel3.add(scaleSpinner, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        label1.setLabelFor(logicalNameTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
