package standins;

import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.mxsystem.MxSystemChangeEvents;
import com.st.microxplorer.plugin.PluginView;

import javax.swing.JOptionPane;

/**
 * Stand-in for the sign-in plugin "UserAuth": it asks for a user name and checks no password; it
 * calls no server.
 * Task 10 logs in: a name given fires EventMxSystemAuthLogin (new value the name, old value a
 * message); an empty or cancelled name logs nobody in. Task 3 logs out.
 */
public class UserAuth implements PluginView {

	@Override
	public String getName() {
		return "UserAuth";
	}

	@Override
	public Object getSpecificTask(int task, Object arg) {
		if (task == 10) {
			String user = JOptionPane.showInputDialog(null, "User name:", "Login", JOptionPane.QUESTION_MESSAGE);
			if (user != null && !user.trim().isEmpty()) {
				MxSystem.MxFirePropertyChange(MxSystemChangeEvents.EVENT_MXSYSTEM_AUTH_LOGIN,
						"Welcome " + user.trim() + " (stand-in: no password checked)", user.trim());
			}
		} else if (task == 3) {
			MxSystem.MxFirePropertyChange(MxSystemChangeEvents.EVENT_MXSYSTEM_AUTH_LOGOUT, null, null);
		}
		return null;
	}
}
