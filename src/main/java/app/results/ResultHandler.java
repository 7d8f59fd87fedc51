package app.results;

/** Receives an operation's result value or its error message. */
public interface ResultHandler {
    void invoke(Object value);
}
