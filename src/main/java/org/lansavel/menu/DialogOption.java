/*
 * Labelled choice whose click action each subclass supplies through onClick.
 */
package org.lansavel.menu;

public abstract class DialogOption
{
	private String label;
	
	public DialogOption(String label)
	{
		this.label = label;
	}	
	
	public String getLabel()
	{
		return label;
	}

    abstract void onClick(); 
}
