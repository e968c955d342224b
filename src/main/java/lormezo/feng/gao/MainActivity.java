/*
 * Runs a telnet console screen. A text view shows what arrives through the TelnetMessage handler,
 * an edit field sends lines through TelnetAPIs, and on-screen keys send Tab and arrow codes.
 * Before each such action, a requested-command mode is set on that handler. The host and port
 * persist in a private preferences file as host$port$ and in a hostnames file with one host per
 * line, and they also travel through the saved instance state when the activity is recreated.
 * Connecting calls TelnetInit and then runs TelnetPumpMessage on its own thread. A banner ad loads
 * only once consent allows requests and its container has been laid out, and it is replaced after
 * each logout.
 */
package lormezo.feng.gao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import dallebex.feng.gao.TelnetAPIs;

public class MainActivity extends Activity {

	/**
	 * processHistoryCommand compares typed text against this word to empty the local display, but
	 * only while connected.
	 */
	public static final String CMD_CLEAR = "clear";
	
	/**
	 * Codes passed as the first argument of TelnetAPIs.TelnetInternalCmd to pick the internal
	 * command.
	 */
	private static final int LOGOUT 	= 1;
	private static final int INTERUPT 	= 2;
	private static final int ARROW_UP 	= 3;
	private static final int ARROW_DN 	= 4;
	private static final int CONSOLE_CLS 	= 5;
	private static final int CMD_TAB	= 6;

	private static final String EmptyStr = "";

	private static final char RETURN = '\r';
	
	private static final String TAG = "MyActivity";

	/**
	 * Set to true after each line or replayed command goes out through onClick_Send or
	 * processHistoryCommand; nothing in this class clears it.
	 */
	public boolean gCommandSent = false;
	
	private TextView  m_displayMessage;
	private EditText  m_mesg2send;
	private TelnetMessage m_receivedMessage;
	private String m_telnet_ip;
	/**
	 * 23 is the standard telnet port, and it is the fallback wherever a port is missing, zero or
	 * fails to parse.
	 */
	private int m_telnet_port = 23;
	/**
	 * True means the normal 14 size font; false means the 20 size font chosen from the context
	 * menu.
	 */
	private boolean m_use_default = true;
	/**
	 * When true, the keys layout is hidden and the menu offers to turn the keys back on.
	 */
	private boolean m_keys_off = false;
	private boolean m_stickykeyboard_off = false;
	private boolean m_connected = false;
	private RelativeLayout m_keysLayout;

	private AdView adview = null;
	private FrameLayout adContainerView = null;
	private final String PREMIUMVER = "market://details?id=lormezoPremium.example.dev";
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	// Set once the Mobile Ads SDK initialization has been started. Use
	// AtomicBoolean to keep the operation thread safe.
	private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

	/**
	 * Becomes true on the first global layout of the ad container; getAndSet makes the layout
	 * listener act only once.
	 */
	private AtomicBoolean initialLayoutComplete = new AtomicBoolean(false);
	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		// Loaded before initGui makes the first TelnetAPIs call, which registers the data handler.
		System.loadLibrary("mobiletelnetsdkjni");
		initGui(savedInstanceState);
	   
		// The banner is created without a size here; send_admob_request gives it one just before
		// loading.
		adContainerView = findViewById(R.id.ad_view_container);
		
		adview = new AdView(this);
		adview.setAdUnitId(AD_UNIT_ID);
		adContainerView.addView(adview);
		// Starts consent gathering; the first ad request waits for both consent and layout.
		admob_ump();
	}

	public void send_admob_request() {
		// Called from the layout listener, from initializeMobileAdsSdk and from showAd, so the
		// AdView must already be in the container.
		AdRequest adRequest = new AdRequest.Builder().build();

		AdSize adSize = getAdSize();
		// Set the adaptive ad size to the ad view.
		adview.setAdSize(adSize);
		// Start loading the ad in the background.
		adview.loadAd(adRequest);
	}
	
	public void admob_ump() {
		googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
		// The callback runs when consent gathering finishes; an error is only logged, and ads
		// still start if canRequestAds reports that earlier consent allows it.
		googleMobileAdsConsentManager.gatherConsent(this, consentError -> {
			if (consentError != null) {
				// Consent not obtained in current session.
				Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
			}
			if (googleMobileAdsConsentManager.canRequestAds()) {
				initializeMobileAdsSdk();
			}
			if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
				// Regenerate the options menu to include a privacy setting.
				invalidateOptionsMenu();
			}
		});
		
		// Attempt to load ads using consent obtained in the previous
		// session.
		if (googleMobileAdsConsentManager.canRequestAds()) {
			initializeMobileAdsSdk();
		}
		
		// Request the first ad once the ad container has been laid out.
		adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(
			() -> {
				// Whichever comes last, layout or SDK start, sends the request: this branch covers
				// layout after consent, and initializeMobileAdsSdk covers consent after layout.
				if (!initialLayoutComplete.getAndSet(true) && googleMobileAdsConsentManager.canRequestAds()) {
					send_admob_request();
				}
			}
		);
	}
	
	/**
	 * Initialize the Mobile Ads SDK if the SDK has not already been initialized.
	 */
	private void initializeMobileAdsSdk() {
		
		((MyApplication)(this.getApplication())).ok2showAd = true;
		
		// getAndSet turns only the first call through; later calls return before initializing
		// again or sending another request.
		if (isMobileAdsInitializeCalled.getAndSet(true)) {
			return;
		}
		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});
		
		// If layout finished before consent allowed ads, the layout listener skipped its request,
		// so it is sent here.
		if (initialLayoutComplete.get()) {
			send_admob_request();
		}
	}
	
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts the screen width from pixels to density-independent units. For example, 1080 px
		// at density 2.75 gives 392.7, which truncates to 392.
		int adWidth = (int) (widthPixels / density);

		// Anchored adaptive banner sized to the screen width.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	@Override
	protected void onDestroy() {
		// Passing false removes and destroys the banner without creating a new one.
		showAd(false);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The resource strings serve as bundle keys, and initGui reads them back with the same
		// keys. A null host is saved as an empty string, and a zero port as 23.
		outState.putString(getString(R.string.target_ip), m_telnet_ip == null ? EmptyStr : m_telnet_ip);
		outState.putInt(getString(R.string.target_port), m_telnet_port == 0 ? 23 : m_telnet_port);
		// The current host and port are also written to the preferences file, so a later fresh
		// start reads them back.
		if (m_telnet_ip != null && m_telnet_port != 0) {
			String settings[] = new String[]{m_telnet_ip,  m_telnet_port + EmptyStr};
			userSettings(false, settings);
		}
		outState.putBoolean("use_default", m_use_default);
		outState.putBoolean("keys_off", m_keys_off);
		outState.putBoolean("stickykeyboard_off", m_stickykeyboard_off);
		outState.putBoolean("connected", m_connected);
		// The handler's last message is saved so that initGui can replay it into the display after
		// recreation.
		outState.putString("lastMessage", m_receivedMessage != null ? m_receivedMessage.getLastMessage() :EmptyStr);
		super.onSaveInstanceState(outState);
	}

	/** Create the options menu, and show the privacy menu item if necessary. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem menuItem = menu.findItem(R.id.privacy_settings);
		// The privacy item appears only when the consent manager reports that privacy options are
		// required; the consent callback invalidates the menu so this runs again.
		menuItem.setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());
		return true;
	}

	/** Update menu titles and visibility from the current state. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			MenuItem menuItem = menu.findItem(R.id.keys_menu_item);
			// Each title names the action that the item will perform, which is the opposite of the
			// current state. Connect and disconnect are shown exclusively according to
			// m_connected.
			menuItem.setTitle(getString(m_keys_off ? R.string.keys_on : R.string.keys_off));
			
			menuItem = menu.findItem(R.id.stickykeyboard_menu_item);
			menuItem.setTitle(getString(m_stickykeyboard_off ? R.string.stickykeyboard_on : R.string.stickykeyboard_off));
			
			menuItem = menu.findItem(R.id.connect_menu_item);
			menuItem.setVisible( ! m_connected);
			
			menuItem = menu.findItem(R.id.disconnect_menu_item);
			menuItem.setVisible(m_connected);
		}
		return true;
	}
	
	/* Creates the menu items */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.context_menu, menu);
		
		MenuItem menuItem = menu.findItem(R.id.context_menu_big_font);
		// Only the font option that differs from the current one is offered.
		menuItem.setVisible(m_use_default);
		
		menuItem = menu.findItem(R.id.context_menu_normal_font);
		menuItem.setVisible(! m_use_default);
	}
	
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.telnet_menu_item) {
			// The second argument selects the dialog content: 0 shows the host and port editor,
			// and 1 shows the about text.
			ShowTelnetSettingDialog(getString(R.string.telnet_setting), 0);
		} else if (item.getItemId() == R.id.connect_menu_item) {
			startTelnet();
		} else if (item.getItemId() == R.id.disconnect_menu_item) {
			ShowConfirmDialog(getString(R.string.confirm_title), getString(R.string.confirm_disconnect));
		} else if (item.getItemId() == R.id.interupt_menu_item) {
			TelnetAPIs.TelnetInternalCmd(INTERUPT, EmptyStr);
		} else if (item.getItemId() == R.id.keys_menu_item) {
			// toggleKeys gets the old value: keys that were off become visible. The flag is
			// flipped afterwards.
			toggleKeys(m_keys_off);
			m_keys_off = ! m_keys_off;
		} else if (item.getItemId() == R.id.stickykeyboard_menu_item) {
			m_stickykeyboard_off = ! m_stickykeyboard_off;
			if (m_stickykeyboard_off) {
				Toast.makeText(this, getString(R.string.msg_sticky_off), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.msg_sticky_on), Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == R.id.about_menu_item) {
			ShowTelnetSettingDialog(getString(R.string.about), 1);
		} else if (item.getItemId() == R.id.premium_menu_item) {
			gotoPremium();
		} else if (item.getItemId() == R.id.privacy_settings) {
			// The callback only shows a toast when the form reports an error.
			googleMobileAdsConsentManager.showPrivacyOptionsForm(
			this, consentError -> {
				if (consentError != null) {
					Toast.makeText(this, consentError.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // 20 is the large font and 14 the normal one, matching the size initGui restores when
        // m_use_default is false.
        switch (item.getItemId()) {
        case R.id.context_menu_big_font:
        	m_use_default = false;
        	m_displayMessage.setTextSize(20);
        	break; 
            
        case R.id.context_menu_normal_font:
        	m_use_default = true;
        	m_displayMessage.setTextSize(14);
        	break;
        	
        case R.id.context_menu_copy:
        	ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        	clipboard.setText(m_displayMessage.getText());
        	break;
        }
        return true;
    }

	public boolean getStickyKeyboardStatus() {
		return m_stickykeyboard_off;
	}

	/**
	 * Runs from the send button and from the editor listener. A typed line that repeats the stored
	 * history command is replayed by processHistoryCommand instead of being sent here.
	 */
	public void onClick_Send(View view) {
		if (m_mesg2send != null && m_mesg2send.getText() != null) {
			String userCmd = m_mesg2send.getText().toString().trim();
			if (processHistoryCommand(userCmd)) {
				return;
			} else if (userCmd.length() > 0) {
				TelnetAPIs.TelnetSend(userCmd);
			} else {
				// When the trimmed text is empty, the raw field text is sent, so an empty or
				// whitespace-only line still goes out.
				TelnetAPIs.TelnetSend(m_mesg2send.getText().toString());
			}
			gCommandSent = true;
		}
	}

	/**
	 * With a bundle, state comes from the saved instance state. Without one, the host and port
	 * come from the preferences file.
	 */
	private void initGui(Bundle bundle) {
		String lastMessage = EmptyStr;
		if (bundle != null) {
			m_telnet_ip = bundle.getString(getString(R.string.target_ip));
			m_telnet_port = bundle.getInt(getString(R.string.target_port));
			m_use_default = bundle.getBoolean("use_default");
			m_keys_off = bundle.getBoolean("keys_off");
			m_stickykeyboard_off = bundle.getBoolean("stickykeyboard_off");
			m_connected = bundle.getBoolean("connected");
			lastMessage = bundle.getString("lastMessage");
		} else {
			// The array starts with empty strings, so a missing or unparsable file leaves an empty
			// host.
			String settings[] = new String[2];
			settings[0] = "";
			settings[1] = "";
			userSettings(true, settings);
			try {
				m_telnet_ip = settings[0];
				// An empty or non-numeric saved port makes parseInt throw, and the port falls back
				// to 23.
				m_telnet_port = Integer.parseInt(settings[1]);
			} catch(Exception ex) {
				m_telnet_port = 23;
			}
		}

		m_mesg2send = findViewById(R.id.msg2send);
		addEdit2SendListener(m_mesg2send);
		
		m_displayMessage = findViewById(R.id.text1);
		registerForContextMenu(m_displayMessage);
		
		m_keysLayout = findViewById(R.id.keysLayout);
		// The keys layout is hidden first, then shown again unless the restored flag says keys are
		// off.
		m_keysLayout.setVisibility(View.GONE);

		if ( ! m_use_default) {
        	m_displayMessage.setTextSize(20);
        }
		
		if ( ! m_keys_off) {
			m_keysLayout.setVisibility(View.VISIBLE);
		}
		
	    // The handler receives the display and input views plus this activity, and it is
	    // registered with TelnetAPIs as the data handler for incoming telnet data.
	    m_receivedMessage = new TelnetMessage(m_displayMessage, m_mesg2send, this);
		TelnetAPIs.TelnetSetDataHandler(m_receivedMessage);
		// A non-empty restored message is fed back through the handler to refill the display.
		if (lastMessage.length() > 0 && m_receivedMessage != null) {
			m_receivedMessage.notificationHandler(lastMessage);
		}
	}
	
	/**
	 * The listener is attached to m_mesg2send.
	 */
	private void addEdit2SendListener(EditText editText) {
		m_mesg2send.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textview, int actionId, KeyEvent keyEvent) {
				// The keyboard's Done action and a plain Enter key-down both send. Shift+Enter
				// returns false and falls through to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClick_Send(m_mesg2send);
					return true;
				}
		        if ((keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if ( ! keyEvent.isShiftPressed()) {
				        onClick_Send(m_mesg2send);
				        return true;
					}
				}
				return false;
			}
		});
	}
	
	private void startTelnet() {
		// Without a host, the user only gets a toast, and no connection is attempted.
		if (m_telnet_ip == null || m_telnet_ip.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.need_ip), Toast.LENGTH_LONG).show();
		} else {
			// The display is cleared and the mode reset to normal before TelnetInit, so the new
			// session starts on an empty console.
			m_displayMessage.setText(EmptyStr);

			m_receivedMessage.setRequestedCommand(ECommands.ECmd_Normal);
			TelnetAPIs.TelnetInit(m_telnet_ip, m_telnet_port);
			startPumpingTelnetMessages();
		}
	}
	
	/**
	 * TelnetPumpMessage runs on a separate thread named "pumper" rather than on the UI thread. Any
	 * exception it throws is discarded, which ends the thread.
	 */
	private void startPumpingTelnetMessages() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					TelnetAPIs.TelnetPumpMessage();
				} catch (Exception e) {
				}
			}
		};
		
		Thread pump = new Thread(runnable, "pumper");
		pump.start();
	}
	
	/**
	 * A value of 1 for about builds a read-only HTML about view. Any other value builds the host
	 * combo box and numeric port field, and only a value of 0 adds Cancel and Remove and saves on
	 * OK.
	 */
	private void ShowTelnetSettingDialog(String title, final int about) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundColor(Color.BLACK);
		alert.setTitle(title);

		final TextView aboutText = new TextView(this);
		final TextView ipText = new TextView(this);
		final CComboBox ip = new CComboBox(this);
		final TextView portText = new TextView(this);
		final EditText port = new EditText(this);
		
		if (about == 1) {
			linearLayout.addView(aboutText);
			aboutText.setTextColor(Color.WHITE);
			aboutText.setText(Html.fromHtml(getString(R.string.about_details)));
		} else {
			port.setSingleLine();
			ip.setBackgroundColor(Color.WHITE);
			port.setBackgroundColor(Color.WHITE);
			ip.setTextColor(Color.BLACK);
			port.setTextColor(Color.BLACK);
			
			ipText.setTextColor(Color.WHITE);
			ipText.setPadding(5, 5, 5, 5);
			
			portText.setTextColor(Color.WHITE);
			portText.setPadding(5, 5, 5, 5);

			port.setInputType(InputType.TYPE_CLASS_NUMBER);
			ipText.setText(getString(R.string.target_ip));
			portText.setText(getString(R.string.target_port));
			
			linearLayout.addView(ipText);
			linearLayout.addView(ip);
			linearLayout.addView(portText);
			linearLayout.addView(port);
			
			if (m_telnet_ip != null && m_telnet_ip.length() > 0) {
				ip.setText(m_telnet_ip);
				// The cursor is placed after the existing host text.
				ip.setSelection(m_telnet_ip.length());
			} else {
				ip.setText(EmptyStr);
			}
			// The suggestions come from the hostnames file, with the current host listed first.
			ip.setSuggestionSource(hostNames(true, null));

			// A zero port is replaced with 23 in the field itself before the dialog shows it.
			if (m_telnet_port == 0) m_telnet_port = 23;			
			port.setText(m_telnet_port + EmptyStr);
		} 
		
		alert.setView(linearLayout);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
 			public void onClick(DialogInterface dialog, int id) {
 				// OK saves only in the settings dialog. The host is trimmed, and a blank or
 				// non-numeric port becomes 23. Both files are rewritten, and the combo box items
 				// become the new host list.
 				if (about == 0) {
 					m_telnet_ip = ip.getText().toString().trim();
 					try {
 						m_telnet_port = Integer.parseInt(port.getText().toString());
 					} catch (Exception e) {
 						m_telnet_port = 23;
 					}

 					String settings[] = new String[]{m_telnet_ip,  m_telnet_port + EmptyStr};
 					userSettings(false, settings);
 					hostNames(false, ip.getItems());
 				}
			}
		});

		if (about == 0) {
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	 			public void onClick(DialogInterface dialog, int id) {
				}
			});
			
			// The empty listener only makes the dialog show the Remove button; its real handler is
			// attached after show.
			alert.setNeutralButton(getString(R.string.remove_ip), new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int id) {			
					}
					});
		}
		
		final AlertDialog alertDialog = alert.create();
		alertDialog.show();
		
		// Attaching the handler directly to the shown button replaces the dialog's own click
		// handling. The settings dialog therefore stays open while the removal is confirmed.
		alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
	            new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShowRemoveConfirmDialog(ip, getString(R.string.confirm_remove));
					}
            });
		
		// This makes links in the about HTML clickable.
		aboutText.setMovementMethod(LinkMovementMethod.getInstance()); 
	}
	
	private void ShowConfirmDialog(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);
		alert.setMessage(message);

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
 			public void onClick(DialogInterface dialog, int id) {
 				// Confirming disconnect first clears the remote console with the stored history
 				// command, resets the mode, then sends LOGOUT. After that the banner is replaced.
 				clearRemoteConsole(m_receivedMessage.getHistoryCommand());
 				m_receivedMessage.setRequestedCommand(ECommands.ECmd_Normal);
 				TelnetAPIs.TelnetInternalCmd(LOGOUT, EmptyStr);
 				showAd(true);
 			}
 			});
		alert.show();
	}
	
	private void userSettings(boolean read, String[] setting) {
		final String GLUE = "$";
		final String USERSETTINGS = "preferences";
		byte[] buf;
		String data;
		FileOutputStream stream;

		try {
			if (read) {
				// At most 256 bytes are read; unused bytes stay zero and become trailing
				// characters in the decoded string.
				buf = new byte[256];
				FileInputStream fin = getBaseContext().openFileInput(USERSETTINGS);
				if (fin == null) {
					return;
				}

				//read chars from file
				fin.read(buf);
				fin.close();
				data = new String(buf, "UTF-8");
				if (data.contains(GLUE)) {
					int end = data.indexOf(GLUE);
					int begin = data.lastIndexOf(GLUE);
					if ((end < begin) && (begin < data.length())) {
						setting[0] = data.substring(0, end);
						setting[1] = data.substring(end + 1, begin);
					}
				}
			} else {
				// Any array other than exactly two elements is ignored, because both entries are
				// written.
				if (setting == null || setting.length != 2) {
					return;
				}
				// The file is deleted and recreated, so it only ever holds the latest host and
				// port.
				getBaseContext().deleteFile(USERSETTINGS);

				stream = getBaseContext().openFileOutput(USERSETTINGS, Context.MODE_PRIVATE);
				String writeStr = setting[0].trim() + GLUE + setting[1].trim() + GLUE;
				stream.write(writeStr.getBytes("UTF-8"));
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter shadows the field and holds its value before the toggle: true shows the keys.
	 */
	private void toggleKeys(boolean m_keys_off) {
		m_keysLayout.setVisibility(m_keys_off ? View.VISIBLE : View.GONE);
	}

	/**
	 * An empty or null history command sends nothing.
	 */
	private void clearRemoteConsole(String cmd) {
		if (cmd != null && cmd.length() > 0) {
			TelnetAPIs.TelnetInternalCmd(CONSOLE_CLS, cmd);
		}
	}
	
	/**
	 * Confirming removes the combo box's selected entry. The hostnames file is only rewritten when
	 * the settings dialog's OK is pressed.
	 */
	private void ShowRemoveConfirmDialog(final CComboBox ipIn, String confirm) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.confirm_title));
		alert.setMessage(confirm);

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
				}
			});
		
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
 			public void onClick(DialogInterface dialog, int id) {
 				ipIn.removeSelectedItem();
			}
			});
		alert.show();
	}
	
	/**
	 * A true value for read returns the current host followed by every other line of the hostnames
	 * file, and a missing file gives just the current host. Otherwise the file is rewritten from
	 * hosts, and an empty list is returned.
	 */
	private ArrayList<String> hostNames(boolean read, String[] hosts) {
		final String HOSTNAMES = "hostnames";
		String files, ip;
		FileWriter fw;
		BufferedReader br;
		ArrayList<String> hostList = new ArrayList<String>();
		
		try {
			// The app's files directory is used, so FileWriter and FileReader reach the same file
			// that deleteFile removes.
			files = getFilesDir().getAbsolutePath();
			if (!files.endsWith("/")) {
				files = files + "/";
			}
			if (!read) {
				if (hosts == null) {
					return hostList;
				}
				getBaseContext().deleteFile(HOSTNAMES);
				fw = new FileWriter(files + HOSTNAMES);

				// The current host is always written first, and it is skipped when met again in
				// hosts, so it appears once and leads the list.
				if (m_telnet_ip != null && m_telnet_ip.length() > 0) {
					fw.write(m_telnet_ip + "\n");
				}
				
				// Blank entries are skipped. When there is no current host, every entry is
				// skipped.
				for (int i = 0; i < hosts.length; i++) {
					if (hosts[i] == null || hosts[i].trim().length() == 0) {
						continue;
					}

					//current ip already been in the hostlist
					if (m_telnet_ip == null || hosts[i].contentEquals(m_telnet_ip)) {
						continue;
					}
					fw.write(hosts[i] + "\n");
				}
				fw.close();
			} else {
				try {
					if (m_telnet_ip != null && m_telnet_ip.length() > 0) {
						hostList.add(m_telnet_ip);
					}
					br = new BufferedReader(new FileReader(files + HOSTNAMES));
					// Lines equal to the current host are skipped, because that host was already
					// added first.
					while ((ip = br.readLine()) != null) {
						//current ip already been in the hostlist
						if (ip.contentEquals(m_telnet_ip)) {
							continue;
						}
						hostList.add(ip);
					}
					br.close();
				} catch (FileNotFoundException ex) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hostList;
	}
	
	/**
	 * Always resets the mode to normal first. Typing clear while connected empties the local
	 * display. Returns true only when the typed text repeats the stored history command.
	 */
	private boolean processHistoryCommand(String userCmd) {
		m_receivedMessage.setRequestedCommand(ECommands.ECmd_Normal);
		
		//clear console
		if (m_connected && userCmd.contentEquals(CMD_CLEAR)) {
			m_displayMessage.setText(EmptyStr);
		}

		if (m_receivedMessage.getHistoryCommand() != null && m_receivedMessage.getHistoryCommand().length() > 0) {
			if (userCmd.contentEquals(m_receivedMessage.getHistoryCommand())) {
				// A repeated history command is replayed through the handler, and an empty line is
				// sent instead of the text.
				m_receivedMessage.notificationHandler(m_receivedMessage.getHistoryCommand());
     			TelnetAPIs.TelnetSend(EmptyStr);
				gCommandSent = true;
				return true;
			}
			// Any other text first clears the remote console with the old history command. It then
			// returns false so the caller sends the text.
			clearRemoteConsole(m_receivedMessage.getHistoryCommand());
		}
		return false;
	}
	
	/**
	 * The input is emptied and the trimmed text stored as the history command, with the mode set
	 * to Tab. For example, ls /us sends ls /us followed by a tab. Pressing Tab again with the same
	 * text sends only a tab.
	 */
	public void onClick_Tab(View view) {
		String userCmd = m_mesg2send.getText().toString().trim();
		m_mesg2send.setText(EmptyStr);
		if (userCmd.length() > 0) {
			String historyCmd = m_receivedMessage.getHistoryCommand();
			m_receivedMessage.setHistoryCommand(userCmd);
			m_receivedMessage.setRequestedCommand(ECommands.ECmd_Tab);
			// A new command first clears the remote console with the previous one, if there was
			// one.
			if (!historyCmd.contentEquals(userCmd)) {
				if (historyCmd.length() > 0) {
					clearRemoteConsole(historyCmd);
				}
				TelnetAPIs.TelnetInternalCmd(CMD_TAB, userCmd + '\t');
			} else {
				TelnetAPIs.TelnetInternalCmd(CMD_TAB, '\t' + EmptyStr);
			}
		}
	}

	/**
	 * The mode is set before the internal command, so the handler knows the reply belongs to an
	 * arrow key.
	 */
	public void onClick_Up(View view) {
		m_receivedMessage.setRequestedCommand(ECommands.ECmd_Arrow_Up);
		TelnetAPIs.TelnetInternalCmd(ARROW_UP, EmptyStr);	
	}
	
	public void onClick_Down(View view) {
		m_receivedMessage.setRequestedCommand(ECommands.ECmd_Arrow_Dn);
		TelnetAPIs.TelnetInternalCmd(ARROW_DN, EmptyStr);
	}
	
	public boolean getConnectionStatus() {
		return m_connected;
	}
	
	/**
	 * Updates the flag that decides which of connect and disconnect the options menu shows.
	 */
	public void updateConnectionStatus(boolean status) {
		m_connected = status;
	}
	
	private void gotoPremium() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(PREMIUMVER));
		startActivity(intent);
	}
	
	/**
	 * Takes the banner out and destroys it. With createAdview, and only when ads may show, a new
	 * AdView takes its place, since an AdView takes its size only once.
	 */
	private void showAd(boolean createAdview) {
		// Creating a banner requires ok2showAd, which initializeMobileAdsSdk sets. Without it, the
		// existing banner is left untouched.
		if (createAdview && ! ((MyApplication)(this.getApplication())).ok2showAd) {
			return;
		}
		// The old AdView is removed from the container before it is destroyed. A new one is then
		// added and loaded through send_admob_request.
		adContainerView.removeView(adview);
		adview.destroy();
		if (createAdview) {
			adview = new AdView(this);
			adview.setAdUnitId(AD_UNIT_ID);
			adContainerView.addView(adview);
			send_admob_request();
		}
	}
}
