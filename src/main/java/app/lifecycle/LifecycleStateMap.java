/*
 * Fills a table, once at class load, from each LifecycleState ordinal to a fixed index from 1 to
 * 5.
 */
package app.lifecycle;

/**
 * Maps each {@link LifecycleState} constant to a stable switch index.
 */
public abstract class LifecycleStateMap {
    /**
     * Sized to the constant count; any state not assigned below keeps index 0.
     */
    public static final int[] SWITCH_INDICES = new int[LifecycleState.values().length];

    static {
        // A separate try per constant lets one missing at run time leave only its slot at 0.
        try {
            SWITCH_INDICES[LifecycleState.RESUMED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SWITCH_INDICES[LifecycleState.INACTIVE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SWITCH_INDICES[LifecycleState.HIDDEN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SWITCH_INDICES[LifecycleState.PAUSED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            SWITCH_INDICES[LifecycleState.DETACHED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
