/*
 * Lets actions report item and data changes to a list and ask it to clear the selection.
 */
package com.seldetor.voice_tool.action;

public interface SelectionListener {

	public void onItemChanged(int idx);
	
	public void onDataChanged();

	public void clearSelection();
	
}
