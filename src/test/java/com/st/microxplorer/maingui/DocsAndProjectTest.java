/*
 * Tests, headless, opening and closing projects through MxSystem, the Help menu's documents item,
 * refreshing the data from an update site and turning a reference name into a part number. What
 * was asked for is read from the Output tab through MenuBarTest's helpers, because the windows and
 * dialogs behind these actions refuse to open headless.
 */
package com.st.microxplorer.maingui;

import static com.st.microxplorer.maingui.MenuBarTest.item;
import static com.st.microxplorer.maingui.MenuBarTest.outputText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.mcufinder.db.DbMcus;
import com.st.microxplorer.mcufinder.db.DbUtils;
import com.st.microxplorer.mcufinder.gui.RefreshDataAndDocsAction;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.IPluginMenuBar.standardMenu;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class DocsAndProjectTest {

    final MainPanel panel = new MainPanel();
    final MenuBar menuBar = new MenuBar(() -> panel);
    final JMenuItem docs = item(menuBar.getStandardMenu(standardMenu.HELP_MENU), "Docs & Resources");

    @AfterEach
    void tearDown() throws Exception {
	// Undoes each test's changes: the refreshed file is deleted before the reload so that later
	// tests see the bundled data.
	MainPanel.setIdeMode(false, false);
	System.clearProperty(RefreshDataAndDocsAction.UPDATE_SITE_PROPERTY);
	DbMcus.getRefreshedDataFile().delete();
	DbMcus.reload();
	MxSystem.getMxSystem().closeProject();
    }

    @Test
    void mcuProjectEventsAndDocsItem() {
	List<String> events = new ArrayList<>();
	MxSystem.getMxSystem().addPropertyChangeListener(evt -> events.add(evt.getPropertyName()));
	assertTrue(MxSystem.getMxSystem().openProject("XM7F746ZGTx"));
	// An MCU name fires the project change and then the end of the config load, in that order, and
	// gives the custom board.
	assertEquals(List.of("EventMxSystemChangeProject", "EventGuiEndLoadConfig"), events);
	assertEquals("XM7F746ZGTx", MxSystem.getMxMcu().getName());
	assertEquals("custom", MxSystem.getMxBoard().getBoardName());
	assertTrue(docs.isEnabled());

	MxSystem.getMxSystem().closeProject();
	assertFalse(docs.isEnabled());
	assertTrue(MxSystem.getMxSystem().openProject("XM0F030K6Tx"));
	assertFalse(docs.isEnabled(), "an MCU without documents");
	assertTrue(MxSystem.getMxSystem().openProject("XM7F746ZGTx"));
	assertFalse(MxSystem.getMxSystem().openProject("NOPE"));
	// An unknown name returns false and fires the failure event last; the item is disabled after
	// it.
	assertEquals("EventMxSystemLoadProjectFail", events.get(events.size() - 1));
	assertFalse(docs.isEnabled());
    }

    private void fireDocs(String actionCommand) {
	for (ActionListener listener : docs.getActionListeners()) {
	    // Calls each listener directly with a chosen action command, the way a target is named to
	    // the item.
	    listener.actionPerformed(new ActionEvent(docs, ActionEvent.ACTION_PERFORMED, actionCommand));
	}
    }

    @Test
    void docsWindowOfTheProjectOrOfTheIdeTarget() throws Exception {
	MxSystem.getMxSystem().openProject("XM7F746ZGTx");
	// the window can't open headless: the Output tab tells which documents were asked for
	fireDocs("XM0F030K6Tx - EVAL");
	MainPanel.setIdeMode(true, false);
	// a click on the item names no target: the project's documents
	docs.doClick(0);
	// In IDE mode "MCU - board" is asked for as the MCU's part number plus the board, and a lone
	// name is kept; " - " and "A - B - C" ask for nothing.
	fireDocs("XM0F030K6Tx - XM7F746-EVAL");
	fireDocs("XM0F030K6");
	fireDocs(" - ");
	fireDocs("A - B - C");
	List<String> asked = new ArrayList<>();
	for (String line : outputText(panel).split("\n")) {
	    if (line.contains("Documents of ")) {
		// 13 is the length of "Documents of ", so what is kept is the name that was asked for.
		asked.add(line.substring(line.indexOf("Documents of ") + 13));
	    }
	}
	assertEquals(List.of("XM7F746ZG", "XM7F746ZG", "XM0F030K6 - XM7F746-EVAL", "XM0F030K6"), asked);
    }

    @Test
    void refreshDataFromTheUpdateSite() throws Exception {
	JMenuItem refresh = item(menuBar.getStandardMenu(standardMenu.HELP_MENU), "Refresh Data");
	System.setProperty(RefreshDataAndDocsAction.UPDATE_SITE_PROPERTY, "http://localhost:9/");
	// The site can't be reached, so the failure is logged to the Output tab and no file is written
	// before the dialog throws.
	assertThrows(HeadlessException.class, () -> refresh.doClick(0));
	assertFalse(DbMcus.getRefreshedDataFile().exists());
	assertTrue(outputText(panel).contains("Cannot refresh the data from http://localhost:9/"));

	System.setProperty(RefreshDataAndDocsAction.UPDATE_SITE_PROPERTY, new File("stubs/update-site/").toURI().toString());
	assertThrows(HeadlessException.class, () -> refresh.doClick(0));
	assertTrue(DbMcus.getRefreshedDataFile().exists());
	assertEquals(3, DbMcus.getMcuInfoFromRPN("XM7F746ZG").getDocsList().size());
    }

    @Test
    void partNumberOfAReferenceName() {
	// Only a final capital letter followed by "x" is stripped, so a part number or an empty name
	// comes back unchanged.
	assertEquals("XM7F746ZG", DbUtils.convertRefNameToRPN("XM7F746ZGTx"));
	assertEquals("XM7F746ZG", DbUtils.convertRefNameToRPN("XM7F746ZG"));
	assertEquals("XM0F030K6", DbUtils.convertRefNameToRPN("XM0F030K6"));
	assertEquals("", DbUtils.convertRefNameToRPN(""));
    }
}
