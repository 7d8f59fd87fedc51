package messaging.functional;

/** A one-argument callback; Kotlin calls it as a function and builds it from lambdas. */
public interface Callback {
    void invoke(Object value);
}
