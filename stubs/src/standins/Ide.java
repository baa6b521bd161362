package standins;

import com.st.microxplorer.maingui.MenuBar;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.plugin.IPluginMenuBar;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the IDE that hosts the program: it starts the program in IDE mode, then, for each
 * target given ("MCU - BOARD" or "MCU"), fires the Help menu's Docs & Resources item with that
 * target as the action command, as the IDE does.
 *
 * Usage: Ide TARGET...
 */
public class Ide {

	public static void main(String[] targets) throws Exception {
		MicroXplorer.main(new String[] { "--ide" });
		SwingUtilities.invokeAndWait(() -> {
			MenuBar menuBar = (MenuBar) MicroXplorer.getMainFrame().getJMenuBar();
			for (Component item : menuBar.getStandardMenu(IPluginMenuBar.standardMenu.HELP_MENU).getMenuComponents()) {
				if (item instanceof JMenuItem && "Docs & Resources".equals(((JMenuItem) item).getText())) {
					for (String target : targets) {
						for (ActionListener listener : ((JMenuItem) item).getActionListeners()) {
							listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, target));
						}
					}
				}
			}
		});
	}
}
