package com.st.microxplorer.mcu;

/**
 * The board of the project; "custom" for an MCU project.
 */
public class Board {

    private String mBoardName;

    public Board(String boardName) {
	mBoardName = boardName;
    }

    public String getBoardName() {
	return mBoardName;
    }
}
