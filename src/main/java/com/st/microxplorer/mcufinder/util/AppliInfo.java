/*
 * Gives the program's fixed version string and its 48-pixel icon from IconsList.
 */
package com.st.microxplorer.mcufinder.util;

import com.st.microxplorer.customgui.IconsList;

import java.awt.Image;

/**
 * The program's version and icon.
 */
public class AppliInfo {

    private static final String VERSION = "1.0.0";

    public static String getVersion() {
	return VERSION;
    }

    public static boolean isAlphaOrBetaReleaseVersion() {
	// Matches "alpha" or "beta" anywhere in the version, ignoring case; "1.0.0" gives false.
	return VERSION.toLowerCase().matches(".*(alpha|beta).*");
    }

    public static Image getApplicationIcon() {
	return IconsList.CubeNew.getImage(48);
    }
}
