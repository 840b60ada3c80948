package org.lansavel.menu;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.lansavel.broadsoft.BSRequestBuilder;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.ixmera.gen_i.R;

/**
 * Do Not Disturb settings: a checked list with the Do Not Disturb and Ring Reminder flags. A
 * choice is stored in ParserPBXSettings at once; Back sends the DND modify request when a flag
 * changed, and the screen closes when the server accepts it.
 */
public class DoNotDisturb extends BaseListActivity {

    private static final int DND_ITEM = 0;
    private static final int RING_REMINDER_ITEM = 1;

    private ParserPBXSettings resParser;
    private boolean initialDndActive;
    private boolean initialRingActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resParser = ParserPBXSettings.getInstance();
        setTitle(R.string.doNotDisturbCon);

        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
                getResources().getStringArray(R.array.doNotDisturb)));
        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The values at open are kept so that Back can tell a change and Cancel can restore them.
        initialDndActive = resParser.isMDndActive();
        initialRingActive = resParser.isMDndRingActive();
        listView.setItemChecked(DND_ITEM, initialDndActive);
        listView.setItemChecked(RING_REMINDER_ITEM, initialRingActive);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final boolean checked = l.isItemChecked(position);
        switch (position) {
        case DND_ITEM:
            resParser.setMDndActive(checked);
            break;
        case RING_REMINDER_ITEM:
            resParser.setMDndRingActive(checked);
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && (initialDndActive != resParser.isMDndActive() || initialRingActive != resParser.isMDndRingActive())) {
            sync(BSRequestBuilder.USER_DO_NOT_DISTURB_MODIFY_REQUEST);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == CANCEL) {
            resParser.setMDndActive(initialDndActive);
            resParser.setMDndRingActive(initialRingActive);
        }
        return super.onOptionsItemSelected(item);
    }
}
