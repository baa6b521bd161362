package com.st.microxplorer.maingui;

/**
 * The main frame, as its menu bar sees it.
 */
public interface IMainframe {

    MainPanel getMainPanel();
}
