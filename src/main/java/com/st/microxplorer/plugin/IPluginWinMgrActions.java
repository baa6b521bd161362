package com.st.microxplorer.plugin;

/**
 * Window manager actions that a plugin hands to the menu bar.
 */
public interface IPluginWinMgrActions {
}
