/*
 * Callback contract: one method takes received text, the other an integer connection status.
 */
package dallebex.feng.gao;

public interface TelnetNotification {
    public void notificationHandler(String str);
    public void notificationConnectionStatus(int connStatus);
}
