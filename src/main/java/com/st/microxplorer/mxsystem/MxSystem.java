package com.st.microxplorer.mxsystem;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The program's system: the one instance is the source of every event it fires.
 */
public class MxSystem {

    private static final MxSystem mxSystem = new MxSystem();

    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);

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
}
