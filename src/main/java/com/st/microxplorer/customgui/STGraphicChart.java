/*
 * Fixed RGB colours of the GUI, each reached through getColor.
 */
package com.st.microxplorer.customgui;

import java.awt.Color;

/**
 * Colours of the GUI.
 */
public enum STGraphicChart {
    WhiteBG(new Color(255, 255, 255)), LightBlue(new Color(60, 180, 230));

    private Color mColor;

    STGraphicChart(Color color) {
	mColor = color;
    }

    public Color getColor() {
	return mColor;
    }
}
