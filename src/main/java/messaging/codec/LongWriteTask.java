package messaging.codec;

import messaging.store.PreferenceKey;

// Edit block that stores a long under a preference key.
public final class LongWriteTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final long value;
    public final PreferenceKey key;

    public LongWriteTask(PreferenceKey key, long value, kotlin.coroutines.Continuation completion) {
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
        ((messaging.store.PreferenceWriter) this.writer).put(key, Long.valueOf(value));
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object preferenceWriter, Object continuation) {
        // Each invocation builds a fresh task bound to the given writer, so repeated invocations
        // never share writer state.
        return ((LongWriteTask)create(preferenceWriter, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object preferenceWriter, kotlin.coroutines.Continuation completion) {
        LongWriteTask task = new LongWriteTask(key, value, completion);
        task.writer = preferenceWriter;
        return task;
    }
}
