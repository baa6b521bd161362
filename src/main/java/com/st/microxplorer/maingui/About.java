/*
 * Builds, sizes and shows a modal dialog whose owner is the frame holding the main panel.
 */
package com.st.microxplorer.maingui;

import com.st.components.swing.GuiUtils;
import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.mcufinder.util.AppliInfo;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The About dialog: the logo and the program's version.
 */
public class About extends JDialog {

    private static final long serialVersionUID = 1L;

    public About(IMainframe clMainFrame) {
	// The owner is found by walking up from the main panel; true makes the dialog modal.
	super(GuiUtils.getParentFrame(clMainFrame.getMainPanel()), "About", true);
	JPanel panel = new JPanel(new BorderLayout(10, 10));
	panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
	panel.add(new JLabel(IconsList.CubeNew.getIcon(250, 48)), BorderLayout.NORTH);
	panel.add(new JLabel("Version " + AppliInfo.getVersion(), SwingConstants.CENTER), BorderLayout.CENTER);
	JButton okButton = new JButton("OK");
	// OK only disposes the dialog, which ends the modal wait.
	okButton.addActionListener(e -> dispose());
	panel.add(okButton, BorderLayout.SOUTH);
	setContentPane(panel);
	// pack before centring, so the location is computed from the final size.
	pack();
	setLocationRelativeTo(getOwner());
	// For a modal dialog this call blocks until it is closed, so the constructor returns only
	// after the user dismisses it.
	setVisible(true);
    }
}
