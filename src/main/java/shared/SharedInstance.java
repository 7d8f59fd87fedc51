package shared;

import android.content.Context;

/** The process-wide object InstanceProvider hands out, made from the application context. */
public final class SharedInstance {
    public final Context context;

    public SharedInstance(Context context) {
        this.context = context;
    }
}
