package com.st.microxplorer.mcu;

import java.util.List;

/**
 * The contexts in which an IP may be used.
 */
public class ContextAllowed {

    private List<Context> mContexts;

    public ContextAllowed(List<Context> contexts) {
	mContexts = contexts;
    }

    public List<Context> getContextsContainingIP() {
	return mContexts;
    }
}
