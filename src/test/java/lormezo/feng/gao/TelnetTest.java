package lormezo.feng.gao;

import static lormezo.feng.gao.MainActivityTest.*;
import static lormezo.feng.gao.Start.item;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Talking to a telnet server on the loopback, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TelnetTest {

	private ServerSocket server;
	private Socket client;
	private MainActivity a;
	private TextView output;
	private EditText input;

	@Before
	public void connect() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		a = start();
		output = a.findViewById(R.id.text1);
		input = a.findViewById(R.id.msg2send);
		settings(a, "localhost", server.getLocalPort() + "");
		menu(a, R.id.connect_menu_item);
		client = server.accept();
		client.setSoTimeout(5000);
		waitFor(() -> item(a, R.id.disconnect_menu_item, false).isVisible());
		assertFalse(item(a, R.id.connect_menu_item, false).isVisible());
	}

	@After
	public void close() throws Exception {
		client.close();
		server.close();
		waitFor(() -> ! a.getConnectionStatus());
	}

	private void send(String text) throws IOException {
		client.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private String received(int count) throws IOException {
		byte[] buf = new byte[count];
		new DataInputStream(client.getInputStream()).readFully(buf);
		return new String(buf, StandardCharsets.ISO_8859_1);
	}

	private void type(String text, int viewId) {
		input.setText(text);
		a.findViewById(viewId).performClick();
	}

	@Test
	public void negotiatesAndShowsOutputAsPlainText() throws Exception {
		send("\377\375\030\377\373\001\377\373\046\377\372\030\001\377\360\377");
		// The DM after an interrupt comes as urgent data.
		client.sendUrgentData(0362);
		send("one\r\ntwX\bo \u001B[1mthree\u0007\0\377\377");
		assertEquals("\377\374\030\377\375\001\377\376\046", received(9));
		waitFor(() -> output.getText().toString().equals("one\ntwo three\uFFFD"));
	}

	@Test
	public void sendRunsCommandsAndClearsTheInputWhenTheReplyComes() throws Exception {
		menu(a, R.id.stickykeyboard_menu_item);
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, 0);
		type("echo h\u00E9", R.id.send_button);
		assertEquals("echo h\u00C3\u00A9\r\n", received(10));
		assertEquals("echo h\u00E9", input.getText().toString());
		send("echo h\u00C3\u00A9\r\nh\u00C3\u00A9\r\n$ ");
		waitFor(() -> output.getText().toString().equals("echo h\u00E9\nh\u00E9\n$ "));
		assertEquals("", input.getText().toString());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		input.setText("clear");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("", output.getText().toString());
		assertEquals("clear\r\n", received(7));
		input.setText("");
		input.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("\r\n", received(2));
	}

	@Test
	public void tabCompletesIntoTheInputBox() throws Exception {
		send("$ ");
		waitFor(() -> output.getText().toString().equals("$ "));
		type("ls /us", R.id.tab_button);
		assertEquals("ls /us\t", received(7));
		send("ls /us");
		send("r/");
		waitFor(() -> input.getText().toString().equals("ls /usr/"));
		assertEquals("$ ", output.getText().toString());
		a.findViewById(R.id.tab_button).performClick();
		assertEquals("\t", received(1));
		send("\u0007");
		waitFor(() -> input.getText().toString().equals("ls /usr/"));
		a.findViewById(R.id.send_button).performClick();
		assertEquals("$ ls /usr/", output.getText().toString());
		assertEquals("\r\n", received(2));
		send("\r\nbin  lib\r\n$ ");
		waitFor(() -> input.getText().length() == 0);
		// Other text first erases the completed text on the server, which echoes the erasing.
		type("ls /us", R.id.tab_button);
		received(7);
		send("ls /usr/");
		waitFor(() -> input.getText().toString().equals("ls /usr/"));
		type("pwd", R.id.send_button);
		assertEquals("\b\b\b\b\b\b\b\bpwd\r\n", received(13));
		send("\b \b\b \b\b \b\b \b\b \b\b \b\b \b\b \bpwd\r\n/tmp\r\n$ ");
		waitFor(() -> output.getText().toString().endsWith("lib\n$ pwd\n/tmp\n$ "));
	}

	@Test
	public void arrowsRecallCommandsIntoTheInputBox() throws Exception {
		send("$ ");
		waitFor(() -> output.getText().toString().equals("$ "));
		a.findViewById(R.id.up_button).performClick();
		assertEquals("\u001B[A", received(3));
		send("echo hi");
		waitFor(() -> input.getText().toString().equals("echo hi"));
		a.findViewById(R.id.down_button).performClick();
		assertEquals("\u001B[B", received(3));
		send("\r\0$ ls     \b\b\b\b\b");
		waitFor(() -> input.getText().toString().equals("ls"));
		assertEquals("$ ", output.getText().toString());
	}

	@Test
	public void interruptAndDisconnect() throws Exception {
		View banner = ((FrameLayout) a.findViewById(R.id.ad_view_container)).getChildAt(0);
		menu(a, R.id.interupt_menu_item);
		assertEquals("\003", received(1));
		menu(a, R.id.disconnect_menu_item);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, client.getInputStream().read());
		waitFor(() -> item(a, R.id.connect_menu_item, false).isVisible());
		assertNotSame(banner, ((FrameLayout) a.findViewById(R.id.ad_view_container)).getChildAt(0));
	}

	@Test
	public void connectWhereNothingListensLeavesConnectShown() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		menu(a, R.id.disconnect_menu_item);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> item(a, R.id.connect_menu_item, false).isVisible());
		settings(a, "127.0.0.1", closed.getLocalPort() + "");
		menu(a, R.id.connect_menu_item);
		Thread.sleep(200);
		idle();
		assertTrue(item(a, R.id.connect_menu_item, false).isVisible());
	}
}
