/*
 * Part of the Realm stand-in (stubs/): realm-android-library is served, but its native core
 * loads on Android only. An in-memory, process-wide object store; see Realm.
 */
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** The fields of one stored class, by name. */
public class RealmObjectSchema {
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists: " + fieldName);
        }
        fields.put(fieldName, fieldType);
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }
}
