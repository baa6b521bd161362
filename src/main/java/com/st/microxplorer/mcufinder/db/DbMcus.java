package com.st.microxplorer.mcufinder.db;

import com.st.microxplorer.mcu.Mcu;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MCU and board data: the resource db/mcus.xml of the program, or its refreshed copy in the
 * user data folder when there is one.
 */
public class DbMcus {

    static final Logger log = LogManager.getLogger(DbMcus.class.getName());

    public static final String DATA_FILE_NAME = "mcus.xml";

    private static Document sData;

    /**
     * @return the refreshed copy of the data in the user data folder
     */
    public static File getRefreshedDataFile() {
	return new File(System.getProperty("user.home") + "/.stm32cubemx/db/" + DATA_FILE_NAME);
    }

    /**
     * Reads the data again, from the refreshed copy when there is one.
     */
    public static synchronized void reload() throws Exception {
	File refreshed = getRefreshedDataFile();
	try (InputStream in = refreshed.isFile() ? new FileInputStream(refreshed)
		: DbMcus.class.getResourceAsStream("/db/" + DATA_FILE_NAME)) {
	    sData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}
	log.info("MCU data read from " + (refreshed.isFile() ? refreshed.getPath() : "the program"));
    }

    /**
     * @return the element of that tag whose attribute has the value, or null
     */
    static synchronized Element getElement(String tag, String attribute, String value) {
	if (sData == null) {
	    try {
		reload();
	    } catch (Exception e) {
		log.error("Cannot read the MCU data", e);
		return null;
	    }
	}
	NodeList nodes = sData.getElementsByTagName(tag);
	for (int i = 0; i < nodes.getLength(); i++) {
	    if (((Element) nodes.item(i)).getAttribute(attribute).equals(value)) {
		return (Element) nodes.item(i);
	    }
	}
	return null;
    }

    /**
     * @return the MCU of that reference name, or null
     */
    public static Mcu getMcu(String refName) {
	Element mcuElement = getElement("Mcu", "RefName", refName);
	return (mcuElement == null) ? null : new Mcu(mcuElement);
    }
}
