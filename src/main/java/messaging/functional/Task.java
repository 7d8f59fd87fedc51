package messaging.functional;

/** A task run once for its result. */
public interface Task {
    Object call();
}
