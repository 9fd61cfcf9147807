/*
 * Adapts a connection-failure callback by handing the ConnectionResult unchanged to the wrapped
 * ResultListener.
 */
package app.core;

import connection.ConnectionResult;
import client.ResultListener;

public final class ResultForwarder implements ConnectionEvents.ConnectionFailedListener {

    public final ResultListener listener;

    public ResultForwarder(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        this.listener.onConnectionFailed(result);
    }
}
