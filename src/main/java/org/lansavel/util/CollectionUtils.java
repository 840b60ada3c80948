package org.lansavel.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Utilities for collections 
 * 
 */
public class CollectionUtils {
    /**
     * Compare two collections element by element.
     * 
     * @param <T> the type of the collections element
     * @param col1 the first collection
     * @param col2 the second collection
     * 
     * @return true if the collection have the same size and every matching
     * cell is equal
     */
    public static <T> boolean collectionEquals(Collection<T> col1, Collection<T> col2) {
        boolean equals = false;

        // if they are of the same size
        equals = col1.size() == col2.size();

        // The sizes match, so i2 has an element for each element of i1.
        if (equals) {
            // check every cell
            Iterator<T> i1 = col1.iterator();
            Iterator<T> i2 = col2.iterator();

            // Elements are compared in iteration order, so for unordered collections the same
            // contents may still compare unequal.
            while (i1.hasNext()) {
                T o1 = i1.next();
                T o2 = i2.next();
                if (o1 == null) {
                    equals = o2 == null;
                    if (!equals) {
                        break;
                    }
                } else if (!o1.equals(o2)) {
                    equals = false;
                    break;
                }
            }
        }
        return equals;
    }
}
