/*
 * Callback that receives the current network type and roaming flag.
 */
package v1;

public interface ConnectivityListener {
    /**
     * type is a ConnectivityManager network type, or -1 when there is no connection.
     */
    void onConnectivityChanged(int type, boolean roaming);
}
