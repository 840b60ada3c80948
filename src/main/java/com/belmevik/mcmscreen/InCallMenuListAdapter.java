/*
 * Backs a list view with call infos, one row per call showing the caller's name and the call's
 * state label. The adapter holds the list it is given by reference, not a copy, and add and clear
 * change that shared list. Both then call notifyDataSetChanged so the view redraws.
 */
package com.belmevik.mcmscreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.lansavel.util.MmxLog;

public class InCallMenuListAdapter extends BaseAdapter {
    private ArrayList<InCallMenuCallInfo> mCalls = new ArrayList<InCallMenuCallInfo>();

    /**
     * The caller's list becomes the adapter's data, so later outside edits appear only after the
     * view is notified.
     */
    public InCallMenuListAdapter(ArrayList<InCallMenuCallInfo> calls) {
        mCalls = calls;
    }

    public InCallMenuListAdapter() {
    }

    public int getCount() {
        return mCalls.size();
    }

    public InCallMenuCallInfo getItem(int i) {
        return mCalls.get(i);
    }

    public ArrayList<InCallMenuCallInfo> getItems() {
        return mCalls;
    }

    /**
     * The id is the row position, so a row's id changes when calls before it are added or removed.
     */
    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates call_row only when no recycled row is offered; otherwise the recycled view's
        // text fields are overwritten below.
        if (convertView == null) {
            v = (RelativeLayout) View.inflate(parent.getContext(),
                    R.layout.call_row, null);
        }

        InCallMenuCallInfo callInfo = getItem(position);

        TextView nameTextView = (TextView) v.findViewById(R.id.contact_name);
        nameTextView.setTag(callInfo);
        TextView stateTextView = (TextView) v
                .findViewById(R.id.contact_state);
        nameTextView.setText(callInfo.resolveCallerName(parent.getContext()));
        stateTextView.setText(callInfo.getCallState().getDisplayString(
                v.getContext()));
            
        // The call info is set as the tag on both the row and the name text, so a handler on
        // either view can get the call back.
        v.setTag(callInfo);

        return v;
    }
    
    /**
     * Clear array list 
     */
    public void clear() {
        mCalls.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Add item to call list
     */
    public void add(InCallMenuCallInfo callInfo) {
        mCalls.add(callInfo);
        MmxLog.d("InCallMenuListAdapter: add: " + mCalls);
        notifyDataSetChanged();
    }
}
