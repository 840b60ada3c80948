/*
 * Provides the shared contact actions for person screens: call, SMS, save to the phone's contacts,
 * copy to the personal list and delete, all working on currentPerson. A long click or a menu
 * choice leads to an action, and each action goes through doMultiple. When the person has exactly
 * one number, doMultiple acts on it directly; otherwise it opens NumbersActivity, and the chosen
 * number comes back through onActivityResult. Personal-list add and delete requests go to
 * BroadsoftManager.modifyPbx with this activity as the observer, and update then shows the outcome
 * on the UI thread, using mOperation to tell which request ended. Dialogs are built once in
 * onCreateDialog and refreshed before each showing in onPrepareDialog.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.BSRequestBuilder;
import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.bean.PersonalPhoneListAdd;
import org.lansavel.broadsoft.bean.PersonalPhoneListDelete;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.phoneListener.NumbersActivity;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.lansavel.util.PhoneContactUtils;
import org.ixmera.gen_i.R;

/**
 * Subclasses supply getTableName and set currentPerson. The options vector starts empty here, and
 * its entries, in order, become the items of the contact-options dialogs.
 */
public abstract class PersonBaseActivity extends UIBase implements
		View.OnLongClickListener, Observer {

	/**
	 * These ids reuse the same values across three separate spaces: showDialog ids, menu item ids,
	 * and operation codes that also serve as activity request codes. For example, CONTACT_SAVED
	 * and CALL_MENU are both 2, and SAVE_CONTACT and COPY_OPERATION are both 1. They don't collide
	 * because each switch in this class reads only one space.
	 */
	protected static final int SAVE_CONTACT = 1;
	public static final int CALL_OPERATION = 0;
	public static final int COPY_OPERATION = 1;
	public static final int SMS_OPERATION = 2;
	
	public static final int TO_CONTACTS_OPERATION = 3;
	
	public static final int CONTACT_SAVED = 2;
	public static final int CALL_MENU = 2;
	public static final int SMS_MENU = 3;
	public static final int CONTACT_OPTIONS = 3;
	public static final int TO_CONTACTS_MENU = 5;	
	public static final int CONTACT_CHANGED = 5;
	public static final int DELETE = 4;
	public static final int CONTACT_ALREADY_EXISTS = 6;
	public static final int CONTACT_OPTIONS_ADD_PRESENCE = 7;
	public static final int CONTACT_OPTIONS_REMOVE_PRESENCE = 8;
	public static final int CONTACT_ALREADY_EXISTS_PEOPLE = 9;
	public static final int PRESENCE_ERROR = 10;
	
	/**
	 * Keys for the parallel label and number arrays handed to NumbersActivity.
	 */
	public static final String EXTRA_OPTIONS = "EXTRA_OPTIONS";
	public static final String EXTRA_NUMBERS = "EXTRA_NUMBERS";
	
	
	protected DialogOption call;
	protected DialogOption sms;
	protected DialogOption toContacts;
	protected DialogOption delete;
	protected Person currentPerson;
	
	/**
	 * Inflated once and reused as the SAVE_CONTACT dialog's view. The text the user types stays
	 * here and is read later by doMultiple, onActivityResult and the already-exists dialog.
	 */
	private EditText nameEditText;
	private View textEntryView;
	protected Vector<DialogOption> options;
	
	protected CallDelegator callDelegator;
	/**
	 * Set just before each modifyPbx call and read in update to decide which success message, if
	 * any, to show.
	 */
	protected int mOperation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callDelegator = new CallDelegator(this);
		
		options = new Vector<DialogOption>();
		
		call = new DialogOption(getString(R.string.call)) {
			@Override
			public void onClick() {
				call();
			}
		};
		sms = new DialogOption(getString(R.string.sms)) {
			@Override
			public void onClick() {
				sendSMS();
			}
		};
		toContacts = new DialogOption(getString(R.string.to_contacts)) {
			@Override
			public void onClick() {
				showDialog(SAVE_CONTACT);
			}
		};
		delete = new DialogOption(getString(R.string.DELETE_CONTACT)) {
			@Override
			public void onClick() {
				showDialog(DELETE);
			}
		};

		// Inflated without a parent, because AlertDialog.setView attaches it when the dialog is
		// built.
		textEntryView = LayoutInflater.from(this).inflate(
				R.layout.alert_dialog_text_entry, null);

		nameEditText = (EditText) textEntryView
				.findViewById(R.id.username_edit);		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case TO_CONTACTS_MENU:
			showDialog(SAVE_CONTACT);
			return true;
		case CALL_MENU:
			call();
			return true;
		case SMS_MENU:
			sendSMS();
			return true;
		default:
			break;
		}
		// Unknown item ids return false, so the selection is not treated as consumed.
		return false;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// With no person selected, only id 2055 continues, and it reaches super.onCreateDialog
		// through default. Every other id returns null, so no dialog is created.
		if(currentPerson==null && id!=2055)
			return null;
		switch (id) {
		case SAVE_CONTACT:
			// Builds "last first" when either part is non-empty. For example, last "Smith" and
			// first "Ann" give "Smith Ann", and a null last name with first "Ann" gives "Ann".
			// Only when both are missing or empty does the full name from getName prefill the
			// field.
			if ((currentPerson.getLastName() != null
					&& currentPerson.getLastName().length() > 0 || (currentPerson
					.getFirstName() != null && currentPerson.getFirstName()
					.length() > 0))) {
				String x = "";
				if (currentPerson.getLastName() != null) {
					x = currentPerson.getLastName();

				}
				if (currentPerson.getFirstName() != null) {
					if (x.length() > 0)
						x += " ";
					x += currentPerson.getFirstName();

				}
				nameEditText.setText(x);
			} else {
				nameEditText.setText(currentPerson.getName());
			}

			dialog = new AlertDialog.Builder(this).setTitle(R.string.enter_name)
					.setView(textEntryView).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(id);									
									// If the typed name already matches a phone contact (a
									// non-blank result), the user is asked before saving. Any
									// exception from the lookup or from the save is only printed.
									try {
										String res=PhoneContactUtils.isContactInAddressBook(PersonBaseActivity.this,nameEditText.getText().toString());
										if(res!=null && res.trim().length()>0){
											showDialog(CONTACT_ALREADY_EXISTS_PEOPLE);
										}else{
											doMultiple(TO_CONTACTS_OPERATION);
										}
										
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dismissDialog(id);
						}
					}).create();

			break;		
		case CONTACT_CHANGED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.changes_saved);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dismissDialog(id);
						}
					});
			dialog = builder.create();			
			break;
		case CONTACT_SAVED:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.contact_saved);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dismissDialog(id);
						}
					});
			dialog = builder.create();
			break;
		case CONTACT_OPTIONS:			
			{
				// The item list is fixed when the dialog is first created, and onPrepareDialog
				// refreshes only the title. So options must hold its final entries before this
				// dialog is first shown.
				String[] options = getDialogOptions();
				builder = new AlertDialog.Builder(this);
				builder.setTitle(currentPerson.getName());
				builder.setCancelable(true);
				builder.setItems(options,
						new DialogInterface.OnClickListener() {
							// This id shadows the dialog id. It is the index of the tapped item,
							// and processOptDialog maps it back to options.
							public void onClick(DialogInterface dialog,
									int id) {
								processOptDialog(id);
								dialog.dismiss();
							}
						});
				dialog = builder.create();
			}
			break;
		case CONTACT_ALREADY_EXISTS:
		
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.contact_already_exists);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								dismissDialog(id);								
							}
						});
				dialog = builder.create();
			
			break;
		case CONTACT_ALREADY_EXISTS_PEOPLE:
			
			builder = new AlertDialog.Builder(this);
			// The message is formatted with the name currently typed in nameEditText, and
			// onPrepareDialog reformats it on each showing.
			builder.setMessage(String.format(getString(R.string.contact_already_exists_people),nameEditText.getText()));
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							
							// Yes saves despite the existing contact; no only dismisses.
							doMultiple(TO_CONTACTS_OPERATION);								
						}
					}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
			dialog = builder.create();
		
		break;
		case 2049:
			// general error dialog
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			builder.setMessage(R.string.general_error_msg);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {								
							dismissDialog(id);								
						}
					});
			dialog = builder.create();
			break;
		// This case and the next build the same dialog as CONTACT_OPTIONS. Separate ids give each
		// its own cached instance.
		case CONTACT_OPTIONS_ADD_PRESENCE:
			{
				String[] options = getDialogOptions();
				builder = new AlertDialog.Builder(this);
				builder.setTitle(currentPerson.getName());
				builder.setCancelable(true);
				builder.setItems(options,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								processOptDialog(id);
								dialog.dismiss();
							}
						});
				dialog = builder.create();
			}
			break;
		case CONTACT_OPTIONS_REMOVE_PRESENCE:
			{
				String[] options = getDialogOptions();
				builder = new AlertDialog.Builder(this);
				builder.setTitle(currentPerson.getName());
				builder.setCancelable(true);
				builder.setItems(options,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								processOptDialog(id);
								dialog.dismiss();
							}
						});
				dialog = builder.create();
			}
			break;
		case PRESENCE_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.presence_network_error);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dismissDialog(id);
				}
			});
			dialog = builder.create();
			break;
		case DELETE:

			String message = getString(R.string.delete_entry);

			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.delete).setMessage(message).setPositiveButton(
					R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							dialog.dismiss();
							// The splash is started, and mOperation is set, before the request is
							// sent, so update always sees the right operation.
							start(ConnectionSplash.class);
							// This is set before the request starts so update() can tell which
							// request finished. On success, only an add shows a dialog.
							mOperation = BSRequestBuilder.USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST;
							PersonalPhoneListDelete obj=new PersonalPhoneListDelete(currentPerson.getName(), currentPerson.getId());
							ConfigInterface ci=ConfigInterface.getInstance();
							// Integer.parseInt throws NumberFormatException if the stored port is
							// not a plain integer.
							BroadsoftConfiguration broadsoftConfiguration=new BroadsoftConfiguration(ci.getCallControlUser(), ci.getCallControlPwd(), ci.getCallControlServer(),Integer.parseInt(ci.getCallControlPort()));
							BroadsoftManager.getManager().modifyPbx(ApplicationContext.get(), broadsoftConfiguration,obj, PersonBaseActivity.this);
						}
					}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					}).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		String message;
		switch (id) {
		case SAVE_CONTACT:
			// The name is rebuilt here because a cached dialog would otherwise keep the name of
			// the first person it was shown for.
			if ((currentPerson.getLastName() != null
					&& currentPerson.getLastName().length() > 0 || (currentPerson
					.getFirstName() != null && currentPerson.getFirstName()
					.length() > 0))) {
				String x = "";
				if (currentPerson.getLastName() != null) {
					x = currentPerson.getLastName();

				}
				if (currentPerson.getFirstName() != null) {
					if (x.length() > 0)
						x += " ";
					x += currentPerson.getFirstName();

				}
				nameEditText.setText(x);
			} else {
				nameEditText.setText(currentPerson.getName());
			}
		

			break;		
		
		case CONTACT_OPTIONS_ADD_PRESENCE:
		case CONTACT_OPTIONS_REMOVE_PRESENCE:
		case CONTACT_OPTIONS:
			// The cached options dialogs keep their items, so only the title is brought up to date
			// with the current person.
			dialog.setTitle(currentPerson.getName());
			break;
		case CONTACT_ALREADY_EXISTS_PEOPLE:
			
			message = String.format(getString(R.string.contact_already_exists_people),nameEditText.getText());
			AlertDialog aD = (AlertDialog)dialog;
			aD.setMessage(message);
			break;
		case DELETE: 
			message = getString(R.string.delete_entry);
			AlertDialog alertDialog = (AlertDialog)dialog;
			alertDialog.setMessage(message);
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}		
	}
	/**
	 * Dispatches an operation over the person's numbers. numbers[0] holds the numbers and
	 * numbers[1] their labels, index for index. A person with no numbers does nothing for any
	 * operation.
	 */
	private void doMultiple(int operation){
		
		Vector<String>[] numbers = getNumbers();
		if (operation == TO_CONTACTS_OPERATION) {
			String name = nameEditText.getText().toString();
			// Saving with exactly one number stores it directly. With several, all of them go into
			// one contact and no chooser is shown.
			if (numbers[0].size() == 1) {
				saveContact(name,numbers[0].elementAt(0));}
			 else if (numbers[0].size() > 0) {
				String[] sNumbers = new String[numbers[0].size()];
				String[] sTypes = new String[numbers[1].size()];
				numbers[0].toArray(sNumbers);
				numbers[1].toArray(sTypes);
				
				String number = null;
				String extension = null;
				String mobile = null;
				// Each number is matched to its slot by comparing its label with the localized
				// strings. For example, labels [number, mobile] with ["100", "555"] give number =
				// "100", mobile = "555" and extension = null. getNumbers adds each label at most
				// once, so no slot is overwritten.
				for(int i=0;i<sNumbers.length;i++){
					if(sTypes[i].equals(getString(R.string.extension))){
						extension=sNumbers[i];
					}else if(sTypes[i].equals(getString(R.string.mobile))){
						mobile=sNumbers[i];
					}else if(sTypes[i].equals(getString(R.string.number))){
						number=sNumbers[i];
					}					
				}
				PhoneContactUtils.saveContact(this, name, mobile, extension,number);
				showDialog(CONTACT_SAVED);				
			}
		} else {
			// With one number, call, copy and SMS act on it immediately.
			if (numbers[0].size() == 1) {				
				switch (operation) {
				case CALL_OPERATION: 
					callDelegator.call(numbers[0].elementAt(0));
					break;
				case COPY_OPERATION:
					start(ConnectionSplash.class);
					// A successful add reply shows CONTACT_SAVED. The entry takes the only number and the
					// last-first name, as a number chosen from several does.
					mOperation=BSRequestBuilder.USER_PERSONAL_PHONE_LIST_ADD_LIST_REQUEST;
					PersonalPhoneListAdd obj=new PersonalPhoneListAdd(currentPerson.getNameFromLastFirst(), numbers[0].elementAt(0));
					ConfigInterface ci=ConfigInterface.getInstance();
					BroadsoftConfiguration broadsoftConfiguration=new BroadsoftConfiguration(ci.getCallControlUser(), ci.getCallControlPwd(), ci.getCallControlServer(),Integer.parseInt(ci.getCallControlPort()));
					BroadsoftManager.getManager().modifyPbx(ApplicationContext.get(), broadsoftConfiguration,obj, this);					
					break;
				
				case SMS_OPERATION: 
					callDelegator.sms(numbers[0].elementAt(0));
					break;
				case TO_CONTACTS_OPERATION:
					String name = nameEditText.getText().toString();
					saveContact(name,numbers[0].elementAt(0));
					
					
				default:
					break;
				}
			} else if (numbers[0].size() > 0) {
				
				String[] sNumbers = new String[numbers[0].size()];
				String[] sTypes = new String[numbers[1].size()];
				numbers[0].toArray(sNumbers);
				numbers[1].toArray(sTypes);
				// With several numbers, the user picks one in NumbersActivity. The operation is
				// passed as the request code, which is how onActivityResult resumes the right
				// action.
				prepareMultiNumberDialog(sTypes, sNumbers, operation);
				
			}
			
		}		
	}
	private void call(){
		doMultiple(CALL_OPERATION);
	}
	/**
	 * Null or empty numbers are skipped together with their label, which keeps the two vectors
	 * parallel.
	 */
	private void add(Vector<String> numbers, String number,
			Vector<String> types, String type) {
		if (number != null && number.length() > 0) {
			numbers.add(number);
			types.add(type);
		}

	}
	/**
	 * Collects the person's numbers in the order number, extension, mobile. For example, number
	 * "100" and mobile "555" give [["100", "555"], [number label, mobile label]].
	 */
	private Vector<String>[] getNumbers() {

		Vector<String> numbers = new Vector<String>();
		Vector<String> types = new Vector<String>();
		add(numbers, currentPerson.getNumber(), types,
				getString(R.string.number));
		add(numbers, currentPerson.getExtension(), types,
				getString(R.string.extension));
		add(numbers, currentPerson.getMobile(), types,
				getString(R.string.mobile));
		// Java cannot create a generic array, so a raw Vector array is cast. This cast produces an
		// unchecked warning.
		return (Vector<String>[]) new Vector[] { numbers, types }; 
		
	}
	
	private void sendSMS(){		
		doMultiple(SMS_OPERATION);
	}	
	protected void toPersonalDirectory(){
		// Copies to the personal list only when no "personal_table" row matches the last-first
		// name; otherwise it shows CONTACT_ALREADY_EXISTS.
		if(Directory.selectByName(ApplicationContext.get(),"personal_table", currentPerson.getNameFromLastFirst()) == null){			
			doMultiple(COPY_OPERATION);
		}else{
			showDialog(CONTACT_ALREADY_EXISTS);
		}
		
	}
	private void saveContact(String name, String number) {
		PhoneContactUtils.saveContact(this, name, number);
		showDialog(CONTACT_SAVED);
	}


	protected abstract String getTableName();
	
	/**
	 * Labels are returned in the same order as options, so an item index from the dialog selects
	 * the matching DialogOption.
	 */
	protected String[] getDialogOptions(){
		int size = options.size();
		
		String[] sOptions = new String[size];
		
		for (int i = 0; i < size; i++) {
			sOptions[i] = options.get(i).getLabel();
		}
		return sOptions;
	}
	protected boolean processOptDialog(int id) {
		options.get(id).onClick();
		return true;
	}
	/**
	 * Always consumes the long click and opens the generic options dialog.
	 */
	public boolean onLongClick(View v) {
		showDialog(CONTACT_OPTIONS);
		return true;
	}
	private void prepareMultiNumberDialog(String[] options, String[] numbers,int operation){
		Intent intent = new Intent(this,NumbersActivity.class);
		intent.putExtra(EXTRA_OPTIONS,options);
		intent.putExtra(EXTRA_NUMBERS,numbers);
		// The person is passed along with the numbers, so the chooser can show whose numbers they
		// are.
		intent.putExtra("EXTRA_PERSON", currentPerson);
		
		startActivityForResult(intent,operation);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String number = null;
		// Cancelled results are ignored, as are results with no "number" extra.
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case CALL_OPERATION:
			case COPY_OPERATION:	
			case SMS_OPERATION:	
			case TO_CONTACTS_OPERATION:
				number = data.getStringExtra("number");
				if(number!=null){
					switch(requestCode){
					case CALL_OPERATION:
						callDelegator.call(number);
						break;
					case COPY_OPERATION:
						// Copying a chosen number sends the last-first name with only that number.
						// currentPerson is replaced by this copy, so later actions in this
						// activity see only the chosen number.
						Person p = new Person();
						p.setName(currentPerson.getNameFromLastFirst());
						p.setLastName(currentPerson.getLastName());
						p.setFirstName(currentPerson.getFirstName());
						p.setNumber(number);
						start(ConnectionSplash.class);
						currentPerson = p;
						mOperation=BSRequestBuilder.USER_PERSONAL_PHONE_LIST_ADD_LIST_REQUEST;
						PersonalPhoneListAdd obj=new PersonalPhoneListAdd(p.getName(), p.getNumber());
						ConfigInterface ci=ConfigInterface.getInstance();
						BroadsoftConfiguration broadsoftConfiguration=new BroadsoftConfiguration(ci.getCallControlUser(), ci.getCallControlPwd(), ci.getCallControlServer(),Integer.parseInt(ci.getCallControlPort()));
						BroadsoftManager.getManager().modifyPbx(ApplicationContext.get(), broadsoftConfiguration,obj, this);												
						break;
					case SMS_OPERATION:
						callDelegator.sms(number);
						break;
					case TO_CONTACTS_OPERATION:
						String name = nameEditText.getText().toString();
						saveContact(name,number);
						break;
					}
					
				}
				break;
			}
		}
	}
	
	/**
	 * The manager calls this with a BsMessage when a modifyPbx request finishes. The result code
	 * is stored in the shared ParserPBXSettings, and the splash is notified, before any UI work is
	 * posted.
	 */
	public void update(Observable ob, final Object data) {
		MmxLog.d("PersonBaseActivity: update: " + data);
		BsMessage message=(BsMessage)data;
		ParserPBXSettings ppbx=ParserPBXSettings.getInstance();
		ppbx.setErroCode(ParserPBXSettings.MODE_PBX, ppbx.errCodeFromMessage(message));
		ConnectionSplashManager.getInstance().notifySplash();
	    
	    // showDialog must run on the UI thread, so the reaction is posted there. It reads the code
	    // back from the singleton rather than from the message.
	    runOnUiThread(new Runnable() {
			public void run() {				
				int lastPbxError=ParserPBXSettings.getInstance().getErrCode(ParserPBXSettings.MODE_PBX);
				switch(lastPbxError){
				// Codes 0 and 1 count as success, but only an add reports it.
				case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
				case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS:	
					switch(mOperation){
					case BSRequestBuilder.USER_PERSONAL_PHONE_LIST_ADD_LIST_REQUEST:
						showDialog(CONTACT_SAVED);
						break;
					}
					break;
				case PBXParserErrCode.ERR_UPDATE_SERVER_FAILED:
					BsMessage msg = (BsMessage)data;
					BSError error = msg.getError();
					// The failure dialog is chosen from the end of the error text. Ids 10001 and
					// 10002 are not matched in this class's onCreateDialog, so they reach
					// super.onCreateDialog, and any other failure shows dialog 2049.
					if(error.getError().endsWith("4650")){
						showDialog(10001);
					}else if(error.getError().endsWith("4652")){
						showDialog(10002);
					}else{
						showDialog(2049);
					}
					break;
				// Connection-open codes need no reaction here.
				case PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK:
				case PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK:
					break;
				default:
					showDialog(2049);
					break;
				}				
			}
		});

		
	}	
}
