/*
 * Task that completes a method-channel call with a null success value and then returns the Kotlin
 * Unit singleton.
 */
package app.ble2;

import io.flutter.plugin.common.MethodChannel;
import messaging.functional.Task;

/** Replies success to a pending method result. */
public final class SuccessReplyTask implements Task {
    public final int index;
    public final MethodChannel.Result result;

    public SuccessReplyTask(MethodChannel.Result result, int index) {
        this.index = index;
        this.result = result;
    }

    @Override
    public Object call() {
        // Both branches do the same thing, so the index does not change the outcome. Each call
        // replies, so a task should run at most once per result.
        switch (index) {
            case 0:
                result.success(null); return kotlin.Unit.INSTANCE;
            default:
                result.success(null); return kotlin.Unit.INSTANCE;
        }
    }
}
