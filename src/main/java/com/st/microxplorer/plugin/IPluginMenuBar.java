package com.st.microxplorer.plugin;

import javax.swing.JButton;
import javax.swing.JMenu;

/**
 * The menu bar as the plugins see it.
 */
public interface IPluginMenuBar {

    enum standardMenu {
	WINDOWS_MENU, HELP_MENU, AUTH_MENU
    }

    /**
     * clear and rebuild the standard menus
     */
    void reset();

    JMenu getStandardMenu(standardMenu menu);

    void addCustomMenu(JMenu menu);

    /**
     * @param position position counted after the logo
     */
    void addCustomMenu(JMenu menu, int position);

    void addCustomButton(JButton button, int position);
}
