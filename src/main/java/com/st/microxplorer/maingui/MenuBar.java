/*
 * Builds and maintains the main window's menu bar: a logo label followed by the Window, Help and
 * account menus, with slots where plugins can insert their own menus or buttons. Menu items are
 * wired to listener fields that store display preferences, open help, documentation and the data
 * refresh, drive the authentication plugin, and extract patch zip files under the user's home
 * directory. The bar registers once with MxSystem and reacts to its project and authentication
 * events by enabling the documentation item and relabelling the account menu. reset() rebuilds
 * every menu from scratch, while the static logged-in flag survives across rebuilds and instances.
 */
package com.st.microxplorer.maingui;

import com.st.components.swing.GuiUtils;
import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STFonts;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcufinder.db.DbMcus;
import com.st.microxplorer.mcufinder.db.DbUtils;
import com.st.microxplorer.mcufinder.db.McuInfo;
import com.st.microxplorer.mcufinder.gui.RefreshDataAndDocsAction;
import com.st.microxplorer.mcufinder.util.AppliInfo;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.mxsystem.MxSystemChangeEvents;
import com.st.microxplorer.plugin.IPluginMenuBar;
import com.st.microxplorer.plugin.IPluginWinMgrActions;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.stobjects.STFileView;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts as the plugin-facing menu bar and as an MxSystem property listener; the menu fields are
 * replaced on every call to setStandardMenu, so references to them must not be cached across
 * reset().
 */
public class MenuBar extends JMenuBar implements IPluginMenuBar, PropertyChangeListener, MxSystemChangeEvents {

    static final Logger log		= LogManager.getLogger(MenuBar.class.getName());

    private static final long serialVersionUID = 1L;

    // constants
    private static final String Menu_OutputCte					= "Outputs";
    private static final String Menu_HelpCte					= "Help";
    private static final String Menu_AboutCte					= "About";
    private static final String ToolTips_HelpCte				= "Display the Help";
    private static final String ToolTips_AboutCte				= "About STM32CubeMX";

    private static final String Menu_RefreshDataCte				= "Refresh Data";
    private static final String Menu_DocsAndResourcesCte        = "Docs & Resources";
    private static final String ToolTips_RefreshDataCte			= "Refresh data and documents for MCUs, Boards and Examples";
    private static final String ToolTips_DocsAndRessourcesCte	= "Technical Documentation";
    private static final String Menu_InstallPatchCte			= "Install patch";
    private static final String ToolTips_InstallPatchCte		= "Install a patch zip file for this version";

    /**
     * Separates the MCU name from the board name in the action command an IDE host sends to the
     * documentation listener.
     */
    private static final String HostIde_TargetSeparatorStr		= " - ";

    // plugin handlers
    private IPluginWinMgrActions	externalWindowManager	= null;

    // top frame handler
    private IMainframe		m_clMainFrame;

    // menu components handlers
    private JMenu				m_clWindowsMenu;
    private JMenu				m_clHelpMenu;
    private JMenu				m_clAuthMenu;    

    private JMenuItem			m_clAboutMenuItem;
    private JMenuItem			m_clHelpMenuItem;

    private JMenuItem			m_clRefreshDataMenuItem;
    private JMenuItem			m_DocsAndResourcesItem;
    private JMenuItem  m_clAuthMenuItem;

    private OutputTabMenuItem	m_clOutputsWindowMenuItem;

    /**
     * Static, so the login state is shared by every MenuBar instance; it must be set before
     * updateAuthMenu runs, because that method reads it to choose between the login and logout
     * items.
     */
    private static boolean loggedIn = false;
    private static final String Menu_Login = "Login   ";
    private static final String Menu_Logout = "Logout   ";

    private ImageIcon avatarIcon;
    
    /********************************************************/
    /********************************************************/
    /***************** MENU_BAR COMPONENT *******************/
    /********************************************************/
    /********************************************************/

    /**
     * Builds the menu bar of the main frame.
     */
    public MenuBar(IMainframe clMainFrame) {
	super();

	// Field initializers, including all the listener fields, have already run once super()
	// returned, so setStandardMenu below can attach them without meeting null.
	m_clMainFrame = clMainFrame;

	// menu initialization
	setStandardMenu();

	// listeners
	createListeners();
    }

    public void setExternalWinMgrHandler(IPluginWinMgrActions externalWindowManager) {
	this.externalWindowManager = externalWindowManager;
    }

    /**
     * set all listeners
     */
    private void createListeners() {
	// Registered only from the constructor, not from reset(), so rebuilding the menus never adds a
	// second listener.
	MxSystem.getMxSystem().addPropertyChangeListener(this);	
    }

    /**
     * clear and rebuild the complete menu.
     */
    @Override
    public void reset() {

	// clear menu
	removeAll();

	// menu initialization
	setStandardMenu();

	// rebuild the menu
	revalidate();
	// removeAll also drops anything plugins added through addCustomMenu or addCustomButton, and
	// those are not re-added here; revalidate lays out the fresh children before repaint draws
	// them.
	repaint();
    }

    /**
     * get a specific menu to add new sub menu. the combinaison of both method allows a nice generic menu framework
     *
     * @param clStandardMenu
     * @return the matching menu, or null
     */
    @Override
    public JMenu getStandardMenu(IPluginMenuBar.standardMenu clStandardMenu) {

	JMenu outputMenu = null;

	// Any standard menu not handled below yields null, so callers must check the result before
	// adding sub menus.
	switch (clStandardMenu) {

	case WINDOWS_MENU:
	    outputMenu = m_clWindowsMenu;
	    break;

	case HELP_MENU:
	    outputMenu = m_clHelpMenu;
	    break;
	case AUTH_MENU:
	    outputMenu = m_clAuthMenu;
	    break;
	default:
	    outputMenu = null;
	}

	return (outputMenu);
    }

    /**
     * add the new menu in the last position of the menu bar
     *
     * @param newmenu
     */
    @Override
    public void addCustomMenu(JMenu newmenu) {

	// alter menu content
	add(newmenu);
    }

    /**
     * add the new menu in a specific position in the menu bar
     *
     * @param clNewMenu	new menu
     * @param iPosition position in the menu bar
     */
    @Override
    public void addCustomMenu(JMenu clNewMenu, int iPosition) {

	// alter menu content
	if (iPosition < this.getComponentCount()) {
	    // The +1 skips the logo label at index 0, so position 0 inserts right after the logo; a
	    // position at or beyond the component count appends at the end instead.
	    add(clNewMenu, iPosition+1);
	}
	else {
	    add(clNewMenu);
	}
    }
    @Override
    public void addCustomButton(JButton b_newButton, int iPosition) {

	// alter menu content
	if (iPosition < this.getComponentCount()) {
	    // Same indexing as addCustomMenu: position 2 on a bar holding logo, Window, Help and
	    // account becomes index 3, just before the account menu.
	    add(b_newButton, iPosition+1);
	}
	else {
	    add(b_newButton);
	}
    }
    /********************************************************/
    /********************************************************/
    /**								*/
    /** MENU BAR								* */
    /**							     	*/
    /********************************************************/
    /********************************************************/
    /**
     * Standard main sub menu construction
     */
    private void setStandardMenu() {

	
	// The logo is always the first child, which is what the +1 offset in addCustomMenu and
	// addCustomButton relies on.
	add(new JLabel(IconsList.CubeNew.getIcon(STGuiConst.resizeIntMax(250), STGuiConst.resizeIntMax(48))));	
	// ////////////////// menu "Windows" ////////////////////
	m_clWindowsMenu = new JMenu("Window");
	m_clWindowsMenu.setCursor(new Cursor(Cursor.HAND_CURSOR));
	m_clWindowsMenu.setPreferredSize(STGuiConst.DIMENSION_MENUBAR);

	add(m_clWindowsMenu);

	// ///////////////////// "Output" /////////////////
	m_clOutputsWindowMenuItem = new OutputTabMenuItem(Menu_OutputCte);
	m_clWindowsMenu.add(m_clOutputsWindowMenuItem);
	m_clWindowsMenu.addSeparator();
	//////////////////////// Profile Size /////////////////////////////////
	JRadioButtonMenuItem smallSize = new JRadioButtonMenuItem("Smaller (low-res. display)");
	JRadioButtonMenuItem mediumSize = new JRadioButtonMenuItem("Medium");
	JRadioButtonMenuItem bigSize = new JRadioButtonMenuItem("Larger (high-res. display)");

	smallSize.setName("SMALL");
	mediumSize.setName("MEDIUM");
	bigSize.setName("BIG");

	ButtonGroup groupDisplaySize = new ButtonGroup();
	groupDisplaySize.add(smallSize);
	groupDisplaySize.add(mediumSize);
	groupDisplaySize.add(bigSize);

	JMenu displaySizeSubmenu = new JMenu ("Display size");
	displaySizeSubmenu.setToolTipText("Change the size of text and other items");
	displaySizeSubmenu.setFont(STFonts.getFONT_SUBMENU());
	displaySizeSubmenu.add(smallSize);
	displaySizeSubmenu.add(mediumSize);
	displaySizeSubmenu.add(bigSize);
	m_clWindowsMenu.add(displaySizeSubmenu);

	// Select the current size in prefs	
	String displaySize = Preferences.userRoot().node("stm_microxplorer").get("MX_DISPLAY_SIZE", "MEDIUM");

	// A stored value other than the three names leaves no size selected; the default read above
	// picks Medium when nothing is stored.
	switch (displaySize) {
	case "SMALL":
	    smallSize.setSelected(true);
	    break;
	case "MEDIUM":
	    mediumSize.setSelected(true);
	    break;
	case "BIG":
	    bigSize.setSelected(true);
	    break;

	default:
	    break;
	}

	// Listeners are attached only after the stored choice is selected, so restoring it does not
	// write the preference again or raise the restart dialog.
	smallSize.addItemListener(displaySizeStateChanged);
	mediumSize.addItemListener(displaySizeStateChanged);
	bigSize.addItemListener(displaySizeStateChanged);

	//////////////////////// Theme /////////////////////////////////
	JRadioButtonMenuItem normalTheme = new JRadioButtonMenuItem("Default Theme");
	JRadioButtonMenuItem darkTheme = new JRadioButtonMenuItem("Dark Theme");

	normalTheme.setName("NORMAL");
	darkTheme.setName("DARK");

	ButtonGroup groupDisp = new ButtonGroup();
	groupDisp.add(normalTheme);
	groupDisp.add(darkTheme);	

	JMenu themeSubmenu = new JMenu ("Theme(Beta)");
	themeSubmenu.setFont(STFonts.getFONT_SUBMENU());
	themeSubmenu.add(normalTheme);
	themeSubmenu.add(darkTheme);
	m_clWindowsMenu.add(themeSubmenu);

	// Select the current theme in prefs	
	String displayMode = Preferences.userRoot().node("stm_microxplorer").get("MX_DISPLAY_MODE", "NORMAL");

	// Same rule as the size group: an unknown stored mode leaves both themes unselected.
	switch (displayMode) {
	case "NORMAL":
	    normalTheme.setSelected(true);
	    break;
	case "DARK":
	    darkTheme.setSelected(true);
	    break;

	default:
	    break;
	}

	normalTheme.addItemListener(displayStateChanged);
	darkTheme.addItemListener(displayStateChanged);

	// ////////////////// menu "Help" ////////////////////
	m_clHelpMenu = new JMenu(Menu_HelpCte);
	m_clHelpMenu.setCursor(new Cursor(Cursor.HAND_CURSOR));
	m_clHelpMenu.setPreferredSize(STGuiConst.DIMENSION_MENUBAR);
	add(m_clHelpMenu);

	// //////////////////////// Help //////////////////////////////
	m_clHelpMenuItem = new JMenuItem(Menu_HelpCte);
	// F1 opens help without needing the Alt mask used by the other items.
	m_clHelpMenuItem.setAccelerator(KeyStroke.getKeyStroke("F1"));

	m_clHelpMenuItem.setToolTipText(ToolTips_HelpCte);
	m_clHelpMenuItem.addActionListener(helpListener);
	m_clHelpMenu.add(m_clHelpMenuItem);

	// ////////////////////// About //////////////////////////////
	m_clAboutMenuItem = new JMenuItem(Menu_AboutCte);
	m_clAboutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK));
	m_clAboutMenuItem.setToolTipText(ToolTips_AboutCte);
	m_clAboutMenuItem.addActionListener(aboutListener);
	m_clHelpMenu.add(m_clAboutMenuItem);

	// ////////////////////// Docs and ressources //////////////////////////////
	m_DocsAndResourcesItem = new JMenuItem(Menu_DocsAndResourcesCte);
	// An empty action command, not the label: only the IDE names a target
	m_DocsAndResourcesItem.setActionCommand("");
	m_DocsAndResourcesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK));
	m_DocsAndResourcesItem.setToolTipText(ToolTips_DocsAndRessourcesCte);
	// Starts disabled; propertyChange enables it only once a loaded project's MCU has documents.
	m_DocsAndResourcesItem.setEnabled(false);
	m_DocsAndResourcesItem.addActionListener(docsAndRessourcesListener);
	m_clHelpMenu.add(m_DocsAndResourcesItem);

	// //////////////////////// Refresh Data //////////////////////////////
	m_clRefreshDataMenuItem = new JMenuItem(Menu_RefreshDataCte);
	m_clRefreshDataMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK));
	m_clRefreshDataMenuItem.setToolTipText(ToolTips_RefreshDataCte);
	m_clRefreshDataMenuItem.addActionListener(refreshDataListener);
	m_clHelpMenu.add(m_clRefreshDataMenuItem);
	// In alpha or beta builds the manual refresh stays disabled for the life of this menu.
	if ( AppliInfo.isAlphaOrBetaReleaseVersion()) {
	    m_clRefreshDataMenuItem.setEnabled(false);
	}

	// ////////////////////// Install patch //////////////////////////////
	JMenuItem installPatchMenuItem = new JMenuItem(Menu_InstallPatchCte);
	installPatchMenuItem.setToolTipText(ToolTips_InstallPatchCte);
	installPatchMenuItem.addActionListener(installPatchListener);
	m_clHelpMenu.add(installPatchMenuItem);


	// //////////////// menu "myST" ////////////////////
	m_clAuthMenu = new JMenu("myST");

	avatarIcon = new ImageIcon(IconsList.Avatar.getImage(STGuiConst.resizeInt(26)));
	m_clAuthMenu.setIcon(avatarIcon);

	m_clAuthMenu.setCursor(new Cursor(Cursor.HAND_CURSOR));
	m_clAuthMenu.setPreferredSize(STGuiConst.DIMENSION_MENUBAR);
	add(m_clAuthMenu);

	//////////////////////// Login //////////////////////////////	 
	m_clAuthMenuItem = new JMenuItem(Menu_Login);
	m_clAuthMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_DOWN_MASK));

	m_clAuthMenu.add(m_clAuthMenuItem);
	m_clAuthMenuItem.addActionListener(loginListener); 

	// Added last, after m_clOutputsWindowMenuItem exists, because the listener refreshes that item
	// whenever the Window menu opens.
	m_clWindowsMenu.addMenuListener(clWindowsListener);
    } 

    /**
     * Recursively deletes a directory and its content.
     *
     * @param path directory to delete
     */
    private void deleteDirectory(File path) {
	// A null path is ignored; a path that does not exist is also left alone by the check below.
	if (path == null) {
	    return;
	}

	if (path.exists()) {
	    // Depth first: contents are removed before their directory because File.delete only
	    // removes empty directories; failed deletions are not reported.
	    for (File f : path.listFiles()) {
		if (f.isDirectory()) {
		    deleteDirectory(f);
		    f.delete();
		} else {
		    f.delete();
		}
	    }
	    path.delete();
	}
    }

    /**
     * Extracts a patch zip file into the user patch directory.
     *
     * @param zipfile path of the patch zip file
     * @return an error message, or null on success
     */
    public String installPatch(String zipfile) {
	// Stays true when the stream yields no entry at all, which is how a non-zip or empty file is
	// reported after the loop.
	boolean notaZip = true;
	byte[] bBuffer = new byte[2048];
	// Every extracted path is built from this root plus the entry name, so entry names are taken
	// as relative to it.
	String root = System.getProperty("user.home") + "/.stm32cubemx/patch/";
	String mxVersion = MxSystem.getMxSystem().getMxCubeVersion();
	File patchPath = null;

	try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)))) {
	    ZipEntry zipEntry = zipInputStream.getNextEntry();
	    while (zipEntry != null) {
		notaZip = false;
		// Each entry, not only the first, must start with the running version; the first one that
		// does not aborts, leaving entries already written in place.
		if (!zipEntry.getName().startsWith(mxVersion)) {
		    return "Patch doesn't apply to this version of STM32CubeMX";
		}
		if (patchPath == null) {
		    // Keeps only the version and the next path segment: an entry "V/pkg-2/lib/a.txt" with
		    // version "V" gives root + "V/pkg-2/", so patchPath names the patch directory for the
		    // whole zip.
		    patchPath = new File(root + zipEntry.getName().replaceFirst("(" + mxVersion + "/[^/]*/).*", "$1"));

		    // Remove previous similar patch
		    File parent = patchPath.getParentFile();
		    if (parent.isDirectory()) {
			String filter = patchPath.getName();
			// Strips the trailing "-suffix", so "pkg-2" gives the filter "pkg"; a name without '-'
			// makes substring throw, and the outer catch returns that message.
			filter = filter.substring(0, filter.lastIndexOf("-"));
			// Every sibling named the filter, '-' and a number is deleted. The deletion happens
			// while the first entry is handled, so an error on a later entry still leaves the
			// older patch removed.
			for (File patch : parent.listFiles()) {
			    // With filter "pkg", siblings "pkg-1" and "pkg-2" match and are deleted, while
			    // "pkg-old" or "pkgx-1" do not; quoting keeps regex characters in the filter
			    // literal.
			    if (patch.getName().matches(Pattern.quote(filter) + "-\\d+")) {
				deleteDirectory(patch);
			    }
			}
		    }
		}

		// The containment test below appends File.separator, so a sibling directory whose name
		// merely begins with the root's last segment cannot pass as inside it.
		File outFile = new File(root + zipEntry.getName());

		// Reject entries that would be extracted outside the patch directory
		if (!outFile.getCanonicalPath().startsWith(new File(root).getCanonicalPath() + File.separator)) {
		    return "can't write output file " + outFile.getAbsolutePath();
		}

		// Entries ending in '/' are directory entries and only create the directory.
		if (!outFile.exists() && zipEntry.getName().endsWith("/")) {
		    outFile.mkdirs();
		}

		// Parent directories are created because zip files may list a file before, or without, its
		// directory entry.
		File outParent = outFile.getParentFile();
		if (!outParent.exists()) {
		    outParent.mkdirs();
		}

		boolean bWriteOk = true;
		if (!outFile.isDirectory()) {
		    // An existing read-only file is made writable before it is overwritten; if that fails
		    // the install stops with an error.
		    if (outFile.exists() && !outFile.canWrite()) {
			    bWriteOk = outFile.setWritable(true);
		    }

		    if (bWriteOk) {
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile), bBuffer.length)) {
			    int size;
			    // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
			    // archive, so this copies exactly one entry; the 2048-byte buffer is reused for
			    // every entry.
			    while ((size = zipInputStream.read(bBuffer, 0, bBuffer.length)) != -1) {
				out.write(bBuffer, 0, size);
			    }
			} catch (Exception e) {
			    return e.getMessage();
			}
		    } else {
			return "can't write output file " + outFile.getAbsolutePath();
		    }
		}
		// Advances past the entry just written; for directory entries nothing was read from the
		// stream.
		zipEntry = zipInputStream.getNextEntry();
	    }
	} catch (Exception e1) {
	    // Covers a missing or unreadable input file, a corrupt archive and canonical path
	    // failures, returning the exception message as the error.
	    return e1.getMessage();
	}

	if (notaZip) {
	    return "Input file isn't a STM32CubeMX patch file";
	} else {
		// Listeners receive the patch directory of the first entry as the new value, with null as
		// the old value.
		MxSystem.MxFirePropertyChange("EventGuiPatchInstalled", null, patchPath);

	    return null;
	}
    }

    /********************************************************/
    /********************************************************/
    /**								*/
    /** MENU ACTIONS - Listeners				* */
    /**							     	*/
    /********************************************************/
    /********************************************************/

    private ActionListener helpListener = new ActionListener() {
	@Override
	public void actionPerformed(ActionEvent clActionEvent) {
	    m_clMainFrame.getMainPanel().callHelp("");
	}
    };

    private ActionListener aboutListener = new ActionListener() {
	@Override
	public void actionPerformed(ActionEvent clActionEvent) {
	    new About(m_clMainFrame);
	}
    };
    
    private ActionListener refreshDataListener = new ActionListener() {
	@Override
	public void actionPerformed(ActionEvent clActionEvent) {
	    log.info("Manual Refresh Data");
	    RefreshDataAndDocsAction refreshDataAction = new RefreshDataAndDocsAction("Data Refresh");
	    // The refresh is run synchronously by invoking the action directly with a synthetic event
	    // whose source is the main panel and whose command is "REFRESH".
	    ActionEvent event = new ActionEvent(m_clMainFrame.getMainPanel(),1,"REFRESH");
	    refreshDataAction.actionPerformed(event);
	}
    };

    
    private ActionListener loginListener = new ActionListener() {
	@Override
	public void actionPerformed(ActionEvent e) {
	    // If no plugin is registered under that name the click does nothing.
	    PluginView authPlugin = PluginManage.getPlugin("UserAuth");
	    if (authPlugin!=null) {
		authPlugin.getSpecificTask(10, true);
	    }	
	}

    };

    private  ActionListener logoutListener = new ActionListener() {
	@Override
	public void actionPerformed(ActionEvent e) {
	    // The flag is cleared at once, but the menu only switches back to the login item when the
	    // logout event reaches propertyChange.
	    loggedIn = false;
	    PluginView authPlugin = PluginManage.getPlugin("UserAuth");
	    if (authPlugin!=null) {
		authPlugin.getSpecificTask(3, false);		
	    }
	}
    };

    public void updateAuthMenu(String userName){
	// The old item is discarded and a new one built, so exactly one login or logout item with one
	// listener is ever present; userName is read only on the logged-in path, so null is accepted
	// when logging out.
	m_clAuthMenu.removeAll();
	if (!loggedIn) {
	    m_clAuthMenu.setLabel("myST");
	    m_clAuthMenuItem = new JMenuItem(Menu_Login);
	    m_clAuthMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_DOWN_MASK));

	    m_clAuthMenu.add(m_clAuthMenuItem);
	    m_clAuthMenuItem.addActionListener(loginListener);
	} 
	else {
	    m_clAuthMenu.setLabel("Hello "+userName);
	    m_clAuthMenuItem = new JMenuItem(Menu_Logout);
	    m_clAuthMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_DOWN_MASK));

	    m_clAuthMenu.add(m_clAuthMenuItem);
	    m_clAuthMenuItem.addActionListener(logoutListener);  	  
	}


	this.revalidate();
	this.repaint();
    }

    private ItemListener displaySizeStateChanged = new ItemListener() {

	@Override
	public void itemStateChanged(ItemEvent e) {
	    // Selecting a radio item in a group fires DESELECTED on the old item and SELECTED on the
	    // new one; handling only SELECTED gives one preference write and one dialog per change.
	    if(e.getStateChange() == ItemEvent.SELECTED) {
		String displaySize = ((JRadioButtonMenuItem) e.getSource()).getName();
		switch (displaySize) {
		case "SMALL":
		    log.debug("SMALL");
		    Preferences.userRoot().node("stm_microxplorer").put("MX_DISPLAY_SIZE", "SMALL");
		    break;
		case "MEDIUM":
		    log.debug("MEDIUM");
		    Preferences.userRoot().node("stm_microxplorer").put("MX_DISPLAY_SIZE", "MEDIUM");
		    break;
		case "BIG":
		    log.debug("BIG");
		    Preferences.userRoot().node("stm_microxplorer").put("MX_DISPLAY_SIZE", "BIG");
		    break;

		default:
		    break;
		}		
		// Only the preference is stored here; nothing in this class resizes the running interface,
		// hence the restart notice.
		JOptionPane.showMessageDialog(null, "You must restart CubeMX to apply these changes.");
	    }	    
	}
    };

    private ItemListener displayStateChanged = new ItemListener() {

	@Override
	public void itemStateChanged(ItemEvent e) {
	    if(e.getStateChange() == ItemEvent.SELECTED) {
		String displayMode = ((JRadioButtonMenuItem) e.getSource()).getName();
		switch (displayMode) {
		case "NORMAL":
		    log.debug("NORMAL");
		    Preferences.userRoot().node("stm_microxplorer").put("MX_DISPLAY_MODE", "NORMAL");
		    break;
		case "DARK":
		    log.debug("DARK");
		    Preferences.userRoot().node("stm_microxplorer").put("MX_DISPLAY_MODE", "DARK");
		    break;

		default:
		    break;
		}		
		JOptionPane.showMessageDialog(null, "You must restart CubeMX to apply these changes.");
	    }		    
	}
    };

    /**
     * Opens the documentation frame for the current MCU and board, or for a target named in the
     * action command when running in IDE mode.
     */
    private final ActionListener docsAndRessourcesListener = new ActionListener() {

	@SuppressWarnings("synthetic-access")
	@Override
	public void actionPerformed(ActionEvent clActionEvent) {

	    MainPanel mainPanel = m_clMainFrame.getMainPanel();
	    // The loaded MCU and board are the defaults, used whenever the action command is empty or
	    // IDE mode is off.
	    String mcuName = DbUtils.convertRefNameToRPN(MxSystem.getMxMcu().getName());
	    String boardName = MxSystem.getMxBoard().getBoardName();


	    if(clActionEvent != null) {
		String actionCmd = clActionEvent.getActionCommand();
		// In IDE mode a command "MCU - BOARD" targets that MCU and board, while "MCU" alone
		// targets the MCU with board "custom".
		if (MainPanel.isIdeMode() && ((actionCmd != null) && !actionCmd.isEmpty())) {
		    String[] targets = actionCmd.split(HostIde_TargetSeparatorStr);
		    // A command with three or more parts returns without opening anything.
		    if ((targets.length < 1) || (targets.length > 2)) {
			return;
		    }
		    mcuName = DbUtils.convertRefNameToRPN(targets[0]);
		    if (targets.length == 2) {
			boardName = targets[1];
		    } else {
			boardName = "custom";
		    }
		}
	    }

	    DocFrame docFrame;

	    try {
		// The custom board is passed on as an empty board name; both branches otherwise bring the
		// frame forward, pack it and show it the same way.
		if (boardName.equals("custom")) {
		    docFrame = DocFrames.getDocFrame(GuiUtils.getParentFrame(mainPanel), mainPanel, mcuName, "");

		    DocFrame.setDocFrameToFront(docFrame);
		    docFrame.pack();
		    docFrame.setVisible(true);
		} else {

		    docFrame = DocFrames.getDocFrame(GuiUtils.getParentFrame(mainPanel), mainPanel, mcuName, boardName);
		    DocFrame.setDocFrameToFront(docFrame);
		    docFrame.pack();
		    docFrame.setVisible(true);
		}

		// The analytics plugin is told only after the frame was shown, because an exception above
		// skips this.
		PluginView analytics = PluginManage.getPlugin("AnalyticsPlugin");            
		if(analytics != null) {
		    analytics.getSpecificTask(0,"openDocsAndResources");
		}
	    }
	    catch(Exception ex) {

		// Failures are only logged; the user gets no dialog.
		log.fatal("Exception caught", ex);

	    }

	}
    };

    private final ActionListener installPatchListener = new ActionListener() {

	@Override
	public void actionPerformed(ActionEvent e) {
	    // Limited to a single .zip file; the all-files filter is turned off.
	    JFileChooser fc = new JFileChooser();
	    fc.setFileView(new STFileView());
	    FileFilter filter = new FileNameExtensionFilter("Zip file", "zip");
	    fc.setFileFilter(filter);
	    fc.setAcceptAllFileFilterUsed(false);
	    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    fc.setMultiSelectionEnabled(false);

	    if (fc.showOpenDialog(m_clMainFrame.getMainPanel()) == JFileChooser.APPROVE_OPTION) {
		// installPatch returns null on success and an error message otherwise, which selects the
		// dialog shown below.
		String ret = installPatch(fc.getSelectedFile().getAbsolutePath());

		if (ret != null) {
		    JOptionPane.showMessageDialog(m_clMainFrame.getMainPanel(), ret, "Error", JOptionPane.ERROR_MESSAGE);
		} else {
		    JOptionPane.showMessageDialog(m_clMainFrame.getMainPanel(), 
			    String.format("Patch %s installed", fc.getSelectedFile().getName()),
			    UIManager.getString("OptionPane.messageDialogTitle"),
			    JOptionPane.INFORMATION_MESSAGE);
		}
	    }
	}
    };

    private final MenuListener clWindowsListener = new MenuListener() {
	@Override
	public void menuSelected(MenuEvent e) {
	    // The check mark and tooltip are re-read from the main panel every time the Window menu
	    // opens, rather than tracked by this item.
	    m_clOutputsWindowMenuItem.updateCheckState();	    
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}
    };

    /********************************************************/
    /********************************************************/
    /**								*/
    /** MENU WINDOWS PRIVATE CLASS INNER			* */
    /**							     	*/
    /********************************************************/
    /********************************************************/
    /**
     * Classe OutputTabMenuItem.
     */
    class OutputTabMenuItem extends JCheckBoxMenuItem {
	/**
	 * Check box item whose state mirrors whether the main panel's output tab is visible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructeur de la classe.
	 *
	 * @param menuTitle title of the menu item
	 */
	private OutputTabMenuItem(String menuTitle) {
	    super(menuTitle);

	    // clOutputTabListener is a field initializer, which Java runs right after super() returns,
	    // so it is already set here.
	    addActionListener(clOutputTabListener);
	}

	/**
	 * update the state of this menu
	 */
	private void updateCheckState() {
	    // Nothing is updated while the main panel does not exist yet.
	    MainPanel clMainPanel = m_clMainFrame.getMainPanel();
	    if (clMainPanel != null) {
		if (clMainPanel.isOutputTabVisible()) {
		    setToolTipText("Hide the output window");
		} else {
		    setToolTipText("Show the output window");
		}
		setState(clMainPanel.isOutputTabVisible());
	    }
	}

	// toggles the output window visibility
	private final ActionListener clOutputTabListener = new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		MainPanel clMainPanel = m_clMainFrame.getMainPanel();
		// Toggles the panel from its actual visibility rather than from this item's own check
		// state.
		if (clMainPanel.isOutputTabVisible()) {
		    clMainPanel.setOutputTabVisible(false);
		} else {
		    clMainPanel.setOutputTabVisible(true);
		}
	    }
	};
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	// Events from any other source are ignored.
	if (evt.getSource() instanceof MxSystem) {

	    if (evt.getPropertyName().equals("EventMxSystemImportProject")||
		    evt.getPropertyName().equals("EventMxSystemChangeProject")||
		    evt.getPropertyName().equals("EventGuiEndLoadConfig")){	       

		// The selector's MCU is preferred; when it has none, the MCU is looked up by the loaded
		// MCU's name, and if both fail the documentation item is disabled.
		McuSelectorResult mcuSelection = m_clMainFrame.getMainPanel().getMcuSelectorResult();
		McuInfo mcu = mcuSelection.getInfoForSelectedMcu();
		if (mcu==null)
		    mcu = DbMcus.getMcuInfoFromRefName(MxSystem.getMxMcu().getName());

		if (mcu==null) {
		    m_DocsAndResourcesItem.setEnabled(false);
		} 
		else {
		    // An empty docs list triggers a fetch of missing fields before deciding, so the item
		    // is enabled only if documents exist after that fetch.
		    if (mcu.getDocsList().isEmpty())
			DbMcus.getDbManager().getMissingFields(mcu);
		    m_DocsAndResourcesItem.setEnabled(!mcu.getDocsList().isEmpty());
		}

	    }  
	    else  if (evt.getPropertyName().equals("EventMxSystemCloseProject") ||
		    evt.getPropertyName().equals("EventMxSystemLoadProjectFail")) {
		// With no project loaded there is no MCU to show documents for.
		m_DocsAndResourcesItem.setEnabled(false);
	    }
	    else if (evt.getPropertyName().equals("EventMxSystemAuthLogin")){
		// The flag is set before updateAuthMenu because that method reads it; the new value
		// carries the user name shown in the menu label.
		loggedIn = true;
		updateAuthMenu(evt.getNewValue().toString());
		if (evt.getOldValue() != null) {
		    // A non-null old value is shown as a message after the current event finishes, through
		    // invokeLater on the Swing event thread.
		    SwingUtilities.invokeLater(()-> {
			GuiUtils.showOptionDialog(MicroXplorer.getMainFrame(), new JLabel(evt.getOldValue().toString(),SwingConstants.CENTER),
				"User Authentication Manager", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,MicroXplorer.getMainFrame().getIconImage());
		    });
		}	      
	    }      
	    else if (evt.getPropertyName().equals("EventMxSystemAuthLogout")){
		// Resets the account menu to the login item; no name is needed on this path.
		loggedIn = false;
		updateAuthMenu(null);		
	    }
	}	
    }

}
