package com.st.microxplorer.mcufinder.db;

import java.util.ArrayList;
import java.util.List;

/**
 * What the MCU finder knows of an MCU: its reference name, and its documents once they are loaded
 * (DbMcus.getDbManager().getMissingFields).
 */
public class McuInfo {

    private String mRefName;
    private List<DocInfo> mDocsList = new ArrayList<DocInfo>();

    public McuInfo(String refName) {
	mRefName = refName;
    }

    public String getRefName() {
	return mRefName;
    }

    public List<DocInfo> getDocsList() {
	return mDocsList;
    }
}
