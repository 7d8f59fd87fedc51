package messaging.codec;

import messaging.store.PreferenceKey;

// Edit block that stores a double under a preference key.
public final class DoubleWriteTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final double value;
    public final PreferenceKey key;

    public DoubleWriteTask(PreferenceKey key, double value, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.key = key;
        this.value = value;
    }

    /**
     * Assigned only in create(), and invokeSuspend needs it to hold a PreferenceWriter. An
     * instance built directly by the constructor has it null.
     */
    public Object writer;
    @Override
    public Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        ((messaging.store.PreferenceWriter) this.writer).put(key, java.lang.Double.valueOf(value));
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object preferenceWriter, Object continuation) {
        // Each invocation builds a fresh task bound to the given writer, so repeated invocations
        // never share writer state.
        return ((DoubleWriteTask)create(preferenceWriter, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object preferenceWriter, kotlin.coroutines.Continuation completion) {
        DoubleWriteTask task = new DoubleWriteTask(key, value, completion);
        task.writer = preferenceWriter;
        return task;
    }
}
