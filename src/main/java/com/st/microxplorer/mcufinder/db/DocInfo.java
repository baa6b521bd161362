package com.st.microxplorer.mcufinder.db;

/**
 * A document of an MCU or a board: its title and where it is.
 */
public record DocInfo(String title, String url) {

    @Override
    public String toString() {
	return title;
    }
}
