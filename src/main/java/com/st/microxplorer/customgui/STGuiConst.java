package com.st.microxplorer.customgui;

import java.awt.Dimension;

/**
 * Sizes of the GUI, scaled by the display size chosen in Window > Display size.
 */
public class STGuiConst {

    private static float sFactor = 1f;

    /** size of a menu of the menu bar */
    public static Dimension DIMENSION_MENUBAR = new Dimension(resizeInt(120), resizeInt(48));

    /**
     * @param displaySize SMALL, MEDIUM or BIG
     */
    public static void setDisplaySize(String displaySize) {
	switch (displaySize) {
	case "SMALL":
	    sFactor = 0.8f;
	    break;
	case "BIG":
	    sFactor = 1.25f;
	    break;
	default:
	    sFactor = 1f;
	    break;
	}
	DIMENSION_MENUBAR = new Dimension(resizeInt(120), resizeInt(48));
    }

    public static int resizeInt(int value) {
	return Math.round(value * sFactor);
    }

    /**
     * @return the value scaled, but never larger than it is
     */
    public static int resizeIntMax(int value) {
	return Math.min(value, resizeInt(value));
    }
}
