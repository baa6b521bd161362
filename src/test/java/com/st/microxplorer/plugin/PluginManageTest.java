/*
 * Tests that plugins are looked up by name and that the auth menu drives the login plugin through
 * task calls and system events. Each Recorder subclass appends every task request to the shared
 * static TASKS list, so a test clears it before acting. BspBoardWizardTest reads the same list.
 */
package com.st.microxplorer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.maingui.MenuBar;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugin.IPluginMenuBar.standardMenu;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

public class PluginManageTest {

    /** the tasks asked of the test plugins, as "name task arg" */
    public static final List<String> TASKS = new ArrayList<>();

    public static class Recorder implements PluginView {
	@Override
	public String getName() {
	    // getSimpleName gives each subclass its own class name, such as "UserAuth", which is the
	    // name the lookups use.
	    return getClass().getSimpleName();
	}

	@Override
	public Object getSpecificTask(int task, Object arg) {
	    // Entries read "name task arg", for example "UserAuth 10 true" for task 10 with argument
	    // true.
	    TASKS.add(getName() + " " + task + " " + arg);
	    return null;
	}
    }

    /** registered in src/test/resources/META-INF/services */
    public static class UserAuth extends Recorder {
    }

    public static class AnalyticsPlugin extends Recorder {
    }

    @Test
    void pluginsAreFoundByName() {
	assertEquals("UserAuth", PluginManage.getPlugin("UserAuth").getName());
	// Repeated lookups must return the very same instance, not a new one each time.
	assertSame(PluginManage.getPlugin("AnalyticsPlugin"), PluginManage.getPlugin("AnalyticsPlugin"));
	assertNull(PluginManage.getPlugin("Unknown"));
    }

    @Test
    void loginAndLogoutThroughTheAuthMenu() {
	MainPanel panel = new MainPanel();
	JMenu auth = new MenuBar(() -> panel).getStandardMenu(standardMenu.AUTH_MENU);
	// TASKS is static and shared across tests, so earlier entries are dropped first.
	TASKS.clear();
	((JMenuItem) auth.getMenuComponent(0)).doClick(0);
	assertEquals(List.of("UserAuth 10 true"), TASKS);

	// the plugin answers with the user name as new value; no message (old value) here
	MxSystem.MxFirePropertyChange("EventMxSystemAuthLogin", null, "alice");
	// After the login event, the menu title greets the user given as the new value.
	assertEquals("Hello alice", auth.getText());
	JMenuItem logout = (JMenuItem) auth.getMenuComponent(0);
	assertEquals("Logout", logout.getText().trim());

	logout.doClick(0);
	// Index 1, because index 0 still holds the login task recorded above.
	assertEquals("UserAuth 3 false", TASKS.get(1));
	MxSystem.MxFirePropertyChange("EventMxSystemAuthLogout", null, null);
	assertEquals("myST", auth.getText());
	assertEquals("Login", ((JMenuItem) auth.getMenuComponent(0)).getText().trim());
    }
}
