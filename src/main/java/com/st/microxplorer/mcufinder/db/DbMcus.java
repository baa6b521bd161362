package com.st.microxplorer.mcufinder.db;

import com.st.microxplorer.mcu.BspIp;
import com.st.microxplorer.mcu.Mcu;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

    private static final DbMcus sDbManager = new DbMcus();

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
    private static Element getElement(String tag, String attribute, String value) {
	for (Element element : getElements(tag)) {
	    if (element.getAttribute(attribute).equals(value)) {
		return element;
	    }
	}
	return null;
    }

    /**
     * @return the elements of that tag, none when the data can't be read
     */
    private static synchronized List<Element> getElements(String tag) {
	List<Element> elements = new ArrayList<Element>();
	if (sData == null) {
	    try {
		reload();
	    } catch (Exception e) {
		log.error("Cannot read the MCU data", e);
		return elements;
	    }
	}
	NodeList nodes = sData.getElementsByTagName(tag);
	for (int i = 0; i < nodes.getLength(); i++) {
	    elements.add((Element) nodes.item(i));
	}
	return elements;
    }

    /**
     * @return the MCU of that reference name, or null
     */
    public static Mcu getMcu(String refName) {
	Element mcuElement = getElement("Mcu", "RefName", refName);
	return (mcuElement == null) ? null : new Mcu(mcuElement);
    }

    /**
     * @return the MCU of the board of that name, with the board's BSP IPs, or null
     */
    public static Mcu getBoardMcu(String boardName) {
	Element board = getElement("Board", "Name", boardName);
	Mcu mcu = (board == null) ? null : getMcu(board.getAttribute("Mcu"));
	if (mcu != null) {
	    NodeList bspIps = board.getElementsByTagName("BspIp");
	    for (int i = 0; i < bspIps.getLength(); i++) {
		mcu.getBspIp().add(new BspIp((Element) bspIps.item(i), mcu.getContexts()));
	    }
	}
	return mcu;
    }

    /**
     * @return the MCU of that reference name, with no document loaded yet, or null
     */
    public static McuInfo getMcuInfoFromRefName(String refName) {
	return (getElement("Mcu", "RefName", refName) == null) ? null : new McuInfo(refName);
    }

    /**
     * @return the MCU of that part number, with its documents, or null
     */
    public static McuInfo getMcuInfoFromRPN(String rpn) {
	for (Element mcuElement : getElements("Mcu")) {
	    if (DbUtils.convertRefNameToRPN(mcuElement.getAttribute("RefName")).equals(rpn)) {
		McuInfo mcu = new McuInfo(mcuElement.getAttribute("RefName"));
		sDbManager.getMissingFields(mcu);
		return mcu;
	    }
	}
	return null;
    }

    public static DbMcus getDbManager() {
	return sDbManager;
    }

    /**
     * Loads the fields of the MCU that are not loaded yet: its documents.
     */
    public void getMissingFields(McuInfo mcu) {
	if (mcu.getDocsList().isEmpty()) {
	    mcu.getDocsList().addAll(getDocs(getElement("Mcu", "RefName", mcu.getRefName())));
	}
    }

    /**
     * @return the documents of the board, none for an unknown board
     */
    public static List<DocInfo> getBoardDocs(String boardName) {
	return getDocs(getElement("Board", "Name", boardName));
    }

    private static List<DocInfo> getDocs(Element element) {
	List<DocInfo> docs = new ArrayList<DocInfo>();
	if (element != null) {
	    NodeList nodes = element.getElementsByTagName("Document");
	    for (int i = 0; i < nodes.getLength(); i++) {
		Element doc = (Element) nodes.item(i);
		docs.add(new DocInfo(doc.getAttribute("Title"), doc.getAttribute("Url")));
	    }
	}
	return docs;
    }
}
