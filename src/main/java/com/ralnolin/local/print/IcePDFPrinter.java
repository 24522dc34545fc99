/*
 * Prints one PDF file through the Java Print Service using ICEpdf's PrintHelper. It opens the
 * document, measures the first page in millimetres, looks up the named printer and optionally
 * selects a tray. It then builds request attributes for all pages, a scaled and offset printable
 * area and the job name, and prints on A4 at normal quality. Print, PDF and I/O errors are
 * rethrown as LocalServiceException.
 */
package com.ralnolin.local.print;

import com.ralnolin.local.core.controller.LocalServiceException;

import java.io.IOException;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.PDimension;
import org.icepdf.ri.common.PrintHelper;

import sun.print.Win32MediaTray;

public class IcePDFPrinter implements RalnolinLocalPrinter {
	private static Log logger = LogFactory.getLog(IcePDFPrinter.class);
	

	public void print(String username, String fileName, String logicalName, 
		String physicalName, String tray, int vPosition, int hPosition, double scale) throws LocalServiceException {
		Document pdf = null;
		try {
			logger.debug("Starting print of document " + fileName+ " on printer " + physicalName);
			pdf = new Document();
			pdf.setFile(fileName);
			PDimension dimension = pdf.getPageDimension(0, 0);
			// PDF sizes are in points of 1/72 inch, so an A4 page of 595 x 842 points gives about
			// 209.9 x 297.0 mm.
			double height = dimension.getHeight() / 72.0 * 25.4;
			double width = dimension.getWidth() / 72.0 * 25.4;
			PrintServiceAttribute printerName = new PrinterName(physicalName, null);
			AttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
			printServiceAttributeSet.add(printerName);
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
			// Lookup is filtered by the exact printer name; when several services match, the first
			// is used.
			PrintService[] services = PrintServiceLookup.lookupPrintServices(
					flavor, printServiceAttributeSet);
			if (services.length == 0) {
				throw new LocalServiceException("Printer " + physicalName + " not found");
			}

			// Find the Media (MediaTray) to use in the attributeset
			DocFlavor pageFlavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;

			// The Media values the printer supports for pageable output are fetched so a tray can
			// be picked from what the printer reports.
			Object mediaValues = services[0].getSupportedAttributeValues(Media.class, pageFlavor, null);

			HashPrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
			// An empty tray, the text Use Printer Default, or media values that are not an array
			// leave tray selection to the printer.
			if (tray == null || tray.length() == 0 || tray.equals("Use Printer Default") || mediaValues == null || !mediaValues.getClass().isArray()) {
				logger.debug("No tray set. We will not try to change tray on printer");
			} else {	
				logger.debug("Tray set to " + tray + ". Looking for tray.");
				// Look for selected tray
				if (mediaValues != null && mediaValues.getClass().isArray()) { 
					Media[] mediaArr = (Media[]) mediaValues; 
					// Trays are matched by comparing their toString text with the configured name;
					// the first match is added and the loop stops, and if nothing matches the tray
					// stays unset.
					for (Media media : mediaArr) {
						if (media instanceof Win32MediaTray) {
							logger.debug("Found win32 media tray " + media.toString());
							if (media.toString().equals(tray)) {			
								logger.debug("Using win32 media tray " + media.toString());
								attributeSet.add(media);
								break;
							}
						} else if (media instanceof MediaTray) {
							logger.debug("Found media tray " + media.toString());
							if (media.toString().equals(tray)) {			
								logger.debug("Using tray " + media.toString());
								attributeSet.add(media);
								break;
							}
						}
					}
				} 
			}

			logger.debug("Parsing PDF to find number of pages and page sizes");
			int pages = pdf.getNumberOfPages();
			// The page range 1..pages requests every page.
			attributeSet.add(new PageRanges(1, pages));

			// Scale shrinks or enlarges the printable area; for example, a width of 210 mm at
			// scale 0.9 gives reqwidth 189.
			int reqwidth = (int) (width * scale);
			int reqheight = (int) (height * scale);
			// The area is centred, then shifted by the margins: (210 - 189) is cast to 21, integer
			// division gives 10, and an hPosition of 5 makes llx 15.
			int llx = (int) (width - reqwidth)/ 2 + hPosition;
			int lly = (int) (height - reqheight) / 2 + vPosition;
		
			// Just in case the printable area set is wrong, weird, outside printable area and stuff.
			
			if (llx < 0) { 
				// Negative offsets, from large negative margins or a scale above 1, are clamped to
				// the page edge.
				llx = 0;
			}
			
			if (lly < 0) {
				lly = 0;
			}
			logger.debug("Setting printable area to x=" + String.valueOf(llx) + " y=" + String.valueOf(lly) + " width=" + String.valueOf(reqwidth) + " height=" + String.valueOf(reqheight));
			// Values are in millimetres, matching the converted page size.
			attributeSet.add(new MediaPrintableArea(llx, lly, reqwidth, reqheight, MediaPrintableArea.MM));
			logger.debug("Setting print job name to " + username);
			attributeSet.add(new JobName(username, Locale.getDefault()));
			float rotate = 0f;
			logger.debug("Starting creation of icePDF printerhelper");
			// Rotation 0, A4 media and normal quality are fixed for every job.
			PrintHelper printHelper = new PrintHelper(null, pdf.getPageTree(), rotate,
					MediaSizeName.ISO_A4, PrintQuality.NORMAL );
			logger.debug("Trying to connect printHelper to physicsal printer");
			printHelper.setupPrintService(services[0], attributeSet, true);
			logger.debug("PrintHelper connected to physicsal printer");
			logger.debug("Starting print job");
			printHelper.print();
			logger.debug("Print job done");
		} catch (PrintException e) {
			// Each checked print or document failure is wrapped with the same message and keeps
			// the original cause.
			throw new LocalServiceException("Failed to print document", e);
		} catch (PDFSecurityException e) {
			throw new LocalServiceException("Failed to print document", e);
		} catch (PDFException e) {
			throw new LocalServiceException("Failed to print document", e);
		} catch (IOException e) {
			throw new LocalServiceException("Failed to print document", e);
		} finally {
			// Also when reading or printing throws, the document is released.
			if (pdf != null) {
				pdf.dispose();
			}
		}
	}
}
