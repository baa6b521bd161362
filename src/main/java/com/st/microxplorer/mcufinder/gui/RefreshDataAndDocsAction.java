/*
 * Downloads the data file named by DbMcus.DATA_FILE_NAME from the update site, parses it as XML to
 * check it, writes it to DbMcus.getRefreshedDataFile() and calls DbMcus.reload(). Success or
 * failure is logged first and only then shown in a dialog, so a headless run still logs the
 * outcome before the dialog throws.
 */
package com.st.microxplorer.mcufinder.gui;

import com.st.microxplorer.mcufinder.db.DbMcus;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fetches the MCU data from the update site into the user data folder, reloads it, and says the
 * result on the event's source.
 */
public class RefreshDataAndDocsAction extends AbstractAction {

    static final Logger log = LogManager.getLogger(RefreshDataAndDocsAction.class.getName());

    private static final long serialVersionUID = 1L;

    /** system property holding the address of the update site */
    public static final String UPDATE_SITE_PROPERTY = "mx.update.site";
    private static final String DEFAULT_UPDATE_SITE = "https://updates.vendor.example/mcu-data/";

    public RefreshDataAndDocsAction(String name) {
	super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	String message;
	int messageType = JOptionPane.INFORMATION_MESSAGE;
	// The system property overrides the built-in site, which lets a caller point the action at a
	// local folder or at an unreachable host.
	String site = System.getProperty(UPDATE_SITE_PROPERTY, DEFAULT_UPDATE_SITE);
	try {
	    // The file name is resolved as a relative URL, so the site needs a trailing slash: with
	    // ".../b/" the file is fetched inside b, while with ".../b" the name replaces b.
	    URLConnection connection = new URL(new URL(site), DbMcus.DATA_FILE_NAME).openConnection();
	    connection.setConnectTimeout(10000);
	    connection.setReadTimeout(30000);
	    byte[] data;
	    try (InputStream in = connection.getInputStream()) {
		// The whole body is kept in memory so that it can be checked before anything is written.
		data = in.readAllBytes();
	    }
	    // checked before it replaces the data in use
	    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
	    File dataFile = DbMcus.getRefreshedDataFile();
	    dataFile.getParentFile().mkdirs();
	    Files.write(dataFile.toPath(), data);
	    DbMcus.reload();
	    message = "Data refreshed from " + site;
	    log.info(message);
	} catch (Exception ex) {
	    message = "Cannot refresh the data from " + site + ": " + ex;
	    messageType = JOptionPane.ERROR_MESSAGE;
	    log.error(message);
	}
	JOptionPane.showMessageDialog((e.getSource() instanceof Component) ? (Component) e.getSource() : null, message,
		(String) getValue(NAME), messageType);
    }
}
