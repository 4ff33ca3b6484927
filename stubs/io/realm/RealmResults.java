/*
 * Part of the Realm stand-in (stubs/): realm-android-library is served, but its native core
 * loads on Android only. An in-memory, process-wide object store; see Realm.
 */
package io.realm;

import java.util.AbstractList;

/** Live results: every access reads the store again through the query. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.run().get(location);
    }

    @Override
    public int size() {
        return query.run().size();
    }

    public boolean deleteAllFromRealm() {
        boolean any = false;
        for (E object : query.run()) {
            object.deleteFromRealm();
            any = true;
        }
        return any;
    }
}
