/*
 * Tests the main window's menu bar headless: the order of its standard menus, the Window menu's
 * Outputs, display size and theme items, Help's accelerators, patch installation, and the menus
 * and buttons that plugins add. Display choices go through the user preferences node, and a test
 * reads them back after MicroXplorer.applyDisplayPreferences() and a new MenuBar to show that they
 * are stored and then applied. Actions that end in a window or dialog are expected to throw
 * HeadlessException, and the checks come after the work those actions did.
 */
package com.st.microxplorer.maingui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.IPluginMenuBar.standardMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MenuBarTest {

    /**
     * Node holding the display size and theme; resetPreferences removes both keys after each test,
     * so no test inherits another's choice.
     */
    static final Preferences PREFS = Preferences.userRoot().node("stm_microxplorer");

    final MainPanel panel = new MainPanel();
    final MenuBar menuBar = new MenuBar(() -> panel);

    @TempDir
    Path dir;

    /**
     * Finds a menu item by its trimmed text. A JMenu's items sit in its popup, so
     * getMenuComponents is used for a JMenu and getComponents for other containers. Returns null
     * when no item matches; DocsAndProjectTest uses it too.
     */
    static JMenuItem item(Container menu, String text) {
	Component[] items = (menu instanceof JMenu) ? ((JMenu) menu).getMenuComponents() : menu.getComponents();
	for (Component item : items) {
	    if (item instanceof JMenuItem && ((JMenuItem) item).getText().trim().equals(text)) {
		return (JMenuItem) item;
	    }
	}
	return null;
    }

    static String outputText(MainPanel panel) throws Exception {
	// The empty task waits until the events already queued on the Swing thread have run, so text
	// appended through them is in the area when it is read.
	SwingUtilities.invokeAndWait(() -> {
	});
	List<Component> all = new ArrayList<>(List.of(panel.getComponents()));
	// A breadth-first walk: children are appended to the list being iterated, and the first
	// JTextArea found is taken as the Output tab; the result is null when there is none.
	for (int i = 0; i < all.size(); i++) {
	    if (all.get(i) instanceof JTextArea) {
		return ((JTextArea) all.get(i)).getText();
	    }
	    if (all.get(i) instanceof Container) {
		all.addAll(List.of(((Container) all.get(i)).getComponents()));
	    }
	}
	return null;
    }

    @AfterEach
    void resetPreferences() {
	PREFS.remove("MX_DISPLAY_SIZE");
	PREFS.remove("MX_DISPLAY_MODE");
	// STGuiConst also holds the size in memory, so removing the key alone would not undo a test's
	// size.
	STGuiConst.setDisplaySize("MEDIUM");
    }

    @Test
    void mainWindowParts() throws Exception {
	// Index 0 is the logo label, followed by the Window, Help and authentication menus.
	assertTrue(menuBar.getComponent(0) instanceof JLabel);
	assertEquals("Window", ((JMenu) menuBar.getComponent(1)).getText());
	assertEquals("Help", ((JMenu) menuBar.getComponent(2)).getText());
	assertEquals("myST", ((JMenu) menuBar.getComponent(3)).getText());
	LogManager.getLogger("test").info("a line for the Output tab");
	// A log line reaches the Output tab with its level, padded to five characters, in front of the
	// text.
	assertTrue(outputText(panel).contains("INFO  a line for the Output tab"), outputText(panel));
    }

    @Test
    void outputsHidesAndShowsTheOutputTab() {
	JMenu windows = menuBar.getStandardMenu(standardMenu.WINDOWS_MENU);
	JMenuItem outputs = item(windows, "Outputs");
	outputs.doClick(0);
	assertFalse(panel.isOutputTabVisible());
	windows.setSelected(true);
	// Opening the Window menu refreshes the Outputs item, which is unchecked and offers to show
	// the tab once the tab is hidden.
	assertFalse(outputs.isSelected());
	assertEquals("Show the output window", outputs.getToolTipText());
	outputs.doClick(0);
	assertTrue(panel.isOutputTabVisible());
	windows.setSelected(false);
	windows.setSelected(true);
	assertEquals("Hide the output window", outputs.getToolTipText());
    }

    @Test
    void displaySizeIsStoredThenApplied() {
	JMenu sizes = (JMenu) item(menuBar.getStandardMenu(standardMenu.WINDOWS_MENU), "Display size");
	assertTrue(item(sizes, "Medium").isSelected());
	// the restart message can't show headless
	assertThrows(HeadlessException.class, () -> item(sizes, "Larger (high-res. display)").setSelected(true));
	// The choice is stored before the restart message throws.
	assertEquals("BIG", PREFS.get("MX_DISPLAY_SIZE", null));

	MicroXplorer.applyDisplayPreferences();
	// With the stored big size, a value of 100 scales to 125; resetPreferences restores Medium
	// afterwards.
	assertEquals(125, STGuiConst.resizeInt(100));
	JMenu nextSizes = (JMenu) item(new MenuBar(() -> panel).getStandardMenu(standardMenu.WINDOWS_MENU), "Display size");
	assertTrue(item(nextSizes, "Larger (high-res. display)").isSelected());
    }

    @Test
    void themeIsStoredThenApplied() {
	JMenu themes = (JMenu) item(menuBar.getStandardMenu(standardMenu.WINDOWS_MENU), "Theme(Beta)");
	assertTrue(item(themes, "Default Theme").isSelected());
	assertThrows(HeadlessException.class, () -> item(themes, "Dark Theme").setSelected(true));
	assertEquals("DARK", PREFS.get("MX_DISPLAY_MODE", null));

	MicroXplorer.applyDisplayPreferences();
	assertEquals(new Color(43, 43, 43), UIManager.getColor("Panel.background"));
	JMenu nextThemes = (JMenu) item(new MenuBar(() -> panel).getStandardMenu(standardMenu.WINDOWS_MENU), "Theme(Beta)");
	assertTrue(item(nextThemes, "Dark Theme").isSelected());
    }

    @Test
    void helpAndAboutOpenTheirWindows() {
	JMenu help = menuBar.getStandardMenu(standardMenu.HELP_MENU);
	assertEquals(KeyStroke.getKeyStroke("F1"), item(help, "Help").getAccelerator());
	assertEquals(KeyStroke.getKeyStroke("alt A"), item(help, "About").getAccelerator());
	// the help page and the About dialog are windows, which headless refuses
	assertThrows(HeadlessException.class, () -> item(help, "Help").doClick(0));
	assertThrows(HeadlessException.class, () -> item(help, "About").doClick(0));
    }

    private File zip(String name, String... entries) throws Exception {
	File zip = dir.resolve(name).toFile();
	try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
	    for (String entry : entries) {
		out.putNextEntry(new ZipEntry(entry));
		// Each entry holds its own name as its content, so an extracted file can be checked
		// against the entry it came from.
		out.write(entry.getBytes());
	    }
	}
	return zip;
    }

    @Test
    void installPatch() throws Exception {
	String version = MxSystem.getMxSystem().getMxCubeVersion();
	// The test writes into the real patch folder under the user's home, which is kept per program
	// version.
	File patches = new File(System.getProperty("user.home"), ".stm32cubemx/patch/" + version);
	File older = new File(patches, "mypatch-1");
	older.mkdirs();
	// other patches whose names hold "mypatch" stay
	File other = new File(patches, "xmypatch-1");
	other.mkdirs();
	new File(patches, "mypatchextra-3").mkdirs();
	List<Object> installed = new ArrayList<>();
	MxSystem.getMxSystem().addPropertyChangeListener(evt -> {
	    if (evt.getPropertyName().equals("EventGuiPatchInstalled")) {
		installed.add(evt.getNewValue());
	    }
	});
	// Installing mypatch-2 returns null, extracts it under the version's folder, deletes the older
	// mypatch-1 and fires one event whose new value is the patch folder; folders whose names
	// merely contain "mypatch" are kept.
	assertNull(menuBar.installPatch(zip("p.zip", version + "/mypatch-2/src/a.c", version + "/mypatch-2/b.h").getPath()));
	assertEquals(version + "/mypatch-2/src/a.c", Files.readString(new File(patches, "mypatch-2/src/a.c").toPath()));
	assertFalse(older.exists());
	assertTrue(other.exists() && new File(patches, "mypatchextra-3").exists());
	assertEquals(List.of(new File(patches, "mypatch-2")), installed);

	assertEquals("Patch doesn't apply to this version of STM32CubeMX",
		menuBar.installPatch(zip("o.zip", "0.0.1/other-1/a.c").getPath()));
	File text = dir.resolve("t.zip").toFile();
	Files.writeString(text.toPath(), "not a zip");
	assertEquals("Input file isn't a STM32CubeMX patch file", menuBar.installPatch(text.getPath()));
	// An entry that climbs out of the patch folder with ".." is refused with a write error. Like
	// the wrong version and the non-zip file, it fires no event.
	String escape = menuBar.installPatch(zip("e.zip", version + "/x-1/../../../../escaped.txt").getPath());
	assertTrue(escape.startsWith("can't write output file"), escape);
	assertEquals(1, installed.size());
    }

    @Test
    void pluginMenusAndButtons() {
	JMenu last = new JMenu("Last");
	JMenu first = new JMenu("First");
	JButton button = new JButton("Button");
	menuBar.addCustomMenu(last);
	menuBar.addCustomMenu(first, 0);
	menuBar.addCustomButton(button, 1);
	menuBar.addCustomMenu(new JMenu("Far"), 99);
	// Positions are counted after the logo, so position 0 lands at index 1 and position 1 at index
	// 2, pushing the standard menus along. The menu added with no position ends up at index 6, and
	// a position past the end appends.
	assertSame(first, menuBar.getComponent(1));
	assertSame(button, menuBar.getComponent(2));
	assertSame(last, menuBar.getComponent(6));
	assertEquals("Far", ((JMenu) menuBar.getComponent(7)).getText());
	assertEquals("myST", menuBar.getStandardMenu(standardMenu.AUTH_MENU).getText());

	// reset drops every custom item, leaving the logo and a newly built set of the three standard
	// menus.
	menuBar.reset();
	assertEquals(4, menuBar.getComponentCount());
	assertSame(menuBar.getComponent(1), menuBar.getStandardMenu(standardMenu.WINDOWS_MENU));
    }
}
