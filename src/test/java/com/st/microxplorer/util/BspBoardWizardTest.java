/*
 * Tests the BSP board wizard in IDE mode, where no dialog is shown. Each test opens the
 * XM7F746-EVAL board project and builds the wizard's panel through reflection. It walks the
 * component tree to find the section task panes, checkboxes and buttons, and clicks them as a user
 * would. Calling start again after the clicks leaves the choices in the enabled features of the
 * MCU's first BspIp, which the tests then check. Tear-down resets the static IDE mode and closes
 * the project, so every test begins with no project open.
 */
package com.st.microxplorer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.mcu.BspIp;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.PluginManageTest;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

import org.jdesktop.swingx.JXTaskPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BspBoardWizardTest {

    @BeforeEach
    void nonIntrusive() {
	// no dialog: the wizard's sections are built and clicked as the dialog would show them
	MainPanel.setIdeMode(true, true);
    }

    @AfterEach
    void tearDown() {
	// Both calls undo static state that would otherwise leak into later tests.
	MainPanel.setIdeMode(false, false);
	MxSystem.getMxSystem().closeProject();
    }

    /**
     * Depth-first walk that adds a match before its own children, in component order. A matching
     * container is still searched inside. Returns an empty list when nothing matches.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
	List<T> found = new ArrayList<>();
	for (Component component : container.getComponents()) {
	    if (type.isInstance(component)) {
		found.add(type.cast(component));
	    }
	    if (component instanceof Container) {
		found.addAll(find((Container) component, type));
	    }
	}
	return found;
    }

    private static AbstractButton button(Container container, String text) {
	// Exact text match on the first such button in tree order; get() throws if none has that text.
	return find(container, AbstractButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    private static Container showPanel(BspBoardWizard wizard) throws Exception {
	// getDeclaredMethod finds the method whatever its access, and setAccessible allows invoking it
	// from here.
	Method creatPanelGUI = BspBoardWizard.class.getDeclaredMethod("creatPanelGUI");
	creatPanelGUI.setAccessible(true);
	return (Container) creatPanelGUI.invoke(wizard);
    }

    private static Map<String, Map<String, String>> enabled() {
	// Maps a feature type such as "common" or "sensors" to that type's enabled feature names and
	// values.
	return ((BspIp) MxSystem.getMxMcu().getBspIp().get(0)).getEnabledFeatures();
    }

    @Test
    void boardProjectOpensWithoutDialogInNonIntrusiveMode() {
	List<String> events = new ArrayList<>();
	// Records property names in the order they fire.
	MxSystem.getMxSystem().addPropertyChangeListener(evt -> events.add(evt.getPropertyName()));
	assertTrue(MxSystem.getMxSystem().openProject("XM7F746-EVAL"));
	// Exactly these two events, in this order.
	assertEquals(List.of("EventMxSystemChangeProject", "EventGuiEndLoadConfig"), events);
	assertEquals("XM7F746-EVAL", MxSystem.getMxBoard().getBoardName());
	assertEquals("XM7F746ZGTx", MxSystem.getMxMcu().getName());
	// Opening the project alone enables nothing; only the wizard does.
	assertTrue(enabled().isEmpty());
    }

    @Test
    void sectionChoicesAreEnabledOnOk() throws Exception {
	MxSystem.getMxSystem().openProject("XM7F746-EVAL");
	BspBoardWizard wizard = new BspBoardWizard();
	wizard.start();
	Container panel = showPanel(wizard);
	List<JXTaskPane> sections = find(panel, JXTaskPane.class);
	assertEquals(List.of("Board common drivers", "Sensors"), sections.stream().map(JXTaskPane::getTitle).toList());
	// hidden and non-configurable features get no checkbox, the demonstration feature neither
	assertEquals(List.of("LEDs", "User button", "Virtual COM port", "Temperature sensor", "Accelerometer"),
		find(panel, JCheckBox.class).stream().map(JCheckBox::getText).filter(t -> !t.startsWith("Generate")).toList());

	// Checking User button completes the common section, so its Select All toggle shows as
	// selected.
	button(sections.get(0), "User button").doClick(0);
	assertTrue(button(sections.get(0), "Select All").isSelected());
	AbstractButton driver = button(sections.get(1), "Select Bsp Driver");
	// The driver button stays disabled while sensor features are checked; unselecting them all
	// enables it.
	assertFalse(driver.isEnabled());
	button(sections.get(1), "Unselect All").doClick(0);
	assertTrue(driver.isEnabled());
	driver.doClick(0);
	assertEquals("Unselect Bsp Driver", driver.getText());
	button(panel, "Generate demonstration code").doClick(0);

	PluginManageTest.TASKS.clear();
	wizard.start();
	assertFalse(wizard.isCancel());
	// LED and COM come from the checked features, and DEMO from the demonstration checkbox clicked
	// above.
	assertEquals(Map.of("LED", "1", "COM", "1", "DEMO", "1"), enabled().get("common"));
	// With every sensor unchecked but the driver chosen, sensors gets a single entry under an
	// empty key.
	assertEquals(Map.of("", "1"), enabled().get("sensors"));
	// Task 8 carries the checkbox's id and label; the message prints TASKS if the check fails.
	assertTrue(PluginManageTest.TASKS.contains("AnalyticsPlugin 8 [Generate_demonstration_code, Generate demonstration code]"),
		PluginManageTest.TASKS.toString());
    }

    @Test
    void typesWithoutFeaturesGetNoSection() throws Exception {
	MxSystem.getMxSystem().openProject("XM7F746-EVAL");
	Map<String, List<BspIp.Feature>> types = ((BspIp) MxSystem.getMxMcu().getBspIp().get(0)).getFeature();
	// The sensors type remains but with no features, so its section must vanish.
	types.put("sensors", new ArrayList<>());
	BspBoardWizard wizard = new BspBoardWizard();
	wizard.start();
	assertEquals(List.of("Board common drivers"),
		find(showPanel(wizard), JXTaskPane.class).stream().map(JXTaskPane::getTitle).toList());
	// With no types left, the panel holds no section at all.
	types.clear();
	wizard = new BspBoardWizard();
	wizard.start();
	assertTrue(find(showPanel(wizard), JXTaskPane.class).isEmpty());
    }

    @Test
    void selectAndUnselectAll() throws Exception {
	MxSystem.getMxSystem().openProject("XM7F746-EVAL");
	BspBoardWizard wizard = new BspBoardWizard();
	wizard.start();
	Container panel = showPanel(wizard);
	JXTaskPane common = find(panel, JXTaskPane.class).get(0);
	button(common, "Unselect All").doClick(0);
	button(common, "Select All").doClick(0);
	assertTrue(find(common, JCheckBox.class).stream().allMatch(JCheckBox::isSelected));

	// The first button in tree order is the panel-wide toggle. It reads Unselect All because every
	// feature is checked at this point.
	AbstractButton all = find(panel, AbstractButton.class).get(0);
	assertEquals("Unselect All", all.getText());
	all.doClick(0);
	assertEquals("Select All", all.getText());
	assertTrue(find(panel, JCheckBox.class).stream().noneMatch(JCheckBox::isSelected));
	// no feature and no driver: nothing to enable
	wizard.start();
	assertTrue(enabled().isEmpty());

	// Clicking again checks every feature but leaves the Generate checkboxes off.
	all.doClick(0);
	assertTrue(find(panel, JCheckBox.class).stream().filter(c -> !c.getText().startsWith("Generate"))
		.allMatch(JCheckBox::isSelected));
	// The section toggle follows the panel-wide one back to Unselect All.
	assertEquals("Unselect All", button(common, "Unselect All").getText());
    }
}
