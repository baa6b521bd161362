package com.st.microxplorer.mxsystem;

import com.st.microxplorer.mcu.Board;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcufinder.db.DbMcus;
import com.st.microxplorer.mcufinder.util.AppliInfo;
import com.st.microxplorer.util.BspBoardWizard;
import com.st.microxplorer.util.GuiChangeEvents;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The program's system: the current project, and the events on it. The one instance is the source
 * of every event it fires.
 */
public class MxSystem {

    static final Logger log = LogManager.getLogger(MxSystem.class.getName());

    private static final MxSystem mxSystem = new MxSystem();

    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

    private Mcu mMcu = new Mcu();
    private Board mBoard = new Board("custom");

    private MxSystem() {
    }

    public static MxSystem getMxSystem() {
	return mxSystem;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
	mChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Fires the event to the listeners of the MxSystem instance.
     */
    public static void MxFirePropertyChange(String propertyName, Object oldValue, Object newValue) {
	mxSystem.mChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public String getMxCubeVersion() {
	return AppliInfo.getVersion();
    }

    /**
     * @return the MCU of the project; with no project, an MCU with an empty name and no IP
     */
    public static Mcu getMxMcu() {
	return mxSystem.mMcu;
    }

    /**
     * @return the board of the project, "custom" for an MCU project or no project
     */
    public static Board getMxBoard() {
	return mxSystem.mBoard;
    }

    /**
     * Opens the project of a board name or an MCU reference name, and fires EventMxSystemChangeProject
     * then EventGuiEndLoadConfig; an unknown name fires EventMxSystemLoadProjectFail. For a board, the
     * Board Project Options wizard runs first, and closes the project when it is cancelled.
     *
     * @return false for an unknown name
     */
    public boolean openProject(String name) {
	Mcu mcu = DbMcus.getBoardMcu(name);
	String boardName = (mcu == null) ? "custom" : name;
	if (mcu == null) {
	    mcu = DbMcus.getMcu(name);
	}
	if (mcu == null) {
	    log.error("No MCU or board named " + name);
	    MxFirePropertyChange(MxSystemChangeEvents.EVENT_MXSYSTEM_LOAD_PROJECT_FAIL, null, name);
	    return false;
	}
	mMcu = mcu;
	mBoard = new Board(boardName);
	if (!boardName.equals("custom")) {
	    BspBoardWizard wizard = new BspBoardWizard();
	    wizard.start();
	    if (wizard.isCancel()) {
		closeProject();
		return true;
	    }
	}
	log.info("Project opened for " + mcu.getName() + ", board " + mBoard.getBoardName());
	MxFirePropertyChange(MxSystemChangeEvents.EVENT_MXSYSTEM_CHANGE_PROJECT, null, name);
	MxFirePropertyChange(GuiChangeEvents.EVENT_GUI_END_LOADCONFIG, null, name);
	return true;
    }

    /**
     * Closes the project, and fires EventMxSystemCloseProject.
     */
    public void closeProject() {
	mMcu = new Mcu();
	mBoard = new Board("custom");
	log.info("Project closed");
	MxFirePropertyChange(MxSystemChangeEvents.EVENT_MXSYSTEM_CLOSE_PROJECT, null, null);
    }
}
