package com.st.microxplorer.util;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * GUI helpers of the program.
 */
public class MXGuiUtils {

    private static final Logger LOG = Logger.getLogger(MXGuiUtils.class.getName());

    /**
     * Opens the page in the desktop's web browser; says so when there is none.
     */
    public static void openWebPage(String url) {
	try {
	    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
		Desktop.getDesktop().browse(new URI(url));
		return;
	    }
	} catch (Exception e) {
	    LOG.error("Cannot open " + url, e);
	}
	JOptionPane.showMessageDialog(null, "No web browser can open " + url, "Web page",
		JOptionPane.WARNING_MESSAGE);
    }
}
