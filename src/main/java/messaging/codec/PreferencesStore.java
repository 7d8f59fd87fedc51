package messaging.codec;

import android.content.SharedPreferences;
import android.util.Base64;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

/**
 * The app's SharedPreferences with the list forms PreferencesHandler stores. A stored list is text
 * behind the list prefix: the codec's text (platform form) or JSON text, which starts with '['.
 */
public final class PreferencesStore {
    static final String LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu";

    public final SharedPreferences prefs;
    public final ListCodec codec = new ListCodec();

    public PreferencesStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Stores text that already encodes a list (JSON) behind the list prefix. */
    public boolean putEncodedString(String key, String value) {
        return prefs.edit().putString(key, LIST_PREFIX + value).commit();
    }

    /** Stores a string list in the platform form: the codec's text behind the list prefix. */
    public boolean putList(String key, List<?> value) throws IOException {
        return prefs.edit().putString(key, LIST_PREFIX + codec.encode(value)).commit();
    }

    /** Stores a list as JSON text behind the list prefix. */
    public boolean putEncodedList(String key, List<?> value) {
        return putEncodedString(key, new JSONArray(value).toString());
    }

    /** A string list as Base64 text of its serialized form, read back through SafeObjectInputStream. */
    public static final class ListCodec {
        /** Only strings (or null) are written, so decode accepts whatever encode wrote. */
        public String encode(List<?> list) throws IOException {
            ArrayList<String> strings = new ArrayList<>();
            for (Object item : list) {
                strings.add((String) item);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(strings);
            }
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        }

        public List<?> decode(String text) throws IOException, ClassNotFoundException {
            try (SafeObjectInputStream in = new SafeObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))) {
                return (List<?>) in.readObject();
            }
        }
    }
}
