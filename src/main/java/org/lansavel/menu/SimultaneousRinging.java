/*
 * Edits a working copy of the simultaneous ring state, which is taken from ParserPBXSettings at
 * creation next to a second copy of the values at open. A click on a fixed row toggles a flag or
 * opens AddEditContact to add a number. A click on a number row offers edit or delete. Every edit
 * changes only the working copy and redraws the rows. Back stores the copy in the parser and
 * syncs, but only when isChanged finds a difference. The Cancel option writes the values at open
 * back into the parser.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.lansavel.broadsoft.BSRequestBuilder;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.db.Contact;
import org.lansavel.phoneListener.AddEditContact;
import org.lansavel.phoneListener.GeneralListType;
import org.ixmera.gen_i.R;

/**
 * Simultaneous ring settings. The first rows of the list (array SIMULTANEOUS_RINGING) are the on/off
 * state, the ring-when-on-a-call choice and the row that adds a number; the numbers follow, each
 * added or edited through AddEditContact in its SIM_RING mode. The changes are kept here until Back,
 * which stores them in ParserPBXSettings and sends the simultaneous ring modify request.
 */
public class SimultaneousRinging extends BaseListActivity {

    /**
     * Fixed rows come first, so list position p shows numbers.get(p - FIRST_NUMBER_ROW); with two
     * numbers the list has 5 rows, and position 4 is the second number.
     */
    private static final int ACTIVE_ROW = 0;
    private static final int WHEN_ON_CALL_ROW = 1;
    private static final int ADD_ROW = 2;
    private static final int FIRST_NUMBER_ROW = 3;

    /** The most numbers the server keeps for simultaneous ringing. */
    private static final int MAX_NUMBERS = 10;

    /**
     * Request codes that onActivityResult treats alike, since both answers carry the whole list.
     */
    private static final int ADD_NUMBER = 1;
    private static final int EDIT_NUMBER = 2;

    private static final int EDIT_DELETE_DIALOG = 1;

    private ParserPBXSettings resParser;
    private String[] rowTitles;
    private String[] onOffItems;
    private String[] yesNoItems;

    /**
     * Working state that the rows show and clicks change; it reaches ParserPBXSettings only on
     * Back.
     */
    private boolean active;
    private boolean whenOnCall;
    private ArrayList<Contact> numbers;

    /**
     * Values at open, which isChanged compares against and Cancel restores.
     */
    private boolean initialActive;
    private boolean initialWhenOnCall;
    private ArrayList<Contact> initialNumbers;

    /**
     * Index into numbers of the row that opened the edit/delete dialog, read later by the dialog's
     * click listener.
     */
    private int selectedNumber;
    private RowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resParser = ParserPBXSettings.getInstance();
        setContentView(R.layout.main_sim_ring);
        setTitle(R.string.SIMULTANEOUS_RINGING_CONF);

        rowTitles = getResources().getStringArray(R.array.SIMULTANEOUS_RINGING);
        onOffItems = getResources().getStringArray(R.array.OnOffArray);
        yesNoItems = getResources().getStringArray(R.array.yesNoArray);

        initialActive = resParser.isMSimRingActive();
        initialWhenOnCall = resParser.isMSimRingWhenOnCall();
        // New ArrayList instances keep numbers and initialNumbers apart, so removing or replacing
        // entries in one does not change the other.
        initialNumbers = new ArrayList<Contact>(resParser.getMSimRingPhoneNumbers());
        active = initialActive;
        whenOnCall = initialWhenOnCall;
        numbers = new ArrayList<Contact>(initialNumbers);

        adapter = new RowAdapter();
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        switch (position) {
        case ACTIVE_ROW:
            active = !active;
            break;
        case WHEN_ON_CALL_ROW:
            whenOnCall = !whenOnCall;
            break;
        case ADD_ROW:
            // At 10 numbers the add row only shows a toast and opens nothing.
            if (numbers.size() >= MAX_NUMBERS)
                Toast.makeText(this, R.string.sim_ring_limit, Toast.LENGTH_SHORT).show();
            else
                startActivityForResult(contactIntent(-1), ADD_NUMBER);
            break;
        default:
            // Any position from FIRST_NUMBER_ROW on is a number row, so position 3 selects
            // numbers.get(0).
            selectedNumber = position - FIRST_NUMBER_ROW;
            showDialog(EDIT_DELETE_DIALOG);
            break;
        }
        // The redraw after a toggle keeps the state text in step with the flags.
        adapter.notifyDataSetChanged();
    }

    /**
     * A position of -1 builds an add request; 0 or more also passes that contact and its index so
     * AddEditContact replaces it in place.
     */
    private Intent contactIntent(int position) {
        Intent intent = new Intent(this, AddEditContact.class);
        intent.putExtra("title", getString(R.string.simRingNumber));
        intent.putExtra("contacts", numbers);
        intent.putExtra("mode", GeneralListType.SIM_RING);
        if (position >= 0) {
            intent.putExtra("contact", numbers.get(position));
            intent.putExtra("position", position);
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled AddEditContact leaves numbers as it was.
        if (resultCode == RESULT_OK && (requestCode == ADD_NUMBER || requestCode == EDIT_NUMBER)) {
            // AddEditContact returns the whole list with the entry added or replaced.
            numbers = (ArrayList<Contact>) data.getSerializableExtra("contacts");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != EDIT_DELETE_DIALOG)
            return super.onCreateDialog(id);
        return new AlertDialog.Builder(this)
                .setItems(R.array.editDelete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Item 0 of editDelete edits the number; any other item deletes it at
                        // once, with no confirmation.
                        if (item == 0) {
                            startActivityForResult(contactIntent(selectedNumber), EDIT_NUMBER);
                        } else {
                            numbers.remove(selectedNumber);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).create();
    }

    private boolean isChanged() {
        // The lists compare by Contact.equals, which uses only name and number, so a changed
        // active flag alone is not a change, while a new order is.
        return active != initialActive || whenOnCall != initialWhenOnCall || !numbers.equals(initialNumbers);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isChanged()) {
            // Turning ringing on with no numbers is refused; the screen stays open because Back is
            // consumed below.
            if (active && numbers.isEmpty()) {
                Toast.makeText(this, R.string.SIM_RING_REQUIRES_ONE_NUMBER, Toast.LENGTH_LONG).show();
            } else {
                resParser.setMSimRingActive(active);
                resParser.setMSimRingWhenOnCall(whenOnCall);
                // A fresh copy goes to the parser, so later edits here do not reach the stored
                // list.
                resParser.setMSimRingPhoneNumbers(new ArrayList<Contact>(numbers));
                sync(BSRequestBuilder.USER_SIMULTANEOUS_RING_PERSONAL_MODIFY_REQUEST);
            }
            // Back is consumed in both branches, and the parser is written before sync is called.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == CANCEL) {
            // A change already stored by a failed sync is taken back.
            resParser.setMSimRingActive(initialActive);
            resParser.setMSimRingWhenOnCall(initialWhenOnCall);
            resParser.setMSimRingPhoneNumbers(initialNumbers);
        }
        return super.onOptionsItemSelected(item);
    }

    /** Two-line rows: a title and its state, or a number. */
    private class RowAdapter extends BaseAdapter {
        /**
         * Three fixed rows plus one per number, so an empty list still shows the add row.
         */
        public int getCount() {
            return FIRST_NUMBER_ROW + numbers.size();
        }

        public Object getItem(int position) {
            return position < FIRST_NUMBER_ROW ? rowTitles[position] : numbers.get(position - FIRST_NUMBER_ROW);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through convertView, so every branch sets both texts.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            TextView title = (TextView) row.findViewById(android.R.id.text1);
            TextView state = (TextView) row.findViewById(android.R.id.text2);
            switch (position) {
            case ACTIVE_ROW:
                title.setText(rowTitles[ACTIVE_ROW]);
                // Index 0 of OnOffArray shows when on and index 1 when off; yesNoArray is read the
                // same way.
                state.setText(onOffItems[active ? 0 : 1]);
                break;
            case WHEN_ON_CALL_ROW:
                title.setText(rowTitles[WHEN_ON_CALL_ROW]);
                state.setText(yesNoItems[whenOnCall ? 0 : 1]);
                break;
            case ADD_ROW:
                title.setText(rowTitles[ADD_ROW]);
                state.setText(getString(R.string.sim_ring_limit));
                break;
            default:
                // A number row shows only the number, with an empty second line.
                title.setText(numbers.get(position - FIRST_NUMBER_ROW).getNumber());
                state.setText("");
                break;
            }
            return row;
        }
    }
}
