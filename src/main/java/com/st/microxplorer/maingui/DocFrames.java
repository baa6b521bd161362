package com.st.microxplorer.maingui;

import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The documents windows: one per MCU and board, made when it is asked for and not open.
 */
public class DocFrames {

    static final Logger log = LogManager.getLogger(DocFrames.class.getName());

    private static Map<String, DocFrame> sDocFrames = new HashMap<String, DocFrame>();

    /**
     * @param mainPanel the window opens over it
     * @param boardName "" for a custom board
     */
    public static DocFrame getDocFrame(Frame parent, MainPanel mainPanel, String mcuRpn, String boardName) {
	String target = mcuRpn + (boardName.isEmpty() ? "" : " - " + boardName);
	DocFrame docFrame = sDocFrames.get(target);
	// a window that was closed is made again, with the data as it is now
	if (docFrame == null || !docFrame.isVisible()) {
	    log.info("Documents of " + target);
	    docFrame = new DocFrame(parent, mainPanel, mcuRpn, boardName);
	    sDocFrames.put(target, docFrame);
	}
	return docFrame;
    }
}
