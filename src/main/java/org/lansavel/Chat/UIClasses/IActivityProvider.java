/*
 * Lists what a hosting activity provides to a view controller: its context, intent, title, window
 * features, dialog ownership, progress spinner, context menu, search and picture handling. A
 * registered OptionMenuCreator receives the options-menu creation and item selection calls.
 */
package org.lansavel.Chat.UIClasses;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface IActivityProvider {
	public static interface OptionMenuCreator {
	    boolean onCreateOptionsMenu(Menu menu);
	    boolean onOptionsItemSelected(MenuItem item);
	}
	
	Context getContext();
	void register(OptionMenuCreator optionMenuCreator);
	void unregister(OptionMenuCreator optionMenuCreator);
    void openContextMenu(View view);
    void setTitle(CharSequence title);
	boolean requestWindowFeature(int featureId);
	boolean onSearchRequested();
	void ownDialog(Dialog dialog);
	void setProgressBarIndeterminateVisibility(boolean b);
    void onChangeSettings();
	Intent getIntent();
	void startActivityToGetMyPicture(Intent intent);
	void onSetMyPicture(Intent intent);
}
