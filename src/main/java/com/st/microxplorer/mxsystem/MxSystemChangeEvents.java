package com.st.microxplorer.mxsystem;

/**
 * Names of the events that MxSystem fires on the project and the user's authentication.
 */
public interface MxSystemChangeEvents {

    public static final String EVENT_MXSYSTEM_CHANGE_PROJECT = "EventMxSystemChangeProject";
    public static final String EVENT_MXSYSTEM_IMPORT_PROJECT = "EventMxSystemImportProject";
    public static final String EVENT_MXSYSTEM_CLOSE_PROJECT = "EventMxSystemCloseProject";
    public static final String EVENT_MXSYSTEM_LOAD_PROJECT_FAIL = "EventMxSystemLoadProjectFail";

    /** new value: the user name; old value: a message for the user, or null */
    public static final String EVENT_MXSYSTEM_AUTH_LOGIN = "EventMxSystemAuthLogin";
    public static final String EVENT_MXSYSTEM_AUTH_LOGOUT = "EventMxSystemAuthLogout";
}
