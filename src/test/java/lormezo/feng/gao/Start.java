/*
 * Reads the file named by the steps property and performs each step on one activity. After each
 * step it idles the looper and prints only what changed: new output, changed input, a new toast
 * and a newly shown dialog. item and textFields also serve the other tests for reaching menu items
 * and dialog fields.
 */
package lormezo.feng.gao;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here, and plays the user's steps from the file given
 * by -Dsteps, one a line, printing what changed on the screen after each:
 * mvn -q test -Dtest=Start -Dsteps=FILE
 * Its name keeps it out of the tests that `mvn test` runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void play() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView output = activity.findViewById(R.id.text1);
		EditText input = activity.findViewById(R.id.msg2send);
		String shownOutput = "", shownInput = "";
		Object shownToast = null;
		Dialog shownDialog = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
			// Splits at the first space only, so the argument may itself hold spaces.
			String[] step = line.trim().split(" ", 2);
			String arg = step.length > 1 ? step[1] : "";
			// The argument looked up as a view id name; getIdentifier gives 0 when there is no
			// such id, which matters only to the steps that use ids.
			int id = activity.getResources().getIdentifier(arg, "id", activity.getPackageName());
			// Taken before the step runs, so field and button act on the dialog open at that
			// moment.
			Dialog dialog = ShadowDialog.getLatestDialog();
			System.out.println("> " + line);
			switch (step[0]) {
			case "menu":
			case "context":
				boolean context = step[0].equals("context");
				MenuItem item = item(activity, id, context);
				// Hidden or unknown items are reported instead of selected, as the user could not
				// reach them.
				if (item == null || ! item.isVisible()) {
					System.out.println("(not on the menu)");
				} else if (context) {
					activity.onContextItemSelected(item);
				} else {
					activity.onOptionsItemSelected(item);
				}
				break;
			case "tap":
				activity.findViewById(id).performClick();
				break;
			case "type":
				input.setText(arg);
				break;
			case "enter":
				input.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				break;
			case "field":
				// "field N TEXT" sets the dialog's Nth text field; without TEXT the field is
				// emptied.
				String[] field = arg.split(" ", 2);
				textFields(dialog.getWindow().getDecorView(), new ArrayList<EditText>())
					.get(Integer.parseInt(field[0])).setText(field.length > 1 ? field[1] : "");
				break;
			case "button":
				// Any argument other than positive or negative presses the neutral button.
				int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
				((AlertDialog) dialog).getButton(which).performClick();
				break;
			case "wait":
				// Waits arg milliseconds of real time, idling every 20 ms so replies from the
				// server reach the screen.
				for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
					Thread.sleep(20);
					shadowOf(Looper.getMainLooper()).idle();
				}
				break;
			default:
				System.out.println("(unknown step)");
			}
			shadowOf(Looper.getMainLooper()).idle();
			String text = output.getText().toString();
			if ( ! text.equals(shownOutput)) {
				// When the old output is a prefix, only the appended part is printed; otherwise
				// the screen was rewritten and is printed whole, e.g. after a clear.
				System.out.println(text.startsWith(shownOutput) ? text.substring(shownOutput.length()) : "[output]\n" + text);
				shownOutput = text;
			}
			if ( ! input.getText().toString().equals(shownInput)) {
				shownInput = input.getText().toString();
				System.out.println("[input] " + shownInput);
			}
			// Compared by identity so a repeated toast with the same text still prints.
			if (ShadowToast.getLatestToast() != shownToast) {
				shownToast = ShadowToast.getLatestToast();
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			dialog = ShadowDialog.getLatestDialog();
			// Printed once per dialog, and only while it is showing.
			if (dialog != shownDialog && dialog != null && dialog.isShowing()) {
				shownDialog = dialog;
				System.out.println("[dialog] " + shadowOf(dialog).getTitle()
					+ (dialog instanceof AlertDialog ? " " + shadowOf((AlertDialog) dialog).getMessage() : ""));
			}
		}
	}

	/** The item as the user sees it when the options menu, or the output's context menu, opens. */
	static MenuItem item(MainActivity activity, int id, boolean context) {
		// A fresh menu run through the activity's create callback, and for the options menu also
		// its prepare callback, so visibility and titles match what the user would see now.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		if (context) {
			activity.onCreateContextMenu(menu, activity.findViewById(R.id.text1), null);
		} else {
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
		}
		return menu.findItem(id);
	}

	/**
	 * Depth-first, so fields are added to found in layout order; found is returned for chaining.
	 */
	static List<EditText> textFields(View view, List<EditText> found) {
		if (view instanceof EditText) {
			found.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				textFields(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}
}
