/*
 * Adapts connection callbacks to a ConnectionListener by passing onConnected, and
 * onConnectionSuspended with its cause code, straight through to the wrapped listener.
 */
package app.core;

import client.ConnectionListener;

public final class ConnectionForwarder implements ConnectionEvents.ConnectionCallbacks {

    public final ConnectionListener listener;

    public ConnectionForwarder(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnected() {
        this.listener.onConnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        this.listener.onConnectionSuspended(cause);
    }
}
