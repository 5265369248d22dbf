package com.mivorio.dev230101.app298737;

/**
 * Equality that treats two nulls as equal.
 */
final class NullSafeEquals {
    private NullSafeEquals() {}

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
