/*
 * Part of the Realm stand-in (stubs/): realm-android-library is served, but its native core
 * loads on Android only. An in-memory, process-wide object store; see Realm.
 */
package io.realm;

/** The untyped view of a stored Realm that a migration works on: here, its schema. */
public class DynamicRealm {
    private final RealmSchema schema;

    public DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
