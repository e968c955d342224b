/*
 * Drives MainActivity through Robolectric with no server. Each test builds a fresh activity, works
 * its options menu, context menu and dialogs through shared helpers, then checks views, toasts,
 * the clipboard, the started intent and the log. The helpers run the main looper after each action
 * so posted work has finished before the asserts, and TelnetTest imports them too. Hosts saved
 * through settings outlast one activity, which settingsSaveOfferAndRemoveHosts relies on when it
 * calls start() again.
 */
package lormezo.feng.gao;

import static org.junit.Assert.*;
import static lormezo.feng.gao.Start.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** What the screen does without a server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity start() {
		// setup() takes the activity through create, start, resume and its first layout, so views
		// and menus are ready at once.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void menu(MainActivity a, int id) {
		// Fails on a hidden item instead of selecting it; item builds a fresh menu each call, so
		// visibility reflects the current state.
		assertTrue(item(a, id, false).isVisible());
		a.onOptionsItemSelected(item(a, id, false));
		idle();
	}

	static void idle() {
		// Runs everything queued on the main looper, such as runOnUiThread posts from the telnet
		// thread and dialog button clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times every 10 ms, about five seconds, idling between tries so work
		// posted from background threads lands; the assert after the loop fails the test on
		// timeout.
		for (int i = 0; i < 500 && ! done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static AlertDialog dialog() {
		// The latest dialog shown in the test; callers assume it is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens the telnet settings, sets host and port, and presses OK; returns the host and port boxes. */
	static List<EditText> settings(MainActivity a, String host, String port) {
		menu(a, R.id.telnet_menu_item);
		AlertDialog settings = dialog();
		// Fields in layout order: index 0 is the host box, index 1 the port box.
		List<EditText> fields = textFields(settings.getWindow().getDecorView(), new ArrayList<EditText>());
		// A null host only opens the dialog and leaves it open, so the caller can read or change
		// the fields.
		if (host != null) {
			fields.get(0).setText(host);
			fields.get(1).setText(port);
			press(AlertDialog.BUTTON_POSITIVE);
		}
		return fields;
	}

	@Test
	public void startShowsTheScreenAndRequestsTheBannerAfterLayout() {
		// Cleared first so the count of AdView log lines covers this start only.
		ShadowLog.clear();
		MainActivity a = start();
		for (int id : new int[]{R.id.text1, R.id.msg2send, R.id.send_button, R.id.tab_button, R.id.up_button, R.id.down_button}) {
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		}
		assertTrue(((MyApplication) a.getApplication()).ok2showAd);
		assertTrue(((FrameLayout) a.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);
		// Exactly one ad request, so the banner is not loaded again on later layout passes.
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
		assertTrue(item(a, R.id.privacy_settings, false).isVisible());
	}

	@Test
	public void connectWithoutHostAsksForOne() {
		MainActivity a = start();
		menu(a, R.id.connect_menu_item);
		assertEquals(a.getString(R.string.need_ip), ShadowToast.getTextOfLatestToast());
		// With no host the connect item stays on the menu.
		assertTrue(item(a, R.id.connect_menu_item, false).isVisible());
	}

	@Test
	public void keysAndStickyKeyboardToggle() {
		MainActivity a = start();
		// Keys start shown; the first toggle hides them and the title flips to offer showing them
		// again.
		menu(a, R.id.keys_menu_item);
		assertEquals(View.GONE, a.findViewById(R.id.keysLayout).getVisibility());
		assertEquals(a.getString(R.string.keys_on), item(a, R.id.keys_menu_item, false).getTitle());
		menu(a, R.id.keys_menu_item);
		assertEquals(View.VISIBLE, a.findViewById(R.id.keysLayout).getVisibility());
		// Sticky keyboard starts on, so the first toggle reports it off.
		menu(a, R.id.stickykeyboard_menu_item);
		assertEquals(a.getString(R.string.msg_sticky_off), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.stickykeyboard_on), item(a, R.id.stickykeyboard_menu_item, false).getTitle());
		menu(a, R.id.stickykeyboard_menu_item);
		assertEquals(a.getString(R.string.msg_sticky_on), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsClickableLinks() {
		MainActivity a = start();
		menu(a, R.id.about_menu_item);
		assertEquals(a.getString(R.string.about), shadowOf(dialog()).getTitle());
		// The dialog's content is a group whose first child is the text carrying the links.
		TextView about = (TextView) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
		assertTrue(((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class).length > 0);
		assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void premiumOpensTheMarket() {
		MainActivity a = start();
		menu(a, R.id.premium_menu_item);
		assertEquals("market://details?id=lormezoPremium.example.dev",
			shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void contextMenuSetsFontAndCopies() {
		MainActivity a = start();
		TextView output = a.findViewById(R.id.text1);
		output.setText("some output");
		float normal = output.getTextSize();
		// Each font item is hidden while its own size is in use, so Normal is hidden at the start.
		assertFalse(item(a, R.id.context_menu_normal_font, true).isVisible());
		a.onContextItemSelected(item(a, R.id.context_menu_big_font, true));
		assertTrue(output.getTextSize() > normal);
		assertFalse(item(a, R.id.context_menu_big_font, true).isVisible());
		a.onContextItemSelected(item(a, R.id.context_menu_normal_font, true));
		assertEquals(normal, output.getTextSize(), 0.01);
		a.onContextItemSelected(item(a, R.id.context_menu_copy, true));
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("some output", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void recreateKeepsTheState() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		settings(a, "example.org", "2323");
		a.onContextItemSelected(item(a, R.id.context_menu_big_font, true));
		menu(a, R.id.keys_menu_item);
		((TextView) a.findViewById(R.id.text1)).setText("$ echo hi\nhi\n$ ");
		float big = ((TextView) a.findViewById(R.id.text1)).getTextSize();
		// recreate() destroys and rebuilds the activity as a configuration change would; output,
		// font size, hidden keys and the saved host must all come through.
		MainActivity b = controller.recreate().get();
		assertNotSame(a, b);
		assertEquals("$ echo hi\nhi\n$ ", ((TextView) b.findViewById(R.id.text1)).getText().toString());
		assertEquals(big, ((TextView) b.findViewById(R.id.text1)).getTextSize(), 0.01);
		assertEquals(View.GONE, b.findViewById(R.id.keysLayout).getVisibility());
		// Opening settings without pressing OK shows the saved host and port.
		List<EditText> fields = settings(b, null, null);
		assertEquals("example.org", fields.get(0).getText().toString());
		assertEquals("2323", fields.get(1).getText().toString());
	}

	/** Presses a button of the dialog shown last. */
	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Remove IP on the open settings dialog, confirmed, then OK. */
	static void removeHost() {
		// Kept before pressing, since the confirmation dialog becomes the latest one.
		AlertDialog settings = dialog();
		// Neutral opens the confirmation, whose positive button removes the host; then the kept
		// settings dialog's OK closes it.
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void settingsSaveOfferAndRemoveHosts() {
		settings(start(), "first.example", "2323");
		// A port that is not a number comes back as 23, as the asserts below show.
		settings(start(), "second.example", "not a number");
		List<EditText> fields = settings(start(), null, null);
		CComboBox host = (CComboBox) fields.get(0);
		assertEquals("second.example", host.getText().toString());
		assertEquals("23", fields.get(1).getText().toString());
		// Newest host first.
		assertEquals(Arrays.asList("second.example", "first.example"), Arrays.asList(host.getItems()));
		removeHost();
		host = (CComboBox) settings(start(), null, null).get(0);
		assertEquals(Arrays.asList("first.example"), Arrays.asList(host.getItems()));
		// Removal takes whatever host is in the box, so it is set first.
		host.setText("first.example");
		removeHost();
		assertEquals(0, ((CComboBox) settings(start(), null, null).get(0)).getItems().length);
	}
}
