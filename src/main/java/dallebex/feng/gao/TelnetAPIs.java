/*
 * Wraps native telnet functions as static methods and keeps a single shared TelnetNotification
 * handler in a static field.
 */
package dallebex.feng.gao;

public class TelnetAPIs {

	static TelnetNotification onReceivedData = null;
	public static void TelnetSetDataHandler(TelnetNotification dataHandler)
	{
		// Replaces any earlier handler; passing null clears it.
		onReceivedData = dataHandler;
	}
	public native static int TelnetInit(String serverIP, int port);
	public native static void TelnetPumpMessage();
	public native static int TelnetSend(String data);
	public native static int TelnetInternalCmd(int cmdType, String cmdValue);
}
