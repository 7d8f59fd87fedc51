package app.ble2;

import java.util.ArrayDeque;
import java.util.Map;
import io.flutter.plugin.common.EventChannel.EventSink;

/**
 * Delivers an event map to its sink; state events are buffered while no state
 * sink is attached.
 */
public final class EventDispatcher implements Runnable {
    public final int index;
    public final Object payload;

    public EventDispatcher(Map payload, int index) {
        this.index = index;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Index 0 goes to the state sink and is buffered when that sink is absent. Any other index
        // goes to the event sink and is dropped when none is attached.
        switch (index) {
            case 0: {
                EventSink sink = NativeBleManager.stateSink;
                if (sink != null) {
                    sink.success(payload);
                } else {
                    ArrayDeque<Object> queue = NativeBleManager.pendingQueue;
                    // Drop the oldest buffered event once 512 are held.
                    if (queue.size() >= 512
                               && !queue.isEmpty()) {
                        // One entry is removed before each add, so the buffer never holds more
                        // than 512.
                        queue.removeFirst();
                    }
                    queue.addLast(payload);
                }
                break;
            }
            default: {
                EventSink sink = NativeBleManager.eventSink;
                if (sink != null) {
                    sink.success(payload);
                }
                break;
            }
        }
    }
}
