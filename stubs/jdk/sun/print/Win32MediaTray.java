/*
 * Stand-in for the Windows JDK's sun.print.Win32MediaTray, which Linux JDKs lack. It is patched
 * into java.desktop at compile and run time so that IcePDFPrinter's tray search runs; on this
 * machine no print service reports such a tray, so the search falls through to the standard trays.
 */
package sun.print;

import javax.print.attribute.standard.MediaTray;

/**
 * Declares no trays of its own, unlike the Windows JDK class, which defines its trays as
 * constants.
 */
public class Win32MediaTray extends MediaTray {

    private static final long serialVersionUID = 1L;

    protected Win32MediaTray(int value) {
        super(value);
    }
}
