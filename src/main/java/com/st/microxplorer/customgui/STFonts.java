package com.st.microxplorer.customgui;

import java.awt.Font;

/**
 * Fonts of the GUI, scaled by the display size.
 */
public class STFonts {

    public static Font getFONT_SUBMENU() {
	return new Font(Font.DIALOG, Font.PLAIN, STGuiConst.resizeInt(12));
    }
}
