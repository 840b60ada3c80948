package org.lansavel.util;

public class JavaUtils {
    /**
     * Compares two null-safe objects.
     * 
     * @param obj1 The first object to compare. can be null
     * @param obj2 The second object to compare. can be null
     * @return true if the objects are .equal
     */
    public static boolean equalsNullSafe(Object obj1, Object obj2) {
        // Two nulls are equal and exactly one null is unequal. Otherwise obj1.equals(obj2)
        // decides.
        return (obj1 == null && obj2 == null) ? true : ((obj1 == null && obj2 != null)
                || (obj1 != null && obj2 == null) ? false : obj1.equals(obj2));
    }
}
