/*
 * One OkHttpClient shared by the XMDS calls, the version fetch and the push WebSocket.
 */
package uk.org.xibo.xmds;

import okhttp3.OkHttpClient;

public final class HttpClients {
    public static final OkHttpClient sharedClient = new OkHttpClient();
}
