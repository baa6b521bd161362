/*
 * Builds a non-modal dialog that stacks one titled list for the MCU's documents and, unless
 * boardName is empty, one for the board's. The entries come from DbMcus, and a double click on one
 * opens its URL through MXGuiUtils. DocFrames keeps these windows, and setDocFrameToFront brings
 * an existing one forward.
 */
package com.st.microxplorer.maingui;

import com.st.microxplorer.mcufinder.db.DbMcus;
import com.st.microxplorer.mcufinder.db.DocInfo;
import com.st.microxplorer.mcufinder.db.McuInfo;
import com.st.microxplorer.util.MXGuiUtils;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Window listing the documents of an MCU and of its board; a double click opens one.
 */
public class DocFrame extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * @param mainPanel the window opens over it
     * @param boardName "" for a custom board: the MCU's documents alone
     */
    public DocFrame(Frame parent, MainPanel mainPanel, String mcuRpn, String boardName) {
	// false makes the dialog non-modal, so the main window stays usable while it is open.
	super(parent, "Docs & Resources: " + mcuRpn + (boardName.isEmpty() ? "" : " - " + boardName), false);
	JPanel panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
	panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	// An RPN unknown to the data gives null, which is shown as an empty MCU list instead of
	// failing.
	McuInfo mcu = DbMcus.getMcuInfoFromRPN(mcuRpn);
	addDocs(panel, "MCU " + mcuRpn, (mcu == null) ? new ArrayList<DocInfo>() : mcu.getDocsList());
	if (!boardName.isEmpty()) {
	    addDocs(panel, "Board " + boardName, DbMcus.getBoardDocs(boardName));
	}
	// The scroll pane keeps long lists reachable when they exceed the window.
	setContentPane(new JScrollPane(panel));
	setLocationRelativeTo(mainPanel);
    }

    private void addDocs(JPanel panel, String title, List<DocInfo> docs) {
	// An empty list keeps its title, with ": no document" added.
	JLabel label = new JLabel(title + (docs.isEmpty() ? ": no document" : ""));
	label.setAlignmentX(LEFT_ALIGNMENT);
	panel.add(label);
	// JList's default renderer shows each DocInfo through its toString.
	JList<DocInfo> list = new JList<DocInfo>(docs.toArray(new DocInfo[0]));
	list.setAlignmentX(LEFT_ALIGNMENT);
	list.setToolTipText("Double-click to open the document");
	list.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent e) {
		// Needs both a double click and a selection, since a double click on empty space leaves no
		// value to open.
		if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
		    MXGuiUtils.openWebPage(list.getSelectedValue().url());
		}
	    }
	});
	panel.add(list);
    }

    public static void setDocFrameToFront(DocFrame docFrame) {
	docFrame.toFront();
    }
}
