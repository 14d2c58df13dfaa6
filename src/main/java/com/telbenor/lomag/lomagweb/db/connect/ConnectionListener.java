/*
 * Callback pair through which ConnectingAsyncTask reports the start and the result of a connection
 * attempt.
 */
package com.telbenor.lomag.lomagweb.db.connect;

import com.telbenor.lomag.lomagweb.db.enums.ConnectionResultEnum;

public interface ConnectionListener {
    void onFinishConnecting(ConnectionResultEnum result, boolean reconnect, String serverName);
    void onStartConnecting();
}
