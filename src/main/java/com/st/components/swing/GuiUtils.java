package com.st.components.swing;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Swing helpers.
 */
public class GuiUtils {

    /**
     * @return the frame holding the component, or null
     */
    public static Frame getParentFrame(Component component) {
	if (component instanceof Frame) {
	    return (Frame) component;
	}
	return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, component);
    }

    /**
     * Shows a modal option dialog whose window has the icon.
     *
     * @return the option chosen, JOptionPane.CLOSED_OPTION when the dialog is closed
     */
    public static int showOptionDialog(Component parent, Object message, String title, int optionType,
	    int messageType, Image icon) {
	JOptionPane pane = new JOptionPane(message, messageType, optionType);
	JDialog dialog = pane.createDialog(parent, title);
	if (icon != null) {
	    dialog.setIconImage(icon);
	}
	dialog.setResizable(true);
	dialog.setVisible(true);
	dialog.dispose();
	Object value = pane.getValue();
	return (value instanceof Integer) ? (Integer) value : JOptionPane.CLOSED_OPTION;
    }
}
