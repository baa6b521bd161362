package com.st.microxplorer.maingui;

import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcufinder.db.DbMcus;
import com.st.microxplorer.mcufinder.util.AppliInfo;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.Color;
import java.awt.Font;
import java.util.Collections;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The program: its main window, with the menu bar and the main panel.
 */
public class MicroXplorer extends JFrame implements IMainframe {

    static final Logger log = LogManager.getLogger(MicroXplorer.class.getName());

    private static final long serialVersionUID = 1L;

    private static MicroXplorer sMainFrame;

    private MainPanel m_clMainPanel;

    /**
     * Usage: MicroXplorer [--ide | --ide-non-intrusive] [NAME], NAME an MCU reference name or a board
     * name of the data, whose project is opened.
     */
    public static void main(String[] args) throws Exception {
	String name = null;
	boolean ideMode = false;
	boolean ideNonIntrusiveMode = false;
	for (String arg : args) {
	    if (arg.equals("--ide")) {
		ideMode = true;
	    } else if (arg.equals("--ide-non-intrusive")) {
		ideMode = true;
		ideNonIntrusiveMode = true;
	    } else {
		name = arg;
	    }
	}
	MainPanel.setIdeMode(ideMode, ideNonIntrusiveMode);
	applyDisplayPreferences();
	SwingUtilities.invokeAndWait(() -> {
	    sMainFrame = new MicroXplorer();
	    sMainFrame.setVisible(true);
	});
	log.info("Version " + AppliInfo.getVersion() + " started");
	if (name != null) {
	    String projectName = name;
	    SwingUtilities.invokeLater(() -> sMainFrame.openProject(projectName));
	}
    }

    /**
     * Applies the display size (MX_DISPLAY_SIZE) and theme (MX_DISPLAY_MODE) stored by the Window menu,
     * before the GUI is built.
     */
    static void applyDisplayPreferences() {
	Preferences prefs = Preferences.userRoot().node("stm_microxplorer");
	STGuiConst.setDisplaySize(prefs.get("MX_DISPLAY_SIZE", "MEDIUM"));
	boolean dark = prefs.get("MX_DISPLAY_MODE", "NORMAL").equals("DARK");
	for (Object key : Collections.list(UIManager.getLookAndFeelDefaults().keys())) {
	    Object value = UIManager.get(key);
	    String name = key.toString().toLowerCase();
	    if (value instanceof FontUIResource) {
		Font font = (Font) value;
		UIManager.put(key, new FontUIResource(font.deriveFont((float) STGuiConst.resizeInt(font.getSize()))));
	    } else if (dark && name.endsWith("gradient")) {
		// plain dark colours instead of the look and feel's light gradients
		UIManager.getLookAndFeelDefaults().put(key, null);
	    } else if (dark && value instanceof ColorUIResource && !name.contains("selection") && !name.contains("highlight")) {
		if (name.endsWith("background") || name.endsWith(".selected")) {
		    UIManager.put(key, new ColorUIResource(new Color(43, 43, 43)));
		} else if ((name.endsWith("foreground") || name.endsWith("text")) && !name.contains("disabled")) {
		    // disabled texts keep their dimmed colour
		    UIManager.put(key, new ColorUIResource(new Color(220, 220, 220)));
		}
	    }
	}
    }

    private MicroXplorer() {
	super("MCU project configuration " + AppliInfo.getVersion());
	setIconImage(AppliInfo.getApplicationIcon());
	m_clMainPanel = new MainPanel();
	setJMenuBar(new MenuBar(this));
	setContentPane(m_clMainPanel);
	setDefaultCloseOperation(EXIT_ON_CLOSE);
	setSize(STGuiConst.resizeInt(1000), STGuiConst.resizeInt(700));
	setLocationRelativeTo(null);
    }

    /**
     * @return the main window
     */
    public static JFrame getMainFrame() {
	return sMainFrame;
    }

    @Override
    public MainPanel getMainPanel() {
	return m_clMainPanel;
    }

    /**
     * Opens the project of an MCU or a board, and says so when there is no such name.
     */
    private void openProject(String name) {
	// the MCU chosen by its name; for a board the menu bar looks the project's MCU up
	m_clMainPanel.getMcuSelectorResult().setInfoForSelectedMcu(DbMcus.getMcuInfoFromRefName(name));
	if (!MxSystem.getMxSystem().openProject(name)) {
	    JOptionPane.showMessageDialog(this, "Cannot load a project for " + name + ": no MCU or board of that name",
		    "Project", JOptionPane.ERROR_MESSAGE);
	}
    }
}
