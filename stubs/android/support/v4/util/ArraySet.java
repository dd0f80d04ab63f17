/*
 * Stand-in for the support library's ArraySet: a working Set for the few members this app calls.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the library's hash-ordered ArraySet.
 */
public final class ArraySet<E> extends LinkedHashSet<E> {
}
