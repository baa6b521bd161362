package com.st.microxplorer.mcufinder.db;

/**
 * Helpers on MCU names.
 */
public class DbUtils {

    /**
     * @return the part number of a reference name, without its package and temperature letters
     *         ("XM7F746ZGTx" gives "XM7F746ZG"); a part number is returned as it is
     */
    public static String convertRefNameToRPN(String refName) {
	return refName.replaceFirst("[A-Z]x$", "");
    }
}
