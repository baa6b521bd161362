package com.st.microxplorer.mcu;

/**
 * A context of the project, such as a core or a security domain.
 */
public class Context {

    private String mName;

    public Context(String name) {
	mName = name;
    }

    public String getName() {
	return mName;
    }
}
