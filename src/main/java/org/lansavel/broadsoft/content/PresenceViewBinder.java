/*
 * Binds directory cursor columns to list-row views, turning the monitoring, DND and off-hook
 * columns into a presence icon.
 */
package org.lansavel.broadsoft.content;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.belmevik.broadsoft.R;

public class PresenceViewBinder implements SimpleCursorAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		int targetDrawableId;
	    // Text views get the column string unchanged and fall through to return true, which marks
	    // the view as bound.
	    if(view instanceof TextView){
	    	((TextView) view).setText(cursor.getString(columnIndex));
	    } else if(view instanceof ImageView){
	    	// Image views are bound only for the monitoring column of a monitored row; anything
	    	// else returns false so the adapter applies its default binding.
	    	if (columnIndex == cursor.getColumnIndex(Directory.COLUMN_MONITORING)) {
	    		int monitor = cursor.getInt(columnIndex);
	    		if (monitor == 1) {
	    			// DND wins over off-hook: dnd 1 gives the DND icon. Otherwise off-hook 1 or 0
	    			// picks its own icon, and any other value keeps the unknown icon.
	    			targetDrawableId = R.drawable.ic_person_unknown;
	    			int index = cursor.getColumnIndex(Directory.COLUMN_DND);
	    			int presenceDnd = cursor.getInt(index);
	    			if (presenceDnd == 1) {
	    				targetDrawableId = R.drawable.ic_person_dnd;
	    			} else {
	    				index = cursor.getColumnIndex(Directory.COLUMN_OFFHOOK);
	    				int presenceOffHook = cursor.getInt(index);
	    				if (presenceOffHook == 1) {
	    					targetDrawableId = R.drawable.ic_person_offhook;
	    				} else if (presenceOffHook == 0) {
		    				targetDrawableId = R.drawable.ic_person_onhook;
		    			}
	    			}
	    			((ImageView) view).setImageResource(targetDrawableId);
	    			return true;
	    		}
	    		
	    	}
	    	return false;
	    } else {
	    	return false;
	    }
	    return true;
	}

}
