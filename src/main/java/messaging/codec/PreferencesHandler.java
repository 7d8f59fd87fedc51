/*
 * Method-channel handler for preference writes, where the index picks one of nine operations. Each
 * case reads the key from position 0 of the argument list and the value from position 1. It runs
 * the write inside a try block and puts the result at position 0 of a fresh list, or swaps in the
 * error list built by Failures.toList. It then sends that list through the reply sink exactly
 * once.
 */
package messaging.codec;

import java.util.ArrayList;
import java.util.List;
import app.lifecycle.ReplySink;
import messaging.channel.MethodHandler;
import messaging.support.Failures;

/** SharedPreferences method handler that replies with the result or the error. */
public final class PreferencesHandler implements MethodHandler {
    /**
     * Fixed at construction; it picks which write this handler instance performs for every call.
     */
    public final int index;
    /**
     * Gives access to the SharedPreferences instance, the list codec and the helper writes used by
     * several cases.
     */
    public final PreferencesStore store;

    public PreferencesHandler(PreferencesStore store, int index) {
        this.index = index;
        this.store = store;
    }

    @Override
    public void handle(Object call, ReplySink reply) {
        switch (index) {
            // Removes the key; the reply carries the boolean from commit, so a failed disk write
            // shows up as false rather than as an error.
            case 0: 
                    ArrayList response = new ArrayList();
                    // The casts run outside the try, so a call whose arguments are not a list of
                    // the expected types throws out of handle instead of producing an error reply.
                    ArrayList args = (ArrayList) call;
                        String key = (String) (args.get(0));
                        try {
                            response.add(0, store.prefs.edit().remove(key).commit());
                        } catch (Throwable exception) {
                            // Any Throwable, including a null value unboxed in the other cases,
                            // replaces the whole response with the error list.
                            response = Failures.toList(exception);
                        }
                        reply.send(response);
                    break;
                // Stores a boolean; a null value fails on unboxing inside the try and is reported
                // as an error.
                case 1: 
                    ArrayList response2 = new ArrayList();
                    ArrayList args2 = (ArrayList) call;
                        String key2 = (String) (args2.get(0));
                        Boolean value2 = (Boolean) args2.get(1);
                        try {
                            response2.add(0, store.prefs.edit().putBoolean(key2, value2).commit());
                        } catch (Throwable exception2) {
                            response2 = Failures.toList(exception2);
                        }
                        reply.send(response2);
                    break;
                // Delegates to the store, which returns the value placed in the reply.
                case 2: 
                    ArrayList response3 = new ArrayList();
                    ArrayList args3 = (ArrayList) call;
                        String key3 = (String) (args3.get(0));
                        String value3 = (String) args3.get(1);
                        try {
                            response3.add(0, store.putEncodedString(key3, value3));
                        } catch (Throwable exception3) {
                            response3 = Failures.toList(exception3);
                        }
                        reply.send(response3);
                    break;
                // Long values are stored natively with putLong.
                case 3: 
                    ArrayList response4 = new ArrayList();
                    ArrayList args4 = (ArrayList) call;
                        String key4 = (String) (args4.get(0));
                        Long value4 = (Long) args4.get(1);
                        try {
                            response4.add(0, store.prefs.edit().putLong(key4, value4).commit());
                        } catch (Throwable exception4) {
                            response4 = Failures.toList(exception4);
                        }
                        reply.send(response4);
                    break;
                // Doubles have no native SharedPreferences slot, so they are saved as strings: a
                // fixed prefix followed by Double.toString, so 1.5 becomes the prefix followed by
                // "1.5".
                case 4: 
                    ArrayList response5 = new ArrayList();
                    ArrayList args5 = (ArrayList) call;
                        String key5 = (String) (args5.get(0));
                        Double value5 = (Double) args5.get(1);
                        try {
                            String encoded = Double.toString(value5.doubleValue());
                        response5.add(0, store.prefs.edit().putString(key5, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + encoded).commit());
                        } catch (Throwable exception5) {
                            response5 = Failures.toList(exception5);
                        }
                        reply.send(response5);
                    break;
                // Stores the string exactly as given, with no prefix, unlike the encoded string
                // and list paths.
                case 5: 
                    ArrayList response6 = new ArrayList();
                    ArrayList args6 = (ArrayList) call;
                        String key6 = (String) (args6.get(0));
                        String value6 = (String) args6.get(1);
                        try {
                            response6.add(0, store.prefs.edit().putString(key6, value6).commit());
                        } catch (Throwable exception6) {
                            response6 = Failures.toList(exception6);
                        }
                        reply.send(response6);
                    break;
                // Encodes the list with the store's codec and prepends LIST_PREFIX, so a reader
                // can tell this string holds a list.
                case 6: 
                    ArrayList response7 = new ArrayList();
                    ArrayList args7 = (ArrayList) call;
                        String key7 = (String) (args7.get(0));
                        List<?> value7 = (List<?>) args7.get(1);
                        try {
                            response7.add(0, store.prefs.edit().putString(key7, PreferencesStore.LIST_PREFIX + store.codec.encode(value7)).commit());
                        } catch (Throwable exception7) {
                            response7 = Failures.toList(exception7);
                        }
                        reply.send(response7);
                    break;
                case 7: 
                    ArrayList response8 = new ArrayList();
                    ArrayList args8 = (ArrayList) call;
                        String key8 = (String) (args8.get(0));
                        List<?> value8 = (List<?>) args8.get(1);
                        try {
                            // putList
                response8.add(0, store.putList(key8, value8));
                        } catch (Throwable exception8) {
                            response8 = Failures.toList(exception8);
                        }
                        reply.send(response8);
                    break;
                // Handles index 8 and any index outside 0 to 7, including negative ones.
                default: 
                    ArrayList response9 = new ArrayList();
                    ArrayList args9 = (ArrayList) call;
                        String key9 = (String) (args9.get(0));
                        List<?> value9 = (List<?>) args9.get(1);
                        try {
                            // putEncodedList
                response9.add(0, store.putEncodedList(key9, value9));
                        } catch (Throwable exception9) {
                            response9 = Failures.toList(exception9);
                        }
                        reply.send(response9);
                    break;
        }
    }
}
