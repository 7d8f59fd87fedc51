// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served here). Messages are plain
// objects instead of encoded bytes: a message sent under a channel name reaches the handler
// registered under that name, and its reply is handed back to the sender's reply sink.
package io.flutter.plugin.common;

import app.lifecycle.ReplySink;
import messaging.channel.MethodHandler;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodHandler handler);

    void send(String channel, Object message, ReplySink callback);
}
