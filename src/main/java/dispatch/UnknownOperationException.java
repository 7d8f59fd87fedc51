package dispatch;

/** Thrown when an operation matches none of the known kinds. */
public final class UnknownOperationException extends RuntimeException {
    public UnknownOperationException(int index) {
        super("Unknown operation " + index);
    }
}
