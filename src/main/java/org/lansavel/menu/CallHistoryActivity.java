/*
 * Lists the device call log, newest first, and returns the number of the tapped entry to the
 * caller. Each row binds the cached name, the number and the DATE column twice. The inner adapter
 * formats those two date views as a locale date and a locale time, shows "Unknown" for number -1
 * and hides an empty name. A tap puts the shown number, or an empty string for -1, into
 * EXTRA_PHONE with RESULT_OK and finishes.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

import org.ixmera.gen_i.R;

public class CallHistoryActivity extends Activity 
{

	/**
	 * Key of the result extra that holds the picked number as a CharSequence.
	 */
	public static final String EXTRA_PHONE =  "org.lansavel.EXTRA_PHONE";
	
	
	private ListView mHistoryListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.call_history);
		
		mHistoryListView = (ListView) findViewById(R.id.lvHistory);
		
		Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, 
				  null, null, null,
				  "date DESC");
		// The activity manages the cursor's lifecycle alongside its own.
		startManagingCursor(c);
		   
		SimpleCursorAdapter adapter = new  CallHistorySimpleCursorAdapter(this, R.layout.call_history_item,
				  c,
				  new String[] {android.provider.CallLog.Calls.CACHED_NAME, android.provider.CallLog.Calls.NUMBER, 
						  		android.provider.CallLog.Calls.DATE, android.provider.CallLog.Calls.DATE},
				  new int[] { R.id.txtContactName, R.id.txtPhoneNumber, R.id.txtDate, R.id.txtHour} );
		
		mHistoryListView.setAdapter(adapter);
		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) 
			{
				TextView textView = (TextView) view.findViewById(R.id.txtPhoneNumber);
				Cursor row = (Cursor) arg0.getItemAtPosition(arg2);
				CharSequence phone = textView.getText();
				// The raw column is checked rather than the view text, because the view shows
				// "Unknown" for these rows.
				if ("-1".equals(row.getString(row.getColumnIndex(CallLog.Calls.NUMBER)))) // Hidden Calls
					phone = "";
				Intent data = new Intent();
				data.putExtra(EXTRA_PHONE, phone);
				
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

	}
	
	private class CallHistorySimpleCursorAdapter extends SimpleCursorAdapter 
	{
		public CallHistorySimpleCursorAdapter(Context context, int layout,Cursor c, String[] from, int[] to) 
		{
			super(context, layout, c, from, to);
		}
		
		@Override
		public void setViewText(TextView v, String text) 
		{
			v.setVisibility(View.VISIBLE); // a recycled row's name view may have been hidden
			if (v.getId()==R.id.txtDate)
			{
				// DATE holds epoch milliseconds delivered as text, so it is parsed back to a long
				// before formatting.
				Date date = new Date(Long.parseLong(text));
				String formattedDate = DateFormat.getDateFormat(CallHistoryActivity.this).format(date);
				v.setText(formattedDate);
			}
			else if (v.getId()==R.id.txtHour)
			{
				Date date = new Date(Long.parseLong(text));
				String formattedDate = DateFormat.getTimeFormat(CallHistoryActivity.this).format(date);
				v.setText(formattedDate);
			}
			else if (v.getId()==R.id.txtPhoneNumber && text.equals("-1")) // Hidden Calls
			{
				v.setText("Unknown");
			}
			else if (v.getId()==R.id.txtContactName && text.equals(""))
			{
				v.setVisibility(View.GONE);
			}
			else
				super.setViewText(v, text);
		}
	 };
}
