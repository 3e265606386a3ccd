/*
 * Callback for a parsed JSON message together with a socket channel; LDFConnection stores
 * instances by their hashCode.
 */
package IMClient.UserHandler;

import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public interface Handler {
    void handle(JSONObject jsonRead, SocketChannel socketChannel);
}
