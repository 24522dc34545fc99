/*
 * Static helpers over the Java Print Service API for finding the machine's printers: listing
 * services for a document flavor, finding one by printer name, and listing the input trays a
 * service supports. No state is kept.
 */
package com.ralnolin.local.print.services;

import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PrinterName;

public class PhysicalPrintService {
	
	public PhysicalPrintService () {
	}
	
	public static PrintService[] lookup(DocFlavor docFlavor) {
		return PrintServiceLookup.lookupPrintServices(docFlavor, null);
	}
	
	public static PrintService[] lookup() {
		// AUTOSENSE selects services that accept byte streams whose format the service works out
		// itself.
		return PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
	}
	
	public static List<Media> getTrays(PrintService service)
	{
	    List<Media> trays = new ArrayList<Media>();
	    DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
	    // The supported values may be null; only MediaTray entries are kept, so sizes and named
	    // media are dropped and an empty list means no trays were reported.
	    Object o = service.getSupportedAttributeValues(Media.class, flavor, null);
	    if ( o != null && o.getClass().isArray() )
	    {
	        for ( Media media: (Media[]) o )
	        {
	            if ( media instanceof MediaTray )
	            {
	                trays.add(media);
	            }
	        }
	    }
	    return trays;
	}

	public static PrintService getPrinter(String name) {
		DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
		PrintServiceAttribute aset = new PrinterName(name,null);
		AttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
		printServiceAttributeSet.add(aset);
		// Matches the exact printer name; returns the first match, or null when none matches.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor, printServiceAttributeSet);
		if (services.length == 0) return null;
		return services[0];
	}
}
