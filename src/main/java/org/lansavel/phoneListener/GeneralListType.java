/*
 * Fixed set of number-list kinds; enum constants are serializable by default.
 */
package org.lansavel.phoneListener;

import java.io.Serializable;

public enum GeneralListType implements Serializable
{
    REMOTE_OFFICE,
    WHITE_LIST,
    SIM_RING;
}
