package com.st.microxplorer.plugin;

/**
 * A plugin of the program, found on the class path with java.util.ServiceLoader.
 */
public interface PluginView {

    String getName();

    /**
     * Runs one of the plugin's tasks.
     *
     * @param task number of the task
     * @param arg argument of the task
     * @return the task's result, or null
     */
    Object getSpecificTask(int task, Object arg);
}
