/*
 * Shows an options dialog for the first BSP IP of the current MCU and turns the user's choices
 * into enabled BSP features. start() builds the GUI through creatPanelGUI, which makes one
 * collapsible task pane for each BSP class type that has features; each pane keeps its own
 * checkbox and button state. When the dialog is not cancelled, getBspFeaturesSelected asks every
 * pane to write its choices into the shared bspFeaturesSelected map, and start enables each listed
 * feature with the value "1" and reports analytics. The outer listener drives the global
 * select-all, collapse, expand and demo controls, and the mouse listener turns the wiki icon into
 * a link.
 */
package com.st.microxplorer.util;

import com.st.components.swing.GuiUtils;
import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.BspIp;
import com.st.microxplorer.mcu.IBoardFeatureService.BspClassType;
import com.st.microxplorer.mcufinder.util.AppliInfo;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

/**
 * This file implements the GUI of the Bsp board Wizard dialog
 *
 */
public class BspBoardWizard implements ActionListener, MouseListener {

	private static final Logger LOG = Logger.getLogger(BspBoardWizard.class.getName());

	/**
	 * Set by start() to the first BSP IP of the MCU; creatPanelGUI and createPanel read it, so
	 * they rely on start having run first.
	 */
	private BspIp bspIp;
	/**
	 * Stays false unless the dialog returns CANCEL_OPTION; it also stays false when there is no
	 * BSP IP and start does nothing.
	 */
	private boolean cancel = false;
	private HashMap<String, List<BspIp.Feature>> features = new HashMap<String, List<BspIp.Feature>>();
	private JPanel mainPanel = new JPanel();
	private JPanel featurePanel = new JPanel();
	private JXTaskPaneContainer bspTypeContainer = new JXTaskPaneContainer();
	/**
	 * Global toggle whose selected flag is inverted: not selected means the next click clears
	 * every box, so the label reads "Unselect All".
	 */
	private JButton selectAllButton = new JButton("Unselect All");
	private JButton collapseButton;
	private JButton expandButton;
	private JCheckBox demoCheckBox = new JCheckBox("Generate demonstration code");
	private int iconSize = STGuiConst.resizeIntMax(32);
	private JLabel StartFromBoardWiki = new JLabel(IconsList.StartFromBoardWiki.getIcon(iconSize));
	private final ImageIcon COLLAPSE_ICON = new ImageIcon(
			IconsList.Collapse.getImage(STGuiConst.resizeInt(16)));
	private final ImageIcon EXPAND_ICON = new ImageIcon(IconsList.Expand.getImage(STGuiConst.resizeInt(16)));
	/**
	 * Shared output map from type name to feature names, filled by each pane's
	 * setSelectedFeatures; a put replaces that type's earlier list, and an entry once put is not
	 * removed here.
	 */
	private HashMap<String, List<String>> bspFeaturesSelected = new HashMap<String, List<String>>();
	/**
	 * One pane for each BSP type that has features, in the iteration order of bspIp.getFeature();
	 * the outer listener and the analytics code walk this list.
	 */
	private List<JXTaskPaneWithCustomOptions> bspTypeList = new ArrayList<JXTaskPaneWithCustomOptions>();
	/**
	 * Mirrors demoCheckBox through actionPerformed; each pane reads it to decide whether its demo
	 * feature name is added.
	 */
	private boolean demoSelected = false;
	final static String STARTFROMBOARD_WIKI_URL = "https://wiki.vendor.example/mcu/wiki/Getting_started_with_Start_from_board";

	/** custom {@link JXTaskPane} widget that manage a list of opts */
	private class JXTaskPaneWithCustomOptions extends JXTaskPane implements ActionListener {

		private String typeName;
		private String typeUserName;
		private String demoName = "";
		private boolean demo = false;
		/**
		 * Maps checkbox text (the user name) back to the feature name; setSelectedFeatures looks
		 * up each checked box by its label, so two features sharing a user name resolve to the one
		 * added last.
		 */
		private HashMap<String, String> feature = new HashMap<String, String>();
		private ImageIcon SelectedListItem = new ImageIcon(
				IconsList.SelectedListItem.getImage(STGuiConst.resizeInt(16)));
		private JButton bspDriverButton = new JButton();
		protected JButton selectAllButton = new JButton();
		/**
		 * All checkboxes of this pane; the checked subset is kept separately in
		 * checkBoxsFeaturesSelected, which actionPerformed and selectAll keep in step with each
		 * box's state.
		 */
		private HashSet<JCheckBox> checkBoxsFeatures = new HashSet<JCheckBox>();
		private HashSet<JCheckBox> checkBoxsFeaturesSelected = new HashSet<JCheckBox>();
		private JPanel panelButton = new JPanel();

		/**
		 * Starts expanded with the selected icon and adds the driver/select-all button row first,
		 * so the feature checkboxes appear below it.
		 */
		public JXTaskPaneWithCustomOptions(String typeName, String typeUserName) {
			super();
			this.typeName = typeName;
			this.typeUserName = typeUserName;
			setTitle(typeUserName);
			setCollapsed(false);
			setIcon(SelectedListItem);
			createButton();
		}

		/**
		 * Each new box starts checked and joins both sets, so a fresh pane counts every feature as
		 * selected and its select-all button keeps the "Unselect All" label.
		 */
		public void addCheckBox(String featureName, String featureUserName) {
			this.feature.put(featureUserName, featureName);
			JCheckBox checkBox = new JCheckBox(featureUserName);
			checkBox.setPreferredSize(new Dimension(250, 20));
			checkBox.addActionListener(this);
			checkBox.setSelected(true);
			this.add(checkBox);
			checkBoxsFeatures.add(checkBox);
			checkBoxsFeaturesSelected.add(checkBox);
		}

		/**
		 * Writes this type's choices into featuresMap: the checked feature names, plus the demo
		 * name when the pane has a demo and the global demo box is ticked. An empty list is still
		 * put when the driver button is selected, which start turns into enabling the type with an
		 * empty feature name. Example: no box checked, no demo, driver selected gives typeName
		 * mapped to an empty list.
		 */
		public void setSelectedFeatures(HashMap<String, List<String>> featuresMap) {
			List<String> featuresName = new ArrayList<String>();
			for (JCheckBox checkbox : this.checkBoxsFeaturesSelected) {
				featuresName.add(feature.get(checkbox.getText()));
			}
			if (isDemo() && demoSelected) {
				featuresName.add(demoName);
			}
			if (!featuresName.isEmpty()) {
				featuresMap.put(typeName, featuresName);
			} else if (bspDriverButton.isSelected()) {
				featuresMap.put(typeName, featuresName);
			}
		}

		/**
		 * Replaces the plain buttons made at field initialisation with styled ones; the driver
		 * button starts disabled because every box starts checked.
		 */
		private void createButton() {
			bspDriverButton = createStyledButton("Select Bsp Driver");
			bspDriverButton.setSelected(false);
			bspDriverButton.setEnabled(false);
			bspDriverButton.addActionListener(this);

			selectAllButton = createStyledButton("Unselect All");
			selectAllButton.setSelected(false);
			selectAllButton.addActionListener(this);

			panelButton.setLayout(new GridLayout(1, 2));
			panelButton.add(bspDriverButton);
			panelButton.add(selectAllButton);
			this.add(panelButton);
		}

		public boolean isDemo() {
			return demo;
		}

		/**
		 * An empty name leaves the pane without a demo, whatever enable is.
		 */
		public void addDemo(String name, boolean enable) {
			if (!name.isEmpty()) {
				demoName = name;
				demo = enable;
			}
		}

		/**
		 * Checks or clears every box and rebuilds the selected set to match; setSelected on a
		 * checkbox fires no ActionEvent, so the set is updated by hand here.
		 */
		public void selectAll(boolean status) {
			for (JCheckBox feature : this.checkBoxsFeatures) {
				feature.setSelected(status);
				if (status) {
					checkBoxsFeaturesSelected.add(feature);
				} else {
					checkBoxsFeaturesSelected.remove(feature);
				}
			}
			updateJXTaskPaneUI();
		}

		/**
		 * Keeps the rule that the driver button is enabled only while no feature box is checked.
		 * The icon test reads the driver's enabled state from before this call resets it; the icon
		 * marks a pane that contributes something, either a selected enabled driver or at least
		 * one checked box. Labels follow the selected flags, with selectAllButton's flag inverted.
		 */
		private void updateJXTaskPaneUI() {
			if (bspDriverButton.isSelected() && bspDriverButton.isEnabled() || !checkBoxsFeaturesSelected.isEmpty()) {
				setIcon(SelectedListItem);
			} else {
				setIcon(null);
				bspDriverButton.setSelected(false);
			}
			bspDriverButton.setEnabled(false);
			if (checkBoxsFeaturesSelected.isEmpty()) {
				bspDriverButton.setEnabled(true);
			}
			if (bspDriverButton.isSelected()) {
				bspDriverButton.setText("Unselect Bsp Driver");
			} else {
				bspDriverButton.setText("Select Bsp Driver");
			}
			if (selectAllButton.isSelected()) {
				selectAllButton.setText("Select All");
			} else {
				selectAllButton.setText("Unselect All");
			}
		}

		/**
		 * A JButton does not flip its own selected flag, so the driver and select-all buttons are
		 * toggled here. A checkbox click updates the selected set and then marks selectAllButton
		 * as selected, labelled "Select All", whenever at least one box is unchecked.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			if (e.getSource() instanceof JCheckBox) {
				JCheckBox jCheckBox = (JCheckBox) e.getSource();
				if (jCheckBox.isSelected()) {
					checkBoxsFeaturesSelected.add(jCheckBox);
				} else {
					checkBoxsFeaturesSelected.remove(jCheckBox);
				}
				if (checkBoxsFeaturesSelected.size() == checkBoxsFeatures.size()) {
					selectAllButton.setSelected(false);
				} else {
					selectAllButton.setSelected(true);
				}

				updateJXTaskPaneUI();
			}

			if (e.getSource() == bspDriverButton) {
				if (bspDriverButton.isSelected()) {
					bspDriverButton.setSelected(false);
				} else {
					bspDriverButton.setSelected(true);
				}
				updateJXTaskPaneUI();
			}

			if (e.getSource() == selectAllButton) {
				if (selectAllButton.isSelected()) {
					selectAllButton.setSelected(false);
					selectAll(true);
				} else {
					selectAllButton.setSelected(true);
					selectAll(false);
				}
			}
		}
	}

	/**
	 * Start the Bsp Board Wizard
	 */
	public void start() {

		// When the MCU has no BSP IP nothing happens and cancel stays false; otherwise only the
		// first BSP IP is used.
		if (!MxSystem.getMxMcu().getBspIp().isEmpty()) {
			bspIp = (BspIp) MxSystem.getMxMcu().getBspIp().get(0);
			String boardName = MxSystem.getMxBoard().getBoardName();
			int iRet = JOptionPane.OK_OPTION;
			// In non-intrusive IDE mode no panel is built, so bspTypeList stays empty. iRet stays
			// OK_OPTION and no feature is enabled.
			if (!MainPanel.isIdeNonIntrusiveMode()) {
				// Any result other than CANCEL_OPTION applies the current selection below.
				iRet = GuiUtils.showOptionDialog(MicroXplorer.getMainFrame(), creatPanelGUI(),
						"Board Project Options: " + boardName, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
						AppliInfo.getApplicationIcon());
			}
			if (iRet == JOptionPane.CANCEL_OPTION) {
				cancel = true;
			} else {
				// getBspFeaturesSelected refills the shared map from every pane before its keys
				// are read.
				for (String bspFeature : this.getBspFeaturesSelected().keySet()) {
					List<String> features = this.getBspFeaturesSelected().get(bspFeature);
					// An empty list comes from a pane with no checked box whose driver button is
					// selected; the type is then enabled with an empty feature name, and no
					// analytics are sent for it.
					if (features.isEmpty()) {
						bspIp.enableFeature(BspClassType.getEnumFromString(bspFeature), "", "1");
					} else {
						for (String feature : features) {
							bspIp.enableFeature(BspClassType.getEnumFromString(bspFeature), feature, "1");
						}
						trackStartFromBoard(bspFeature, features);
					}
				}
				cancel = false;
			}
		}
	}

	/**
	 * Reports analytics for one type: the demo choice, then the chosen feature list, prefixed with
	 * "No code" when every box of that type is checked and the demo box is not, then whether any
	 * box was checked. Only the pane whose typeName equals bspFeature reports.
	 */
	private void trackStartFromBoard(String bspFeature, List<String> features) {
		if (demoCheckBox.isSelected()) {
			notifyPluginAnalytics("Generate_demonstration_code",
					demoCheckBox.getText());
		}
		// Sends the events of bspFeature's section.
		for (JXTaskPaneWithCustomOptions bspType : bspTypeList) {
			if (!bspType.typeName.equals(bspFeature)) {
				continue;
			}
			if (bspType.checkBoxsFeaturesSelected.size() == bspType.checkBoxsFeatures.size()
					&& !demoCheckBox.isSelected()) {
				notifyPluginAnalytics("default_setting_in_wizard",
						"No code" + ":" + features.toString());
			} else {
				notifyPluginAnalytics("default_setting_in_wizard",
						features.toString());
			}
			if (!bspType.checkBoxsFeaturesSelected.isEmpty()) {
				notifyPluginAnalytics("PSP_libraries_included", "true");
			}
		}
	}

	/**
	 * Builds the dialog body on a four-column grid: row 0 holds the prompt, a spacer, the wiki
	 * icon and the global select-all button; row 1 holds the demo box and the expand/collapse
	 * buttons; row 2 holds the feature panel across all four columns. creatWizardButton must run
	 * before the control panel adds the expand and collapse buttons, which are null until then.
	 * When no type has features, featurePanel stays an empty panel.
	 */
	private JPanel creatPanelGUI() {

		JLabel questionText = new JLabel("Select software components");

		JPanel controlPanel = new JPanel();
		creatWizardButton();
		controlPanel.setLayout(new FlowLayout());
		controlPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		controlPanel.add(expandButton);
		controlPanel.add(collapseButton);
		for (Map.Entry<String, List<BspIp.Feature>> bspFeature : bspIp.getFeature().entrySet()) {
			BspClassType bspClassType = BspClassType.getEnumFromString(bspFeature.getKey());
			List<BspIp.Feature> features = bspFeature.getValue();
			// Each call adds its section to the shared bspTypeContainer. A Swing component has one
			// parent, so only the panel built last holds the container with every section. A type
			// with no features builds no panel.
			JPanel panel = this.createPanel(bspClassType, features);
			if (panel != null) {
				featurePanel = panel;
			}
		}
		featurePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		featurePanel.setPreferredSize(new Dimension(0, 250));

		// components to display
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridx = 0;
		c.gridy = 0;
		mainPanel.add(questionText, c);

		c.gridx = 1;
		mainPanel.add(Box.createHorizontalStrut(50), c);

		c.weightx = 0.5;
		c.gridx = 2;
		mainPanel.add(StartFromBoardWiki, c);

		c.weightx = 0.5;
		c.gridx = 3;
		mainPanel.add(selectAllButton, c);

		c.ipady = 0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.gridx = 0;
		c.gridy = 1;
		mainPanel.add(demoCheckBox, c);

		c.anchor = GridBagConstraints.FIRST_LINE_END;
		c.gridx = 3;
		mainPanel.add(controlPanel, c);

		c.ipady = 50;
		c.weightx = 0;
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 2;
		mainPanel.add(this.featurePanel, c);
		return mainPanel;
	}

	/**
	 * Each pane puts its own entry, so the map gets one key for each type that has a checked box,
	 * a selected demo or a selected driver.
	 */
	private HashMap<String, List<String>> getBspFeaturesSelected() {

		for (JXTaskPaneWithCustomOptions bspType : bspTypeList) {
			bspType.setSelectedFeatures(bspFeaturesSelected);
		}
		return bspFeaturesSelected;
	}

	/**
	 * Returns null for an empty list, so no pane is made. Features in the Demonstration group set
	 * the pane's demo instead of adding a checkbox; any other feature gets a checkbox only when it
	 * is both visible and configurable, so a pane may end up with no boxes. Each call wraps the
	 * shared container in a new scroll pane.
	 */
	private JPanel createPanel(BspClassType type, List<BspIp.Feature> features) {
		JPanel pane = new JPanel();
		if (features.isEmpty()) {
			return null;
		}
		String name = BspClassType.getStringFromEnum(type);

		JXTaskPaneWithCustomOptions bspType = new JXTaskPaneWithCustomOptions(name,
				bspIp.getTypeUserName(name));

		for (BspIp.Feature feature : features) {
			if (feature.getGroup().equals("Demonstration")) {
				bspType.addDemo(feature.getName(), true);
			} else {
				if (feature.isVisible()) {
					if (feature.isConfigurable()) {
						bspType.addCheckBox(feature.getName(), feature.getUserName());
					}
				}
			}
		}

		bspTypeList.add(bspType);
		bspTypeContainer.add(bspType);

		// Create a JScrollPane with the custom panel as the viewport's view
		JScrollPane scrollPane = new JScrollPane(bspTypeContainer);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		pane.add(scrollPane);
		pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
		pane.setAlignmentX(Component.LEFT_ALIGNMENT);

		return pane;

	}

	/**
	 * Registers this object as action listener on the global select-all, collapse, expand and demo
	 * controls and as mouse listener on the wiki icon; the icon buttons are sized through
	 * STGuiConst.resizeIntMax.
	 */
	private void creatWizardButton() {

		selectAllButton.setPreferredSize(new Dimension(120, 30));
		selectAllButton.setSelected(false);
		selectAllButton.addActionListener(this);

		StartFromBoardWiki
				.setBorder(BorderFactory.createEmptyBorder(10, 8, 10, 8));
		StartFromBoardWiki.setName("StartFromBoardWiki");
		StartFromBoardWiki.setToolTipText("Go to Start From Board Wiki");
		StartFromBoardWiki.addMouseListener(this);

		collapseButton = new JButton(COLLAPSE_ICON);
		Dimension buttonDim = new Dimension(STGuiConst.resizeIntMax(20), STGuiConst.resizeIntMax(20));
		this.collapseButton.setPreferredSize(buttonDim);
		this.collapseButton.setToolTipText("Collapse all filters sections");
		this.collapseButton.addActionListener(this);

		expandButton = new JButton(EXPAND_ICON);
		this.expandButton.setPreferredSize(buttonDim);
		this.expandButton.setToolTipText("Expand all filters sections");
		this.expandButton.addActionListener(this);

		demoCheckBox.addActionListener(this);
	}

	/**
	 * Installs BasicButtonUI so the background and foreground colours set below are painted by a
	 * basic UI rather than by the installed look-and-feel.
	 */
	private JButton createStyledButton(String name) {
		JButton b = new JButton(name);
		b.setUI(new BasicButtonUI());
		b.setContentAreaFilled(true);
		b.setBackground(STGraphicChart.WhiteBG.getColor());
		b.setBorderPainted(true);
		b.setOpaque(true);
		b.setRolloverEnabled(true);
		b.setForeground(STGraphicChart.LightBlue.getColor());
		return b;
	}

	/**
	 * True only after the last start() ended on Cancel.
	 */
	public boolean isCancel() {
		return cancel;
	}

	/**
	 * Sends one event/value pair to the plugin found by the name "AnalyticsPlugin" and then makes
	 * a second task call without arguments; when no such plugin is found, only a log line is
	 * written.
	 */
	private void notifyPluginAnalytics(String event, String value) {
		PluginView analytics = PluginManage.getPlugin("AnalyticsPlugin");
		if (analytics != null) {
			LOG.info("Analytics plugin initialized with success");
			List<String> list = new ArrayList<>();
			list.add(event);
			list.add(value);
			analytics.getSpecificTask(8, list);
			analytics.getSpecificTask(10, null);
		} else {
			LOG.info("Analytics plugin initialized failed");
		}
	}

	/**
	 * The global select-all flag is inverted like the panes' flags: status true means the button
	 * reads "Select All", so a click checks every box. Each pane's button text is set again after
	 * selectAll because selectAll relabels it from the pane's old flag. Example: starting from
	 * false, a click clears every box and leaves all these buttons reading "Select All".
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == selectAllButton) {
			boolean status = selectAllButton.isSelected();
			for (JXTaskPaneWithCustomOptions bspType : bspTypeList) {
				bspType.selectAll(status);
				bspType.selectAllButton.setSelected(!status);
				bspType.selectAllButton.setText(status ? "Unselect All" : "Select All");
			}
			if (status) {
				selectAllButton.setText("Unselect All"); // Unselect All
				selectAllButton.setSelected(false);
			} else {
				selectAllButton.setText("Select All");
				selectAllButton.setSelected(true);
			}
		} else if (e.getSource() == collapseButton) {
			for (JXTaskPaneWithCustomOptions bspType : bspTypeList) {
				bspType.setCollapsed(true);
			}
		} else if (e.getSource() == expandButton) {
			for (JXTaskPaneWithCustomOptions bspType : bspTypeList) {
				bspType.setCollapsed(false);
			}
		} else if (e.getSource() == demoCheckBox) {
			demoSelected = demoCheckBox.isSelected();
		}
	}

	/**
	 * Passes the wiki URL to MXGuiUtils.openWebPage when the wiki icon is clicked.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == StartFromBoardWiki) {
			MXGuiUtils.openWebPage(STARTFROMBOARD_WIKI_URL);
		}
	}

	/**
	 * Press and release need no handling; MouseListener requires these methods.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * The hand cursor over the wiki icon marks it as a link; mouseExited restores the default
	 * cursor.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		if (e.getSource() == StartFromBoardWiki) {
			StartFromBoardWiki.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == StartFromBoardWiki) {
			StartFromBoardWiki.setCursor(Cursor.getDefaultCursor());
		}
	}

}
