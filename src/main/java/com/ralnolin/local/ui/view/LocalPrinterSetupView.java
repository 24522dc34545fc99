package com.ralnolin.local.ui.view;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.ui.controllers.LocalPrinterSetupController;
import com.ralnolin.local.ui.controllers.LocalUploadController;
import com.ralnolin.local.upload.service.BatchTypeService;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

@SuppressWarnings({"ReuseOfLocalVariable" }) public class LocalPrinterSetupView extends AbstractViewPanel {

    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JComboBox localPrinterComboBox;
    private JTabbedPane tabbedPane1;
    private JButton editButton;
    private JButton addButton;
    private JLabel physicalNameLabel;
    private JLabel descriptionLabel;
    private JTextField ralnolinServiceUserTextField;
    private JLabel ralnolinServiceUserLabel;
    private JPasswordField ralnolinServicePwdPasswordField;
    private JButton testConnectionButton;
    private JLabel ralnolinServicePwdLabel;
    private JTextField localPrinterLocationTextField;
    private JButton deleteButton;
    private JPanel locationPanel;
    private JFormattedTextField uploadScanCatalogTextField;
    private JButton browseButton;
    private JSpinner daysToKeepCopySpinner;
    private JTextField uploadcopyFolderTextField;
    private JButton uploadCopyFolderBrowseButton;
    private JCheckBox enableUploadCopyCheckBox;
    private JLabel physicalTray;
    private JButton applyConnectionButton;
    private JComboBox host;
    private JButton editLocationButton;
    private JLabel environmentLabel;
    private JComboBox batchTypeComboBox;

    private EditPrinterDialog editPrinterDialog;
    private EditLocation editLocationDialog;
    private LocalPrinterSetupController localPrintSetupController;
    private LocalUploadController localUploadController;

    private ConnectionService connectionService;

    private BatchTypeService batchTypeService;

    public LocalPrinterSetupView(String title, Image image, LocalUploadController localUploadController, LocalPrinterSetupController controller, EditPrinterDialog editPrinterDialog,
            ConnectionService connectionService) {

        this.localPrintSetupController = controller;
        this.localUploadController = localUploadController;
        this.editPrinterDialog = editPrinterDialog;

        $$$setupUI$$$();
        editLocationDialog = new EditLocation(image, controller);

        this.connectionService = connectionService;
        setTitle(title);
        setIconImage(image);
        host.addItem("Production");
        host.addItem("Test");

        initComponents();
    }

    public void localServiceInitialization(String url, String user, String pwd) {

        if (!(url.contains("localhost")) && !url.contains("snap")) {
            if (url.contains("test")) host.setSelectedItem("Test");
            else host.setSelectedItem("Production");
        }

        ralnolinServiceUserTextField.setText(user);
        ralnolinServicePwdPasswordField.setText(pwd);
    }

    public void localPrintInitialization(List localPrinterModels, String location) {
        localPrinterComboBox.removeAll();
        DefaultComboBoxModel theModel = (DefaultComboBoxModel) localPrinterComboBox.getModel();

        // All at once: removing the selected item alone would select its neighbour, a printer of the list being replaced.
        theModel.removeAllElements();

        for (Object lpm : localPrinterModels) localPrinterComboBox.addItem(lpm);

        if (localPrinterComboBox.getItemCount() == 0) {
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            editButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }

        localPrinterLocationTextField.setText(location);
        localPrinterLocationTextField.setEditable(false);
        localPrinterLocationTextField.setEnabled(false);

        localPrintSetupController.resetServicePreferenceStatus();
    }

    public void localUploadInitialization(BatchTypeService batchTypeService, Set<String> batchTypes, String selectedBatchType, String uploadFolder, boolean isUploadCopyEnabled,
            int daysToKeep, String uploadCopyFolder) {

        this.batchTypeService = batchTypeService;

        uploadScanCatalogTextField.setText(uploadFolder);
        uploadcopyFolderTextField.setText(uploadCopyFolder);

        daysToKeepCopySpinner.setModel(new SpinnerNumberModel(daysToKeep, 0, 365, 1));

        if (isUploadCopyEnabled) {
            enableUploadCopyCheckBox.setSelected(true);
            uploadCopyFolderBrowseButton.setEnabled(true);
            daysToKeepCopySpinner.setEnabled(true);
            uploadcopyFolderTextField.setEnabled(true);
            uploadScanCatalogTextField.setEnabled(true);
        } else {
            enableUploadCopyCheckBox.setSelected(false);
            uploadCopyFolderBrowseButton.setEnabled(false);
            daysToKeepCopySpinner.setEnabled(false);
            uploadcopyFolderTextField.setEnabled(false);
            uploadScanCatalogTextField.setEnabled(true);
        }
        batchTypeComboBox.removeAllItems();
        for (String batchType  : batchTypes) {
            batchTypeComboBox.addItem(batchType);
        }
        if (selectedBatchType != null) {
            batchTypeComboBox.setSelectedItem(selectedBatchType);
        }
    }

    public void setSelectedTab(String tabName) {
        int ix = tabbedPane1.indexOfTab(tabName);
        if (ix == -1) {
            JOptionPane.showMessageDialog(null, "Invalid tab name: " + tabName + ". No tab with given name exists.");
        } else {
            tabbedPane1.setSelectedIndex(ix);
        }
    }

    public boolean disableTab(String tabName) {
        int ix = tabbedPane1.indexOfTab(tabName);
        if (ix == -1) {
            return false;
        } else {
            tabbedPane1.remove(ix);
            return true;
        }
    }

    @Override public void modelPropertyChange(PropertyChangeEvent evt) {

        if (evt.getPropertyName().equals("PhysicalName")) {
            String newStringValue = evt.getNewValue().toString();
            if (!physicalNameLabel.getText().equals(newStringValue)) {
                physicalNameLabel.setText(newStringValue);
            }
        } else if (evt.getPropertyName().equals("TrayName")) {
            String newStringValue = evt.getNewValue().toString();
            if (!physicalTray.getText().equals(newStringValue)) {
                physicalTray.setText(newStringValue);
            }

        } else if (evt.getPropertyName().equals("LogicalName")) {
            localPrinterComboBox.updateUI();

        } else if (evt.getPropertyName().equals("Description")) {
            String newStringValue = evt.getNewValue().toString();
            if (!descriptionLabel.getText().equals(newStringValue)) {
                descriptionLabel.setText(newStringValue);
            }

        } else if (evt.getPropertyName().equals("LocalPrinterModelAdd")) {
            Object newValue = evt.getNewValue();
            localPrinterComboBox.addItem(newValue);
            localPrinterComboBox.setSelectedItem(newValue);

        } else if (evt.getPropertyName().equals("LocalPrinterModelDelete")) {
            Object objValue = evt.getNewValue();
            for (int i = 0; i < localPrinterComboBox.getItemCount(); i++) {
                if (localPrinterComboBox.getItemAt(i).toString().compareTo(objValue.toString()) == 0) {
                    localPrinterComboBox.removeItemAt(i);
                    return;
                }
            }

        }
    }

    private void onOK() {
        int doSave = JOptionPane.NO_OPTION;

        doSave = JOptionPane.showConfirmDialog(this, "Apply changes?", "Confirm save",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        switch (doSave) {
            case JOptionPane.YES_OPTION:

                try {
                    localPrintSetupController.saveChanges();
                    performApply(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null, "Saving service settings failed: " + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    private void onCancel() {

        if (localPrintSetupController.isPrinterModelsChanged() || localPrintSetupController.isPreferencesChanged()) {
            int iChangesIgnored = JOptionPane.showConfirmDialog(null, "Changes have been made. Do you want to save your changes?");

            switch (iChangesIgnored) {
                case JOptionPane.YES_OPTION:
                    onOK();
                    // Not saved (Apply cancelled or the save failed): the window stays open
                    if (localPrintSetupController.isPrinterModelsChanged() || localPrintSetupController.isPreferencesChanged()) {
                        break;
                    }
                    editPrinterDialog.dispose();
                    editLocationDialog.dispose();
                    dispose();
                    break;
                case JOptionPane.NO_OPTION:
                    editPrinterDialog.dispose();
                    editLocationDialog.dispose();
                    dispose();
                    break;
                case JOptionPane.CANCEL_OPTION:
                    break;
                case JOptionPane.CLOSED_OPTION:
                    editPrinterDialog.dispose();
                    editLocationDialog.dispose();
                    dispose();
                    break;
                default:
                    editPrinterDialog.dispose();
                    editLocationDialog.dispose();
                    dispose();
                    break;

            }

        } else {
            editPrinterDialog.dispose();
            editLocationDialog.dispose();
            dispose();
        }

    }

    private void onDelete() {
        int iChangesIgnored = JOptionPane.NO_OPTION;
        iChangesIgnored = JOptionPane.showConfirmDialog(this, "Confirm delete", "Delete Local Printer", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        switch (iChangesIgnored) {
            case JOptionPane.YES_OPTION:
                if (localPrintSetupController.isPrinterUsed()) {
                    JOptionPane
                            .showMessageDialog(this, "It is not allowed to delete a printer that is in use. This printer is selected in a distribution group.",
                                    "Printer removal not allowed", JOptionPane.WARNING_MESSAGE);
                    break;
                }
                Object item = localPrinterComboBox.getSelectedItem();
                localPrintSetupController.deletePrinter();
                localPrinterComboBox.removeItem(item);
                if (localPrinterComboBox.getItemCount() == 0) {
                    editButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                } else {
                    editButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                }
                int items = localPrinterComboBox.getItemCount();
                if (items == 0) {
                    localPrintSetupController.changeSelectedPrinter(null);
                } else {
                    localPrinterComboBox.setSelectedIndex(0);
                    String itemName = localPrinterComboBox.getSelectedItem().toString();
                    localPrintSetupController.changeSelectedPrinter(itemName);
                }
                break;
            case JOptionPane.CANCEL_OPTION:
                break;
        }
    }

    private void onTestConnection() {
        try {
            String user = ralnolinServiceUserTextField.getText();
            if (user == null || user.length() == 0) {
                JOptionPane.showMessageDialog(null, "invalid user name.");
                return;
            }

            char[] pwd = ralnolinServicePwdPasswordField.getPassword();
            if (pwd == null || pwd.length == 0) {
                JOptionPane.showMessageDialog(null, "invalid password.");
                return;
            }

            String strPwd = new String(pwd);

            String hostEnvironment = (String) host.getSelectedItem();

            String hostUrl;
            if (hostEnvironment.equals("Test")) {
                hostUrl = "test.printservice.example";
            } else {
                hostUrl = "live.printservice.example";
            }

            ConnectionConfiguration oldConfiguration = connectionService.load();

            ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
            connectionConfiguration.setHost(hostUrl);
            connectionConfiguration.setProtocol(oldConfiguration.getProtocol());
            connectionConfiguration.setTempDir(oldConfiguration.getTempDir());
            connectionConfiguration.setUser(user);
            connectionConfiguration.setPassword(strPwd);

            if (connectionService.connect(connectionConfiguration) == null) {
                JOptionPane.showMessageDialog(null, "Connection failed.");
            } else {
                JOptionPane.showMessageDialog(null, "Connection succeeded.");
            }
        } catch (LocalServiceException ex) {
            JOptionPane.showMessageDialog(null, "Connection failed.");

        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(null, "Connection failed.");
        }
    }

    private void performApply(boolean silent) throws LocalServiceException {
        String user = ralnolinServiceUserTextField.getText();

        char[] pwd = ralnolinServicePwdPasswordField.getPassword();

        String hostEnvironment = (String) host.getSelectedItem();
        String hostUrl;
        if (hostEnvironment.equals("Test")) {
            hostUrl = "test.printservice.example";

        } else {
            hostUrl = "live.printservice.example";
        }

        String strPwd = new String(pwd);

        ConnectionConfiguration oldConfiguration = connectionService.load();

        ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
        connectionConfiguration.setHost(hostUrl);
        connectionConfiguration.setProtocol(oldConfiguration.getProtocol());
        connectionConfiguration.setTempDir(oldConfiguration.getTempDir());
        connectionConfiguration.setUser(user);
        connectionConfiguration.setPassword(strPwd);

        boolean connected = true;
        if (connectionService.connect(connectionConfiguration) == null) {
            connected = false;
            if (!silent) {
                JOptionPane.showMessageDialog(null, "Connection failed. Please check your account settings again");
            }
        }

        if (connected) {
            localPrintSetupController.syncWithService(connectionConfiguration);

            Set<String> batchTypes = batchTypeService.getBatchTypeNames(connectionConfiguration);
            String selected = (String) batchTypeComboBox.getSelectedItem();
            batchTypeComboBox.removeAllItems();
            for (String batchType  : batchTypes) {
                batchTypeComboBox.addItem(batchType);
            }
            if (selected != null) {
                batchTypeComboBox.setSelectedItem(selected);
            }
        } else {
            batchTypeComboBox.removeAllItems();
        }
    }

    private void onApplyConnection() {
        int doSave = JOptionPane.NO_OPTION;

        try {
            String user = ralnolinServiceUserTextField.getText();

            if (user == null || user.length() == 0) {
                JOptionPane.showMessageDialog(null, "invalid user name.");
                return;
            }

            char[] pwd = ralnolinServicePwdPasswordField.getPassword();

            if (pwd == null || pwd.length == 0) {
                JOptionPane.showMessageDialog(null, "invalid password.");
                return;
            }

            doSave = JOptionPane.showConfirmDialog(this, "Any unsaved changes will be lost when applying the new account settings.",
                    "Confirm new account settings",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            switch (doSave) {
                case JOptionPane.YES_OPTION:
                    performApply(false);
                    break;
                default:
                    break;
            }

        } catch (LocalServiceException ex) {
            JOptionPane.showMessageDialog(null, "Internal error. Failed to Apply Connection properties.");
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(null, "Internal error. Failed to Apply Connection properties.");
        }
    }

    private void initComponents() {
        editPrinterDialog.pack();
        editPrinterDialog.setLocationRelativeTo(this);
        editLocationDialog.pack();
        editLocationDialog.setLocationRelativeTo(this);
        editLocationDialog.setVisible(false);

        setContentPane(contentPane);
        setModal(false);

        getRootPane().setDefaultButton(buttonOK);
        editLocationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editLocationDialog.setLocation(localPrinterLocationTextField.getText());
                editLocationDialog.setModal(true);
                editLocationDialog.setVisible(true);
            }
        });

        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

// call onCancel() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

// call onCancel() on ESCAPE
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        localPrinterComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int items = localPrinterComboBox.getItemCount();
                if (items == 0) {
                    localPrintSetupController.changeSelectedPrinter(null);
                } else {
                    if (localPrinterComboBox.getSelectedItem() != null) {
                        String itemName = localPrinterComboBox.getSelectedItem().toString();
                        localPrintSetupController.changeSelectedPrinter(itemName);
                    }
                }
            }
        });
        batchTypeComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int items = batchTypeComboBox.getItemCount();
                if (items == 0) {
                    localPrintSetupController.changeUploadBatchType(null);
                } else {
                    String itemName = batchTypeComboBox.getSelectedItem().toString();
                    localPrintSetupController.changeUploadBatchType(itemName);
                }
            }
        });

        host.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String environment = (String) host.getSelectedItem();
                if (environment.equals("Test")) {
                    localPrintSetupController.changeServiceUrl("test.printservice.example");
                } else {
                    localPrintSetupController.changeServiceUrl("live.printservice.example");
                }
            }
        });

        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editPrinterDialog.editSelectedPrinter(false);
                editPrinterDialog.setModal(true);
                editPrinterDialog.setVisible(true);
            }
        });

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editPrinterDialog.addPrinter();
                editPrinterDialog.setModal(true);
                editPrinterDialog.setVisible(true);
                if (localPrinterComboBox.getItemCount() == 0) {
                    editButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                } else {
                    editButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                }
            }
        });

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDelete();
            }
        });

        testConnectionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onTestConnection();
            }
        });
        applyConnectionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onApplyConnection();
            }
        });

        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onUploadScanCatalogBrowse(e);
            }
        });
        uploadCopyFolderBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onUploadCopyFolderBrowse(e);
            }
        });

        enableUploadCopyCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                switch (e.getStateChange()) {
                    case ItemEvent.DESELECTED:
                        uploadcopyFolderTextField.setEnabled(false);
                        uploadCopyFolderBrowseButton.setEnabled(false);
                        daysToKeepCopySpinner.setEnabled(false);
                        localPrintSetupController.changeIsUploadCopyEnabled(false);
                        break;
                    case ItemEvent.SELECTED:
                        uploadcopyFolderTextField.setEnabled(true);
                        uploadCopyFolderBrowseButton.setEnabled(true);
                        daysToKeepCopySpinner.setEnabled(true);
                        localPrintSetupController.changeIsUploadCopyEnabled(true);
                        break;
                }
            }
        });

        daysToKeepCopySpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                Integer iVal = (Integer) daysToKeepCopySpinner.getValue();
                localPrintSetupController.changeDaysToKeep(iVal);

            }
        });

        ralnolinServiceUserTextField.getDocument().putProperty("name", "ralnolinServiceUserTextField");
        ralnolinServiceUserTextField.getDocument().addDocumentListener(new PreferencesDocumentListener());
        ralnolinServicePwdPasswordField.getDocument().putProperty("name", "ralnolinServicePwdPasswordField");
        ralnolinServicePwdPasswordField.getDocument().addDocumentListener(new PreferencesDocumentListener());

        localPrinterLocationTextField.getDocument().putProperty("name", "localPrinterLocationTextField");
        localPrinterLocationTextField.getDocument().addDocumentListener(new PreferencesDocumentListener());

        uploadScanCatalogTextField.getDocument().putProperty("name", "uploadScanCatalogTextField");
        uploadScanCatalogTextField.getDocument().addDocumentListener(new PreferencesDocumentListener());

        uploadcopyFolderTextField.getDocument().putProperty("name", "uploadcopyFolderTextField");
        uploadcopyFolderTextField.getDocument().addDocumentListener(new PreferencesDocumentListener());

    }

    public void setSelectedPrinter(Object selectedPrinter) {

    }

    private void onUploadScanCatalogBrowse(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);

        int returnVal = fc.showOpenDialog(this);
        switch (returnVal) {
            case JFileChooser.APPROVE_OPTION:
                uploadScanCatalogTextField.setText(fc.getSelectedFile().getAbsolutePath());
                break;
        }
    }

    private void onUploadCopyFolderBrowse(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);

        int returnVal = fc.showOpenDialog(this);
        switch (returnVal) {
            case JFileChooser.APPROVE_OPTION:
                uploadcopyFolderTextField.setText(fc.getSelectedFile().getAbsolutePath());
                break;
        }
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
        buttonOK.setText("Save");
        panel2.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonCancel = new JButton();
        buttonCancel.setText("Exit");
        panel2.add(buttonCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        tabbedPane1 = new JTabbedPane();
        contentPane.add(tabbedPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, 200), null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane1.addTab("Local Printers", null, panel3, null);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel3.add(panel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
        localPrinterComboBox = new JComboBox();
        panel4.add(localPrinterComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(350, -1), null, null));
        final Spacer spacer2 = new Spacer();
        panel4.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null));
        final Spacer spacer3 = new Spacer();
        panel4.add(spacer3, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText(" Logical Name");
        Font label1Font = label1.getFont();
        label1.setFont(new Font(label1Font.getName(), Font.PLAIN, label1Font.getSize()));
        panel4.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        physicalNameLabel = new JLabel();
        physicalNameLabel.setEnabled(true);
        physicalNameLabel.setText("");
        panel4.add(physicalNameLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, new Dimension(350, -1), null, null));
        descriptionLabel = new JLabel();
        descriptionLabel.setText("");
        panel4.add(descriptionLabel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, new Dimension(350, -1), null, null));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, true));
        panel4.add(panel5, new GridConstraints(0, 3, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
        addButton = new JButton();
        addButton.setText("Add");
        panel5.add(addButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        editButton = new JButton();
        editButton.setText("Edit");
        panel5.add(editButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText(" Physical Printer");
        Font label2Font = label2.getFont();
        label2.setFont(new Font(label2Font.getName(), Font.PLAIN, label2Font.getSize()));
        panel4.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText(" Description");
        Font label3Font = label3.getFont();
        label3.setFont(new Font(label3Font.getName(), Font.PLAIN, label3Font.getSize()));
        panel4.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        final JLabel label4 = new JLabel();
        label4.setText(" Printer Tray");
        Font label4Font = label4.getFont();
        label4.setFont(new Font(label4Font.getName(), Font.PLAIN, label4Font.getSize()));
        panel4.add(label4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        deleteButton = new JButton();
        deleteButton.setText("Delete");
        panel4.add(deleteButton, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        physicalTray = new JLabel();
        physicalTray.setText("");
        panel4.add(physicalTray, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        final JSeparator separator1 = new JSeparator();
        panel3.add(separator1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 6,
                6, null, null, null));
        locationPanel = new JPanel();
        locationPanel
                .setLayout(new FormLayout("fill:max(d;4px):noGrow,left:4dlu:noGrow,fill:d:grow,left:4dlu:noGrow,fill:max(d;4px):noGrow", "center:d:grow"));
        panel3.add(locationPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
        localPrinterLocationTextField = new JTextField();
        localPrinterLocationTextField.setToolTipText("Location for all printers listed");
        localPrinterLocationTextField.setEditable(false);
        locationPanel.add(localPrinterLocationTextField,
                new CellConstraints(3, 1, 1, 1, CellConstraints.FILL, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        final JLabel label5 = new JLabel();
        label5.setText("Printer Location");
        locationPanel.add(label5, new CellConstraints(1, 1, 1, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        editLocationButton = new JButton();
        editLocationButton.setText("Change Location");
        locationPanel.add(editLocationButton, new CellConstraints(5, 1, 1, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(8, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane1.addTab("Local Upload", null, panel6, null);
        final Spacer spacer4 = new Spacer();
        panel6.add(spacer4, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null));
        final Spacer spacer5 = new Spacer();
        panel6.add(spacer5, new GridConstraints(7, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator2 = new JSeparator();
        panel6.add(separator2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 6,
                6, null, null, null));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel6.add(panel7, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
        panel7.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
                null));
        final JLabel label6 = new JLabel();
        label6.setText("Days to keep copy");
        panel7.add(label6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        daysToKeepCopySpinner = new JSpinner();
        panel7.add(daysToKeepCopySpinner, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        uploadcopyFolderTextField = new JTextField();
        panel7.add(uploadcopyFolderTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label7 = new JLabel();
        label7.setText("Upload copy folder");
        panel7.add(label7, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        uploadCopyFolderBrowseButton = new JButton();
        uploadCopyFolderBrowseButton.setText("Browse");
        uploadCopyFolderBrowseButton.putClientProperty("hideActionText", Boolean.TRUE);
        panel7.add(uploadCopyFolderBrowseButton, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
        final Spacer spacer6 = new Spacer();
        panel7.add(spacer6, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null));
        enableUploadCopyCheckBox = new JCheckBox();
        enableUploadCopyCheckBox.setText("Enable upload copy");
        panel6.add(enableUploadCopyCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        uploadScanCatalogTextField = new JFormattedTextField();
        panel6.add(uploadScanCatalogTextField, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        browseButton = new JButton();
        browseButton.setText("Browse");
        panel6.add(browseButton, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label8 = new JLabel();
        label8.setText("Specify the folder that contains files that should be sent to the Ralnolin service");
        panel6.add(label8, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(1, 2, new Insets(5, 0, 10, 0), -1, -1, false, false));
        panel6.add(panel8, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
        final JLabel label9 = new JLabel();
        label9.setText("Batch Type:");
        panel8.add(label9, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
        batchTypeComboBox = new JComboBox();
        panel8.add(batchTypeComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new FormLayout("fill:max(d;4px):noGrow,left:4dlu:noGrow,fill:d:grow", "center:max(d;4px):noGrow,top:4dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow,top:3dlu:noGrow,center:max(d;4px):noGrow"));
        tabbedPane1.addTab("Account", null, panel9, null);
        ralnolinServiceUserTextField = new JTextField();
        panel9.add(ralnolinServiceUserTextField, new CellConstraints(3, 3, 1, 1, CellConstraints.FILL, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        ralnolinServiceUserLabel = new JLabel();
        ralnolinServiceUserLabel.setText(" Ralnolin user");
        Font ralnolinServiceUserLabelFont = ralnolinServiceUserLabel.getFont();
        ralnolinServiceUserLabel.setFont(new Font(ralnolinServiceUserLabelFont.getName(), Font.PLAIN, ralnolinServiceUserLabelFont.getSize()));
        panel9.add(ralnolinServiceUserLabel, new CellConstraints(1, 3, 1, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        ralnolinServicePwdPasswordField = new JPasswordField();
        panel9.add(ralnolinServicePwdPasswordField, new CellConstraints(3, 5, 1, 1, CellConstraints.FILL, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        ralnolinServicePwdLabel = new JLabel();
        ralnolinServicePwdLabel.setText(" Ralnolin password");
        Font ralnolinServicePwdLabelFont = ralnolinServicePwdLabel.getFont();
        ralnolinServicePwdLabel.setFont(new Font(ralnolinServicePwdLabelFont.getName(), Font.PLAIN, ralnolinServicePwdLabelFont.getSize()));
        panel9.add(ralnolinServicePwdLabel, new CellConstraints(1, 5, 1, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, true));
        panel9.add(panel10, new CellConstraints(3, 7, 1, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        applyConnectionButton = new JButton();
        applyConnectionButton.setText("Apply");
        panel10.add(applyConnectionButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        testConnectionButton = new JButton();
        testConnectionButton.setText("Verify");
        panel10.add(testConnectionButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        host = new JComboBox();
        Font hostFont = host.getFont();
        host.setFont(new Font(hostFont.getName(), Font.PLAIN, hostFont.getSize()));
        panel9.add(host, new CellConstraints(3, 1, 1, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        environmentLabel = new JLabel();
        environmentLabel.setText(" Environment");
        Font environmentLabelFont = environmentLabel.getFont();
        environmentLabel.setFont(new Font(environmentLabelFont.getName(), Font.PLAIN, environmentLabelFont.getSize()));
        panel9.add(environmentLabel, new CellConstraints(1, 1, 1, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        label1.setLabelFor(localPrinterComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    private void createUIComponents() {
    }

    class PreferencesDocumentListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            try {
                changeValue(e);
            } catch (LocalServiceException e1) {
            }
        }

        public void removeUpdate(DocumentEvent e) {
            try {
                changeValue(e);
            } catch (LocalServiceException e1) {
            }
        }

        public void changedUpdate(DocumentEvent e) {
        }

        private void changeValue(DocumentEvent e) throws LocalServiceException {
            Document prefDoc = e.getDocument();
            if (prefDoc.getProperty("name").equals("ralnolinServiceUserTextField")) {
                localPrintSetupController.changeServiceUserName(ralnolinServiceUserTextField.getText());

            } else if (prefDoc.getProperty("name").equals("ralnolinServicePwdPasswordField")) {
                localPrintSetupController.changeServicePassword(new String(ralnolinServicePwdPasswordField.getPassword()));

            } else if (prefDoc.getProperty("name").equals("localPrinterLocationTextField")) {
                localPrintSetupController.changeLocalPrinterLocation(localPrinterLocationTextField.getText());

            } else if (prefDoc.getProperty("name").equals("uploadScanCatalogTextField")) {
                localPrintSetupController.changeUploadFolderName(uploadScanCatalogTextField.getText());

            } else if (prefDoc.getProperty("name").equals("BatchType")) {
                if (batchTypeComboBox.getSelectedItem() != null) {
                    localPrintSetupController.changeUploadBatchType((String ) batchTypeComboBox.getSelectedItem());
                }
            } else if (prefDoc.getProperty("name").equals("uploadcopyFolderTextField")) {
                localPrintSetupController.changeUploadCopyFolder(uploadcopyFolderTextField.getText());

            }
        }
    }

}
