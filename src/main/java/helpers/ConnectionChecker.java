package helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online before the app asks the game server for anything.
 */
public class ConnectionChecker {

    Context context;

    public ConnectionChecker(Context context) {
        this.context = context;
    }

    // True when the active network is connected; no active network counts as offline.
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
