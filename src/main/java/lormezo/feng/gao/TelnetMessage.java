package lormezo.feng.gao;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import dallebex.feng.gao.TelnetNotification;

/**
 * Shows what the server sends. The output view is a terminal's screen; a reply to Tab or to an
 * arrow key edits the line pending on the server, which goes into the input box instead.
 */
public class TelnetMessage implements TelnetNotification {

	private static final String EmptyStr = "";

	private final TextView m_display;
	private final EditText m_input;
	private final MainActivity m_activity;
	private ECommands m_requested = ECommands.ECmd_Normal;
	private String m_historyCommand = EmptyStr;
	// The text after the prompt on the server's line, shown in the input box, not the output.
	private String m_pending = EmptyStr;
	// Pending text forgotten by setRequestedCommand(ECmd_Normal): the server's next output
	// erases it, unless MainActivity echoes it into the output first.
	private String m_forgotten = EmptyStr;

	public TelnetMessage(TextView display, EditText input, MainActivity activity) {
		m_display = display;
		m_input = input;
		m_activity = activity;
	}

	public void setRequestedCommand(ECommands cmd) {
		m_requested = cmd;
		if (cmd == ECommands.ECmd_Normal) {
			m_forgotten = m_pending;
			m_pending = EmptyStr;
		}
	}

	public String getHistoryCommand() {
		return m_historyCommand;
	}

	public void setHistoryCommand(String cmd) {
		m_historyCommand = cmd == null ? EmptyStr : cmd;
	}

	public String getLastMessage() {
		return m_display.getText().toString();
	}

	@Override
	public void notificationHandler(final String str) {
		// On the UI thread it is MainActivity's own text, which already stands for the forgotten
		// pending text.
		final boolean local = Looper.myLooper() == Looper.getMainLooper();
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (local) {
					m_forgotten = EmptyStr;
				}
				show(str);
			}
		});
	}

	@Override
	public void notificationConnectionStatus(final int connStatus) {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				m_activity.updateConnectionStatus(connStatus == 1);
				m_activity.invalidateOptionsMenu();
			}
		});
	}

	private void show(String str) {
		String shown = m_display.getText().toString();
		if (m_requested == ECommands.ECmd_Normal) {
			m_display.setText(apply(shown + m_forgotten, str));
			m_forgotten = EmptyStr;
			if (m_activity.gCommandSent) {
				// The reply to a sent line: nothing is pending on the server now.
				m_activity.gCommandSent = false;
				m_historyCommand = EmptyStr;
				m_input.setText(EmptyStr);
				if (m_activity.getStickyKeyboardStatus()) {
					InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_input.getWindowToken(), 0);
				}
			}
		} else {
			// The prompt is the output's last line; the reply edits it with the pending text.
			int lineStart = shown.lastIndexOf('\n') + 1;
			String prompt = shown.substring(lineStart);
			String edited = apply(prompt + m_pending, str);
			int lastLine = edited.lastIndexOf('\n') + 1;
			int promptEnd = Math.min(lastLine + prompt.length(), edited.length());
			m_pending = edited.substring(promptEnd).replaceAll(" +$", EmptyStr);
			m_display.setText(shown.substring(0, lineStart) + edited.substring(0, promptEnd));
			m_historyCommand = m_pending;
			m_input.setText(m_pending);
			m_input.setSelection(m_pending.length());
		}
		final View parent = (View) m_display.getParent();
		if (parent instanceof ScrollView) {
			parent.post(new Runnable() {
				public void run() {
					((ScrollView) parent).fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * Writes str onto text as a terminal would, the cursor starting at the end: escape sequences,
	 * NUL and BEL are dropped; \r goes to the start of the last line; \b moves back, never before
	 * that start; \n starts a new line; other characters overwrite or append.
	 */
	static String apply(String text, String str) {
		StringBuilder sb = new StringBuilder(text);
		int lineStart = sb.lastIndexOf("\n") + 1;
		int cursor = sb.length();
		for (char c : str.replaceAll("\u001B\\[[^A-Za-z]*[A-Za-z]|[\u0000\u0007]", EmptyStr).toCharArray()) {
			if (c == '\r') {
				cursor = lineStart;
			} else if (c == '\b') {
				cursor = Math.max(lineStart, cursor - 1);
			} else if (c == '\n') {
				trimBlanks(sb, cursor);
				sb.append(c);
				cursor = lineStart = sb.length();
			} else if (cursor < sb.length()) {
				sb.setCharAt(cursor++, c);
			} else {
				sb.append(c);
				cursor++;
			}
		}
		trimBlanks(sb, cursor);
		return sb.toString();
	}

	/** Blanks after the cursor show nothing; dropping them lets the next piece go on from the cursor. */
	private static void trimBlanks(StringBuilder sb, int cursor) {
		while (sb.length() > cursor && sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 1);
		}
	}
}
