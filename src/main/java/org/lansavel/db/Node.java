package org.lansavel.db;

/**
 * Base class for nodes of the data tree. Holds the node ID and whether
 * the stored value is a default one.
 * 
 */
public class Node {
	/**
	 * Stays -1 until setIndex is called. The subclass constructors that take an index set it.
	 */
	private int     index;  // ID of the node
	private boolean isDefault;
	
    public Node( ) {
        index = -1;
        isDefault = false;
    }
	
    public boolean getDefault( ) {
        return isDefault;
    }
    public int getIndex( ) {
        return index;
    }
    public void setDefault( boolean def ) {
        isDefault = def;
    }
    public void setIndex( int index ) {
        this.index = index;
    }
}
