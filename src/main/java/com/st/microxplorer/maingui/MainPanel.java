/*
 * Lays out an empty centre area over an Output tab and hooks a log4j appender to the root logger,
 * so that INFO and higher lines from any logger are appended to the tab's text area. It also holds
 * the IDE flags that MicroXplorer.main sets, the MCU selection result, and the help window.
 */
package com.st.microxplorer.maingui;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Main panel of the main window, with its Output tab showing the program's log lines.
 */
public class MainPanel extends JPanel {

    static final Logger log = LogManager.getLogger(MainPanel.class.getName());

    private static final long serialVersionUID = 1L;

    /**
     * Static, so the flags are shared by every panel and can be set before any panel exists.
     */
    private static boolean sIdeMode = false;
    private static boolean sIdeNonIntrusiveMode = false;

    private JTabbedPane m_clOutputTabs = new JTabbedPane();
    private JTextArea m_clOutputArea = new JTextArea(10, 100);
    private McuSelectorResult m_clMcuSelectorResult = new McuSelectorResult();

    public MainPanel() {
	super(new BorderLayout());
	m_clOutputArea.setEditable(false);
	m_clOutputTabs.addTab("Output", new JScrollPane(m_clOutputArea));
	// Empty placeholder that keeps the centre of the BorderLayout filled.
	add(new JPanel(), BorderLayout.CENTER);
	add(m_clOutputTabs, BorderLayout.SOUTH);

	// the program's log lines, from INFO up, go to the Output tab
	Appender appender = WriterAppender.newBuilder().setName("OutputTab" + System.identityHashCode(this))
		.setLayout(PatternLayout.newBuilder().withPattern("%d{HH:mm:ss} %-5level %msg%n").build())
		.setTarget(new Writer() {
		    // Log events may be written from any thread, so the text is copied out of the buffer
		    // and appended later on the Swing event thread, the only thread that should touch the
		    // text area.
		    @Override
		    public void write(char[] cbuf, int off, int len) {
			String text = new String(cbuf, off, len);
			SwingUtilities.invokeLater(() -> m_clOutputArea.append(text));
		    }

		    // Nothing is buffered here, so flush and close have no work to do.
		    @Override
		    public void flush() {
		    }

		    @Override
		    public void close() {
		    }
		}).build();
	// The appender is started before it is attached, so events reaching it are handled at once.
	appender.start();
	LoggerContext context = (LoggerContext) LogManager.getContext(false);
	// The INFO level filters DEBUG and TRACE out of the tab; the layout prints time, level and
	// message, e.g. "14:03:07 INFO  Version ... started".
	context.getConfiguration().getRootLogger().addAppender(appender, Level.INFO, null);
	// Pushes the changed configuration to the loggers already created.
	context.updateLoggers();
    }

    /**
     * Sets the start options: --ide gives the IDE mode, --ide-non-intrusive both modes.
     */
    public static void setIdeMode(boolean ideMode, boolean ideNonIntrusiveMode) {
	sIdeMode = ideMode;
	sIdeNonIntrusiveMode = ideNonIntrusiveMode;
    }

    public static boolean isIdeMode() {
	return sIdeMode;
    }

    /**
     * In the non-intrusive IDE mode, the program asks nothing of the user.
     */
    public static boolean isIdeNonIntrusiveMode() {
	return sIdeNonIntrusiveMode;
    }

    public boolean isOutputTabVisible() {
	return m_clOutputTabs.isVisible();
    }

    public void setOutputTabVisible(boolean visible) {
	m_clOutputTabs.setVisible(visible);
	// Makes the layout reclaim or restore the tab's space at once.
	revalidate();
    }

    public McuSelectorResult getMcuSelectorResult() {
	return m_clMcuSelectorResult;
    }

    /**
     * Shows the help page in a window, at the topic's anchor when one is given.
     */
    public void callHelp(String topic) {
	JEditorPane page = new JEditorPane();
	page.setEditable(false);
	try {
	    URL help = MainPanel.class.getResource("/help/help.html");
	    // A topic becomes an anchor resolved against the help page, e.g. "mpu" gives
	    // help.html#mpu; an empty topic opens the page at its top.
	    page.setPage(topic.isEmpty() ? help : new URL(help, "#" + topic));
	} catch (IOException e) {
	    // On a load failure the error is logged and no window opens.
	    log.error("Cannot show the help", e);
	    return;
	}
	JFrame helpFrame = new JFrame("Help");
	helpFrame.setContentPane(new JScrollPane(page));
	helpFrame.setSize(700, 500);
	// Centred over this panel.
	helpFrame.setLocationRelativeTo(this);
	helpFrame.setVisible(true);
    }
}
