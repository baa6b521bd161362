/*
 * Each constant maps to a PNG under /icons named after it. Every request reads the file again and
 * scales it, with no caching, and About uses CubeNew as its logo.
 */
package com.st.microxplorer.customgui;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * The program's icons: each constant is the PNG resource icons/&lt;name&gt;.png, scaled on request.
 */
public enum IconsList {
    CubeNew, Avatar, StartFromBoardWiki, Collapse, Expand, SelectedListItem;

    /**
     * Square size, e.g. 16 gives 16x16.
     */
    public Image getImage(int size) {
	return getImage(size, size);
    }

    public Image getImage(int width, int height) {
	try (InputStream in = IconsList.class.getResourceAsStream("/icons/" + name() + ".png")) {
	    return ImageIO.read(in).getScaledInstance(width, height, Image.SCALE_SMOOTH);
	} catch (IOException e) {
	    // Turns the checked read failure into an unchecked one, so callers need no try block.
	    throw new IllegalStateException("Cannot read the icon " + name(), e);
	}
    }

    public ImageIcon getIcon(int size) {
	return getIcon(size, size);
    }

    public ImageIcon getIcon(int width, int height) {
	return new ImageIcon(getImage(width, height));
    }
}
