// Stand-in for Flutter's EventChannel (the Flutter engine is not served here). The Dart side sends
// MethodCall("listen") or MethodCall("cancel") under the channel's name. After a listen, each event
// goes back through the reply sink of that listen call: [event] for success, [code, message,
// details] for error, null at the end of the stream. A cancel is answered with [null].
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        reply.send(new ArrayList<>(Collections.singletonList(event)));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.send(new ArrayList<>(Arrays.asList(errorCode, errorMessage, errorDetails)));
                    }

                    @Override
                    public void endOfStream() {
                        reply.send(null);
                    }
                });
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                reply.send(new ArrayList<>(Collections.singletonList(null)));
            }
        });
    }
}
