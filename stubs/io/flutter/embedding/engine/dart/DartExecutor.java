// Stand-in for the Flutter engine's DartExecutor (the engine is not served here). It is the engine's
// messenger: it keeps one handler per channel name and routes each message sent under that name to
// it. There is no Dart VM: whoever plays the Dart side calls send() with a channel name.
package io.flutter.embedding.engine.dart;

import app.lifecycle.ReplySink;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.TreeMap;
import messaging.channel.MethodHandler;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodHandler> handlers = new TreeMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The channel names that have a handler, in name order. */
    public Iterable<String> getChannels() {
        return handlers.keySet();
    }

    @Override
    public void setMessageHandler(String channel, MethodHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, ReplySink callback) {
        MethodHandler handler = handlers.get(channel);
        ReplySink reply = callback == null ? r -> { } : callback;
        if (handler == null) {
            reply.send(null);
        } else {
            handler.handle(message, reply);
        }
    }
}
