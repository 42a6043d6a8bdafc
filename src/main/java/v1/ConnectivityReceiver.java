/*
 * Registers itself on the application context for connectivity broadcasts and turns each one, plus
 * an immediate check at start, into a call to its listener. setListener must come before start for
 * the first report to be delivered.
 */
package v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the device's connectivity and reports it to its listener: once at start, then on each
 * change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private ConnectivityListener listener;

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    public void start(Context context) {
        Context app = context.getApplicationContext();

        app.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        report(app);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        report(context);
    }

    private void report(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;

        if (listener != null) {
            // A network that exists but is not connected is reported like no network: type -1 and
            // not roaming.
            if (info != null && info.isConnected())
                listener.onConnectivityChanged(info.getType(), info.isRoaming());
            else
                listener.onConnectivityChanged(-1, false);
        }
    }
}
