package com.st.microxplorer.mcu;

/**
 * Definition of an IP parameter, with its default value.
 */
public class RefParameter {

    private String mName;
    private String mDefaultValue;

    public RefParameter(String name, String defaultValue) {
	mName = name;
	mDefaultValue = defaultValue;
    }

    public String getName() {
	return mName;
    }

    public String getDefaultValue() {
	return mDefaultValue;
    }
}
