/*
 * Builds the chat screen in code and binds to XMPPService for the activity's whole life. When the
 * binding comes up, the IXMPPService proxy goes to both the ChatAdapter and the
 * ForegroundStateManager, and both lose it again on disconnect, so the adapter can be without a
 * service at first. onStart and onStop report foreground and background to the manager. onDestroy
 * releases the adapter, then the service reference, then the binding.
 */
package org.lansavel.Chat.UIClasses;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.ForegroundStateManager;
import org.lansavel.Chat.XMPP.IXMPPService;
import org.lansavel.Chat.XMPP.XMPPService;
import org.lansavel.chatty.R;

/**
 * Chat window with one contact: the history shown by ChatAdapter, a text field and a send button.
 * The menu clears the history or goes back to the friends list.
 */
public class ChatActivity extends Activity
{
  /** action that opens the chat window */
  public static final String ACTION_CHAT="org.lansavel.Chat.UIClasses.ChatActivity";
  /**
   * Extra keys written by createChatIntent and read back in onCreate.
   */
  public static final String EXTRA_OWN_JID="ownJid";
  public static final String EXTRA_OTHER_JID="otherJid";
  public static final String EXTRA_DISPLAY_NAME="displayName";

  private static final int MENU_CLEAR_HISTORY=1;
  private static final int MENU_FRIENDS_LIST=2;

  /**
   * View ids let the framework save and restore the list and the typed text when the activity is
   * recreated.
   */
  private static final int LIST_ID=1;
  private static final int TEXT_ID=2;
  private static final int SEND_ID=3;

  private ChatAdapter adapter;
  private EditText text;
  /**
   * Holds bindService's result so onDestroy unbinds only a binding that was made; unbinding a
   * connection that is not bound throws.
   */
  private boolean bound=false;
  private ForegroundStateManager foregroundStateManager=new ForegroundStateManager("ChatActivity");

  private ServiceConnection serviceConnection=new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name,IBinder service)
    {
      IXMPPService xmppService=IXMPPService.Stub.asInterface(service);
      foregroundStateManager.setService(xmppService);
      adapter.setXmppService(xmppService);
    }

    public void onServiceDisconnected(ComponentName name)
    {
      foregroundStateManager.setService(null);
      adapter.setXmppService(null);
    }
  };

  /** intent that opens the chat of ownJid with the given contact */
  public static Intent createChatIntent(String ownJid,Contact other)
  {
    Intent intent=new Intent(ACTION_CHAT);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_OWN_JID,ownJid);
    // displayName may be null, in which case onCreate titles the window with the other jid
    // instead.
    intent.putExtra(EXTRA_OTHER_JID,other.bareJid);
    intent.putExtra(EXTRA_DISPLAY_NAME,other.displayName);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Intent intent=getIntent();
    String ownJid=intent.getStringExtra(EXTRA_OWN_JID);
    String otherJid=intent.getStringExtra(EXTRA_OTHER_JID);
    String displayName=intent.getStringExtra(EXTRA_DISPLAY_NAME);
    setTitle(getString(R.string.chat_title,displayName==null?otherJid:displayName));

    adapter=new ChatAdapter(this,ownJid,otherJid);

    LinearLayout view=new LinearLayout(this);
    view.setOrientation(LinearLayout.VERTICAL);

    ListView list=new ListView(this);
    list.setId(LIST_ID);
    // Stacking from the bottom and always scrolling keep the newest message in view as the adapter
    // grows.
    list.setStackFromBottom(true);
    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    list.setAdapter(adapter);
    // Zero height with weight 1 gives the list all the height left over after the input row.
    LinearLayout.LayoutParams listParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,0);
    listParams.weight=1;
    view.addView(list,listParams);

    LinearLayout input=new LinearLayout(this);
    input.setOrientation(LinearLayout.HORIZONTAL);
    text=new EditText(this);
    text.setId(TEXT_ID);
    LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    textParams.weight=1;
    input.addView(text,textParams);
    Button send=new Button(this);
    send.setId(SEND_ID);
    send.setText(R.string.chat_send_button);
    send.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        String message=text.getText().toString();
        // Text of only whitespace is not sent and stays in the field; any other text is sent
        // untrimmed and the field is cleared.
        if (message.trim().length()>0)
        {
          adapter.sendMessage(message);
          text.setText("");
        }
      }
    });
    input.addView(send);
    view.addView(input,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

    setContentView(view);

    // BIND_AUTO_CREATE creates the service if needed, but the proxy only arrives later in
    // onServiceConnected.
    bound=bindService(new Intent(this,XMPPService.class),serviceConnection,Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStart()
  {
    foregroundStateManager.foreground();
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    foregroundStateManager.background();
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    // The adapter is released while the service reference and binding still exist; both are
    // dropped only afterwards.
    adapter.onDestroy();
    foregroundStateManager.setService(null);
    if (bound)
    {
      unbindService(serviceConnection);
      bound=false;
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    menu.add(0,MENU_CLEAR_HISTORY,0,R.string.chat_menu_clear_history)
      .setIcon(android.R.drawable.ic_menu_delete);
    menu.add(0,MENU_FRIENDS_LIST,0,R.string.chat_menu_friends_list)
      .setIcon(android.R.drawable.ic_menu_myplaces);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case MENU_CLEAR_HISTORY:
        adapter.clearHistory();
        return true;
      case MENU_FRIENDS_LIST:
        // Finishing closes the chat and shows the activity beneath it.
        finish();
        return true;
      default:
        // Items not added here keep the default handling.
        return super.onOptionsItemSelected(item);
    }
  }
}
