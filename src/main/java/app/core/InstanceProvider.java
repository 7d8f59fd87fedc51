package app.core;

import android.content.Context;

import shared.SharedInstance;

/**
 * Provides a single {@link SharedInstance}, created lazily on the first call to
 * {@link #getInstance(Context)} from the application context (or the given
 * context if it has none) and cached under a lock for all later calls.
 */
public final class InstanceProvider {

    public final static InstanceProvider instance = new InstanceProvider();
    
    public SharedInstance cache = null;

    public static SharedInstance getInstance(Context context) {
        // Locking on the singleton means concurrent first calls create only one SharedInstance,
        // and later calls ignore their context.
        synchronized(instance) {
            if(instance.cache == null) {
                // A null context throws here; the application context keeps a short-lived context
                // out of the cache.
                Context safeContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
                instance.cache = new SharedInstance(safeContext);
            }
            return instance.cache;
        }
    }
}
