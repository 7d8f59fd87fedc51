// Stand-in for the Flutter embedding's message handler (not served here): what a channel name is
// bound to on the engine's messenger. Each incoming message is answered once through the reply sink.
package messaging.channel;

import app.lifecycle.ReplySink;

public interface MethodHandler {
    void handle(Object call, ReplySink reply);
}
