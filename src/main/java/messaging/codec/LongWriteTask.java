package messaging.codec;

import messaging.store.PreferenceKey;

// Edit block that stores a long under a preference key.
public final class LongWriteTask extends messaging.coroutines.SuspendLambda implements messaging.functional.SuspendBlock {
    public final long value;
    public final PreferenceKey prefs;

    public LongWriteTask(PreferenceKey prefs, long value, messaging.coroutines.Continuation completion) {
        super(2, completion);
        this.prefs = prefs;
        this.value = value;
    }

    /**
     * Assigned only in create(), and invokeSuspend needs it to hold a PreferenceWriter. An
     * instance built directly by the constructor has it null.
     */
    public Object builder;
    @Override
    public Object invokeSuspend(Object result) {
        messaging.coroutines.CoroutineSingletons coroutine_suspended = messaging.coroutines.CoroutineSingletons.COROUTINE_SUSPENDED;
        messaging.support.Results.throwOnFailure(result);
        ((messaging.store.PreferenceWriter) this.builder).put(prefs, Long.valueOf(value));
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object preferenceWriter, Object continuation) {
        // Each invocation builds a fresh task bound to the given writer, so repeated invocations
        // never share builder state.
        return ((LongWriteTask)create((messaging.coroutines.Continuation) continuation, preferenceWriter)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final messaging.coroutines.Continuation create(messaging.coroutines.Continuation completion, Object preferenceWriter) {
        LongWriteTask response = new LongWriteTask(prefs, value, completion);
        response.builder = preferenceWriter;
        return response;
    }
}
