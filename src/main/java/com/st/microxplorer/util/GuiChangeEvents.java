/*
 * Holds string constants used as identifiers for GUI change notifications; it declares no methods,
 * so code that sends or listens for these events matches on the string values.
 */
package com.st.microxplorer.util;

/**
 * the mux gui interface for changes
 * 
 * 
 */
public interface GuiChangeEvents {

	/**
	 * RCC events for reset, refresh, error checks, secure lock and unlock, output lock and
	 * frequency update. Most values start with EventGui, but a few use other prefixes, so
	 * listeners must match each full value.
	 */
	public static final String EVENT_GUI_RCC_RESET = "EventGuiResetRCC";
	public static final String EVENT_GUI_RCC_REFRESH = "EventGuiRefreshRCC";
	public static final String EVENT_GUI_RCC_ERROR = "EventGuiCheckErrorsInRCC";
	public static final String EVENT_GUI_RCC_SECURE_LOCK = "EventGuiCheckSecureLockedElementInRCC";
	public static final String EVENT_GUI_RCC_SECURE_UNLOCK = "EventGuiCheckSecureUnLockedElementInRCC";
	public static final String EVENT_GUI_RCC_LOCK_OUTPUT = "EventGuiLockRccOutputs";
	public static final String EVENT_GUI_RCC_UPDATE_FREQUENCIES = "EventGuiUpdateRccFrequencies";

	public static final String EVENT_GUI_REFRESH_IPS_STATE = "EventGuiRefreshIPState";

	/**
	 * The value leaves out the RCC part that the constant name carries; comparisons use the value
	 * exactly as written.
	 */
	public static final String EVENT_GUI_RCC_START_UNDOREDO = "EventGuiStartUndoRedo";

	public static final String EVENT_GUI_RCC_UPDATE_CSS = "EventGuiUpdateCSS";

	public static final String EVENT_GUI_TAB_STATUS_CHANGED = "EventGuiTabStatusChanged";

	public static final String EVENT_GUI_DMA_DELETE = "EventGuiDmaDelete";

	public static final String EVENT_GUI_END_LOADCONFIG = "EventGuiEndLoadConfig";
	
	public static final String EVENT_GUI_EDIT_CONSTANT = "EventGuiEditConstant";
	
	public static final String EVENT_GUI_CONFIGURATION_ERROR = "EventGuiConfigurationError";
	
	public static final String EVENT_GUI_BOOTPATH_ERROR = "EventGuiBootPathError";
	public static final String EVENT_GUI_BOOTPATH_CONFIG_ERROR = "EventGuiBootPathConfigError";
	
	public static final String EVENT_GUI_UPDATE_IPs_STATUS = "EventGuiUpdateIPsStatus" ;
	
	/**
	 * Two status updates tied to code generation; like every constant here they are matched by
	 * their exact value strings, not their names.
	 */
	public static final String EVENT_GUI_UPDATE_BD_STATUS_FOR_CODEGEN = "EventGuiUpdateBbStatusForCodegen" ;
	public static final String EVENT_GUI_UPDATE_CLOCK_STATUS_FOR_CODEGEN = "EventGuiUpdateClockStatusForCodegen" ;
	

	public static final String EVENT_GUI_PATCH_INSTALLED = "EventGuiPatchInstalled";
	
	public static final String EVENT_GUI_SHOW_OUTPUT_TAB = "EventGuiShowOutputTab";
	
	public static final String EVENT_GUI_IP_SELECTED = "EventGuiIPSelected";
	
	public static final String EVENT_GUI_UNDO_REDO = "EventGuiUndoRedo";
	
	public static final String EVENT_GUI_STATUS = "EventGuiStatus";
	
	public static final String EVENT_GUI_CLOSE_DOC_FRAME = "EventGuiCloseDocFrame";
	
	public static final String EVENT_GUI_LEAVE_PINOUTANDCONFIGURATTION = "EventGuiLeavePinoutAndConfiguration";
	
	public static final String EVENT_GUI_LISTPROJECTREFRESH = "EventGuiListProjectRefresh";
	
	/**
	 * Paired events, one to create and one to delete the ioc backup.
	 */
	public static final String EVENT_GUI_CREATE_IOC_BACKUP = "EventGuiCreateIocBackup";
	public static final String EVENT_GUI_DELETE_IOC_BACKUP = "EventGuiDeleteIocBackup";
	
	/**
	 * The modifier order final static has the same effect as static final, and interface fields
	 * are implicitly public, static and final anyway.
	 */
	public final static String EVENT_GUI_UPDATE_THIRD_PARTY = "EventGuiUpdateThirdParty";
	
	public final static String EVENT_GUI_NEW_UPDATE = "EventGuiNewUpdate";
	
	/** check the status of the lpbam dirty state */
	public static final String EVENT_GUI_LPBAM_DIRTY_STATUS ="EventLpbamDirtyState";
	
	/** change the status of the lpbam dirty state status */
	public static final String EVENT_GUI_LPBAM_CHANGE_DIRTY_STATUS ="EventLpbamChangeDirtyState";
	
	public static final String EVENT_GUI_FRAME_STATE_CHANGED = "EventGuiFrameStateChange"; 
	
	/** called when the size of a frame is changed */
	public static final String EVENT_GUI_FRAME_RESIZED = "EventGuiFrameResized"; 
	
	/** cube expansion selection has changed */
	public static final String EVENT_GUI_UPDATE_EXPANSION = "EventMcuUpdateCubeExpansion";
	
	public static final String EVENT_GUI_RESTORE_PINOUT = "EventGuiRestorePinout";
	
	/** called when the user do a save as on the ioc file (ioc are renamed) */
	public static final String EVENT_GUI_USER_SAVE_AS = "EventGuiUserSaveAs";

}
