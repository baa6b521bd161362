package com.st.microxplorer.maingui;

import com.st.microxplorer.mcufinder.db.McuInfo;

/**
 * The MCU chosen for the project, or null.
 */
public class McuSelectorResult {

    private McuInfo mInfoForSelectedMcu;

    public McuInfo getInfoForSelectedMcu() {
	return mInfoForSelectedMcu;
    }

    public void setInfoForSelectedMcu(McuInfo mcu) {
	mInfoForSelectedMcu = mcu;
    }
}
