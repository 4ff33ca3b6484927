/*
 * Part of the Realm stand-in (stubs/): realm-android-library is served, but its native core
 * loads on Android only. An in-memory, process-wide object store; see Realm.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        conditions.add(o -> same(Realm.fieldValue(o, fieldName), value));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        conditions.add(o -> !same(Realm.fieldValue(o, fieldName), value));
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        // A null field value throws here, unlike Realm, which sorts nulls rather than failing.
        Comparator<Object> c = (a, b) -> ((Comparable) Realm.fieldValue(a, fieldName)).compareTo(Realm.fieldValue(b, fieldName));
        order = sortOrder == Sort.DESCENDING ? c.reversed() : c;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : Realm.all(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(object))) found.add((E) object);
        }
        if (order != null) found.sort(order);
        return found;
    }

    private static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            // Numbers compare as longs, so 1.5 equals 1 here; Realm compares float and double
            // values exactly.
            return ((Number) stored).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(stored, value);
    }
}
