package messaging.support;

import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;

/** Error replies for the message channels. */
public final class Failures {
    /** [code, message, details]: the exception's class name, its message and its stack trace. */
    public static ArrayList<Object> toList(Throwable exception) {
        return new ArrayList<>(Arrays.asList(exception.getClass().getSimpleName(), exception.getMessage(), Log.getStackTraceString(exception)));
    }
}
