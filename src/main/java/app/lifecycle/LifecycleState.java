package app.lifecycle;

/** The app's lifecycle states, as LifecycleStateMap indexes them. */
public enum LifecycleState {
    RESUMED,
    INACTIVE,
    HIDDEN,
    PAUSED,
    DETACHED
}
