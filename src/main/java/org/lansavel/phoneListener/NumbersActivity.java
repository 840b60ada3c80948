/*
 * Shows a person's numbers as a list, each row with its number and type label, and ends as soon as
 * a row is tapped, returning that row's number to the caller with RESULT_OK. Leaving without a tap
 * sets no result, so the caller gets RESULT_CANCELED.
 */
package org.lansavel.phoneListener;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.lansavel.R;
import org.lansavel.broadsoft.Person;

/**
 * Picker for one of a person's numbers. EXTRA_OPTIONS holds the type labels and EXTRA_NUMBERS the
 * numbers, index-aligned; the chosen number goes back in the "number" extra.
 */
public class NumbersActivity extends ListActivity {
	public static final String EXTRA_OPTIONS = "EXTRA_OPTIONS";
	public static final String EXTRA_NUMBERS = "EXTRA_NUMBERS";
	public static final String EXTRA_PERSON = "EXTRA_PERSON";

	private String[] types;
	private String[] numbers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		types = getIntent().getStringArrayExtra(EXTRA_OPTIONS);
		numbers = getIntent().getStringArrayExtra(EXTRA_NUMBERS);
		Person person = (Person) getIntent().getSerializableExtra(EXTRA_PERSON);
		// Without a person, or with a person whose name is null, the title falls back to the
		// generic select-number string.
		if (person != null && person.getName() != null) {
			setTitle(person.getName());
		} else {
			setTitle(R.string.select_number);
		}

		// ArrayAdapter writes numbers[position] into NumberTextView by itself; the override only
		// adds the label at the same index, so types needs at least as many entries as numbers.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.core_row_number,
				R.id.NumberTextView, numbers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.TypeTextView)).setText(types[position]);
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		// The number is taken by position from the same array the adapter shows, so the result
		// always matches the tapped row.
		data.putExtra("number", numbers[position]);
		setResult(RESULT_OK, data);
		finish();
	}
}
