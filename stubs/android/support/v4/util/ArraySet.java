/*
 * Stand-in for the support library's android.support.v4.util.ArraySet, which no reachable registry
 * serves: a set of distinct elements. Called members only (the constructor; the rest is used through Set).
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {

    public ArraySet() {
    }
}
