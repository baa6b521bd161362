package com.st.microxplorer.plugin;

import java.util.ServiceLoader;

/**
 * Finds the plugins on the class path.
 */
public class PluginManage {

    private static final ServiceLoader<PluginView> sPlugins = ServiceLoader.load(PluginView.class);

    /**
     * @return the plugin of that name, or null
     */
    public static synchronized PluginView getPlugin(String name) {
	for (PluginView plugin : sPlugins) {
	    if (plugin.getName().equals(name)) {
		return plugin;
	    }
	}
	return null;
    }
}
