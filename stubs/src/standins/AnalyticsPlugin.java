package standins;

import com.st.microxplorer.plugin.PluginView;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the analytics plugin "AnalyticsPlugin": it sends nothing anywhere and writes what it
 * is told to the log. Task 0 names an action; task 8 adds an [event, value] list; task 10 sends the
 * lists added since the last one.
 */
public class AnalyticsPlugin implements PluginView {

	static final Logger log = LogManager.getLogger(AnalyticsPlugin.class.getName());

	private final List<Object> mEvents = new ArrayList<Object>();

	@Override
	public String getName() {
		return "AnalyticsPlugin";
	}

	@Override
	public synchronized Object getSpecificTask(int task, Object arg) {
		if (task == 0) {
			log.info("Analytics action: " + arg);
		} else if (task == 8) {
			mEvents.add(arg);
		} else if (task == 10) {
			log.info("Analytics events: " + mEvents);
			mEvents.clear();
		}
		return null;
	}
}
