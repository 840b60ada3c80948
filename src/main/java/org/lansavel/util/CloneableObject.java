/*
 * Makes clone() public, so objects can be cloned through this interface type.
 */
package org.lansavel.util;

public interface CloneableObject extends Cloneable {
    public Object clone();
}
