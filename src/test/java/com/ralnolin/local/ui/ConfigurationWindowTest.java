package com.ralnolin.local.ui;

import static com.ralnolin.local.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnolin.local.RalnolinConfigurationLauncher;
import com.ralnolin.local.StandIn;
import com.ralnolin.local.utils.CryptoUtils;
import com.ralnolin.local.ui.controllers.LocalPrinterSetupController;
import com.ralnolin.local.ui.model.LocalPrinterModel;
import com.ralnolin.local.ui.model.LocalPrinterModelStatus;
import com.ralnolin.local.ui.view.EditLocation;
import com.ralnolin.local.ui.view.EditPrinterDialog;
import com.ralnolin.local.ui.view.LocalPrinterSetupView;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real configuration window (under Xvfb) as RalnolinConfigurationLauncher starts it.
 */
public class ConfigurationWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandIn standIn;
    private LocalPrinterSetupController controller;

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        standIn.server.stop();
    }

    /** Starts the window as RalnolinConfigurationLauncher does, against the stand-in. */
    private LocalPrinterSetupView start() throws Exception {
        if (standIn == null) {
            standIn = new StandIn(tmp.getRoot());
        }
        RalnolinConfigurationLauncher.main(new String[] { "-p", standIn.connection() });
        LocalPrinterSetupView window = (LocalPrinterSetupView) shown(LocalPrinterSetupView.class);
        controller = (LocalPrinterSetupController) field(window, "localPrintSetupController");
        return window;
    }

    /** Gives the window's controller the directives the view gives it, on the event thread. */
    private void onEventThread(Directive directive) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                directive.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private interface Directive {
        void run() throws Exception;
    }

    private String settings(String name) throws Exception {
        return FileUtils.readFileToString(standIn.file("conf/" + name), StandardCharsets.UTF_8);
    }

    private String setting(String name, String key) throws Exception {
        return new PropertiesConfiguration(standIn.file("conf/" + name)).getString(key);
    }

    private JSONObject printer(String logicalName) {
        return standIn.server.getPrinters().stream().filter(p -> p.getString("logicalName").equals(logicalName)).findFirst().orElse(null);
    }

    @Test
    public void addedPrinterIsSavedToThePrintSettingsAndTheService() throws Exception {
        standIn = new StandIn(tmp.getRoot(), 80); // Save ends with Apply, which connects to the Production host
        LocalPrinterSetupView window = start();

        click(window, "addButton");
        EditPrinterDialog dialog = (EditPrinterDialog) shown(EditPrinterDialog.class);
        onEventThread(() -> {
            ((JTextField) field(dialog, "logicalNameTextField")).setText("Labels");
            ((JTextField) field(dialog, "descriptionTextField")).setText("Label printer");
            ((JComboBox) field(dialog, "physicalPrinterComboBox")).setSelectedItem("PDF");
        });
        click(dialog, "buttonOK");

        click(window, "buttonOK");
        answer(JOptionPane.OK_OPTION); // Apply changes?
        waitFor(() -> printer("Labels") != null);
        onEventThread(() -> { }); // and reloads the printers from the service

        assertEquals("PDF", setting("print.properties", "Labels.printer.physical.name"));
        assertEquals("1.0", setting("print.properties", "Labels.printer.scale"));
        assertEquals("Label printer", printer("Labels").getString("description"));
        assertEquals("Default Office", printer("Labels").getString("location"));
        JComboBox printers = (JComboBox) field(window, "localPrinterComboBox");
        assertEquals(2, printers.getItemCount());
        assertEquals("Invoices", printers.getItemAt(0).toString());
        assertEquals("Labels", printers.getItemAt(1).toString());
        assertEquals("Invoices", printers.getSelectedItem().toString());
        assertEquals("Invoice printer", ((JLabel) field(window, "descriptionLabel")).getText());
        assertNoEmptyName();

        onEventThread(controller::saveChanges);
        assertEquals(3, standIn.server.getPrinters().size());
    }

    /** No printer block in the print settings lacks its logical name. */
    private void assertNoEmptyName() throws Exception {
        String settings = settings("print.properties");
        assertFalse(settings, ("\n" + settings).contains("\n.printer."));
    }

    @Test
    public void editedPrinterIsSavedWithItsScaleAsAFractionAndUpdatedAtTheService() throws Exception {
        start();
        onEventThread(() -> {
            controller.changeSelectedPrinter("Invoices");
            controller.changeDescription("Invoices, second floor");
            controller.changeScale(95);
            controller.changeStatus(LocalPrinterModelStatus.CHANGED);
            controller.saveChanges();
        });
        assertEquals("0.95", setting("print.properties", "Invoices.printer.scale"));
        assertEquals("Invoices, second floor", printer("Invoices").getString("description"));
    }

    @Test
    public void printerInUseIsNotDeletedAndANewPrinterDeletedBeforeSaveNeverReachesTheService() throws Exception {
        standIn = new StandIn(tmp.getRoot());
        File waiting = standIn.spool("spool/print/Invoices", "inv.pdf", new byte[] { 1 });
        start();
        onEventThread(() -> {
            controller.changeSelectedPrinter("Invoices");
            assertTrue("a printer with waiting documents is in use", controller.isPrinterUsed());
            waiting.delete();
            assertFalse(controller.isPrinterUsed());
            controller.deletePrinter();

            controller.addPrinter("Draft", "PDF", "Use Printer Default", "draft", 0, 0, 1.0);
            controller.deletePrinter();
            assertTrue("Exit asks about unsaved changes", controller.isPrinterModelsChanged());
            controller.saveChanges();
            assertFalse(controller.isPrinterModelsChanged());
            // the deleted printer is gone from the list, so the next save does not send it again
            assertFalse(printerNames().contains("Invoices"));
        });
        assertNull(printer("Invoices"));
        assertNull(printer("Draft"));
        assertFalse(settings("print.properties"), settings("print.properties").contains("Draft"));
        assertNoEmptyName();
    }

    @Test
    public void changedLocationIsSavedAndItsPrintersShown() throws Exception {
        LocalPrinterSetupView window = start();
        // selected, and not the first in the list
        onEventThread(() -> controller.addPrinter("Draft", "PDF", "Use Printer Default", "draft", 0, 0, 1.0));
        click(window, "editLocationButton");
        EditLocation dialog = (EditLocation) shown(EditLocation.class);
        onEventThread(() -> ((JTextField) field(dialog, "locationTextField")).setText("Branch Office"));
        click(dialog, "buttonOK");
        JComboBox printers = (JComboBox) field(window, "localPrinterComboBox");
        waitFor(() -> String.valueOf(printers.getItemAt(0)).equals("Branch labels"));
        onEventThread(() -> { }); // the location field, set after the list, saves the location again
        assertEquals(1, printers.getItemCount());
        assertEquals("Branch labels", printers.getItemAt(0).toString());
        assertEquals("", ((JLabel) field(window, "physicalNameLabel")).getText());
        assertEquals("Branch Office", setting("print.properties", "ralnolin.localprint.location"));
    }

    @Test
    public void deletedAndNewPrintersKeepTheirStatusWhenTheSharedLocationChanges() throws Exception {
        start();
        onEventThread(() -> {
            controller.changeSelectedPrinter("Invoices");
            controller.deletePrinter();
            controller.addPrinter("Draft", "PDF", "Use Printer Default", "draft", 0, 0, 1.0);
            controller.getPrinterSetupModel().setLocalPrinterLocation("Branch Office");
            controller.saveChanges();
        });
        assertNull(printer("Invoices"));
        assertEquals("Branch Office", printer("Draft").getString("location"));
    }

    @Test
    public void exitWithUnsavedChangesStaysOpenWhenApplyIsCancelled() throws Exception {
        LocalPrinterSetupView window = start();
        onEventThread(() -> controller.addPrinter("Draft", "PDF", "Use Printer Default", "draft", 0, 0, 1.0));
        click(window, "buttonCancel");
        answer(JOptionPane.YES_OPTION); // Do you want to save your changes?
        waitFor(() -> {
            JOptionPane pane = optionPane();
            return pane != null && "Apply changes?".equals(pane.getMessage());
        });
        answer(JOptionPane.CANCEL_OPTION);
        waitFor(() -> optionPane() == null);
        Thread.sleep(500);
        onEventThread(() -> { });
        assertTrue(window.isShowing());
    }

    private List<String> printerNames() {
        return controller.getPrinterSetupModel().getLocalPrinterModels().stream().map(LocalPrinterModel::getLogicalNameProperty).collect(Collectors.toList());
    }

    @Test
    public void changedPasswordIsStoredEncrypted() throws Exception {
        start();
        onEventThread(() -> {
            controller.changeServicePassword("n3w-secret");
            controller.saveChanges();
        });
        String stored = setting("connection.properties", "ralnolin.service.pwd");
        assertFalse(stored.contains("n3w-secret"));
        assertEquals("n3w-secret", CryptoUtils.decrypt(stored));
    }

    /** Waits for a visible window of the class. */
    private static Window shown(Class<?> windowClass) throws Exception {
        waitFor(() -> find(windowClass) != null);
        Window window = find(windowClass);
        assertNotNull(windowClass.getSimpleName() + " shown", window);
        return window;
    }

    private static Window find(Class<?> windowClass) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && windowClass.isInstance(window)) {
                return window;
            }
        }
        return null;
    }

    /** Answers the option dialog that is showing. */
    private static void answer(int option) throws Exception {
        waitFor(() -> optionPane() != null);
        JOptionPane pane = optionPane();
        assertNotNull("a question is asked", pane);
        SwingUtilities.invokeLater(() -> pane.setValue(option));
    }

    private static JOptionPane optionPane() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    /** Clicks a button of the window on the event thread, as a person would; modal dialogs it opens do not block. */
    private static void click(Window window, String button) throws Exception {
        AbstractButton target = (AbstractButton) field(window, button);
        assertEquals(true, target.isEnabled());
        SwingUtilities.invokeLater(target::doClick);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
