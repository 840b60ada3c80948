/*
 * Shows a one-time dump of the device log in a text view and offers two menu actions: emailing it
 * as a file attachment or copying it to the clipboard. onCreate fills mTextLogs, and both menu
 * actions later read from it.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.lansavel.util.LoggingDataFile;
import org.ixmera.gen_i.R;

public class LogReader extends Activity {

	private TextView mTextLogs;

	private final int EMAIL_ITEM_ID = 200;
	private final int COPY_ITEM_ID = 201;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.logger);

		Process process;
		// If exec or reading throws, the exception is ignored and no log text is set.
		try {
			// -d makes logcat print the current buffer and exit, so the read loop ends; -v time
			// prefixes each line with a timestamp.
			process = Runtime.getRuntime().exec("logcat -d -v time");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line).append('\n');
			}
			bufferedReader.close();
			process.destroy();

			mTextLogs = (TextView) findViewById(R.id.textView1);
			mTextLogs.setText(log.toString());

		} catch (IOException e) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, EMAIL_ITEM_ID, 0, "Email");
		menu.add(0, COPY_ITEM_ID, 0, "Copy");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		case EMAIL_ITEM_ID:

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("message/rfc822");

			// written where the attachment's uri points
			File logFile = new File(Environment.getExternalStorageDirectory(), "logs.txt");
			FileOutputStream aFileOutputStream;
			try {
				// Opening without append creates or truncates the file, and it is then deleted, so
				// no earlier logs.txt content remains when LoggingDataFile writes the new one.
				aFileOutputStream = new FileOutputStream(logFile, false);
				aFileOutputStream.close();
				File file = logFile;

				if (file != null)
					file.delete();
			} catch (Exception e1) {
			}

			try {
				LoggingDataFile log = new LoggingDataFile(logFile.getPath());
				log.log((String) mTextLogs.getText());
				log.commmit();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The receiving mail app reads the attachment from this external-storage file.
			Uri uri = Uri.fromFile(logFile);

			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Logs");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(intent);
			// The viewer closes once the send intent is started.
			finish();

			handled = true;
			break;

		case COPY_ITEM_ID:

			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

			clipboard.setText(mTextLogs.getText());

			Toast.makeText(this, "Logs Successfully Copied", Toast.LENGTH_LONG).show();

			handled = true;

			break;
		}

		// Items other than the two added in onCreateOptionsMenu return false without reaching the
		// superclass.
		return handled;
	}

}
