package lormezo.feng.gao;

import android.app.Application;

public class MyApplication extends Application {

	/** Set by MainActivity once consent allows ads to be requested. */
	public boolean ok2showAd = false;
}
