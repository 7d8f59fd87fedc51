// Stand-in for the Flutter embedding's message reply (not served here): hands one reply message back
// to the side that sent the message.
package app.lifecycle;

public interface ReplySink {
    void send(Object reply);
}
