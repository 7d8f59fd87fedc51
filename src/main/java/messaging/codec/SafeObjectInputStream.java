/*
 * Java deserialization stream that resolves only four class names: ArrayList, the list view from
 * Arrays.asList, String and String[]. It rejects every other class before resolution.
 */
package messaging.codec;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

/** Object stream that accepts only strings, string arrays and string lists. */
public final class SafeObjectInputStream extends ObjectInputStream {
    public SafeObjectInputStream(InputStream input) throws java.io.IOException {
        super(input);
    }

    @Override
                public Class<?> resolveClass(ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException {
                    Set<String> allowed = kotlin.collections.SetsKt.setOf("java.util.Arrays$ArrayList", "java.util.ArrayList", "java.lang.String", "[Ljava.lang.String;");
                    String name = desc != null ? desc.getName() : null;
                    // A null descriptor name skips the check and goes to the default resolution.
                    // An unlisted name fails with ClassNotFoundException, which aborts the read.
                    if (name != null && !allowed.contains(name)) {
                        throw new ClassNotFoundException(desc.getName());
                    }
                    return super.resolveClass(desc);
                }
}
