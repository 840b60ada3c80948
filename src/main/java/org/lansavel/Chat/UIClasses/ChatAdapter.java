/*
 * Shows the message history of one conversation with otherJid as a list, reading messages from a
 * bound IXMPPService and drawing status messages as centered gray text and ordinary messages as
 * avatar-plus-text rows mirrored by sender. setXmppService registers chatObserver for otherJid and
 * forces a full reload. The observer's callbacks only post MESSAGE_UPDATE or MESSAGE_INVALIDATE to
 * handler, so the list is changed in handleMessage on the handler's thread. notifyDataSetChanged
 * appends only the messages beyond the current list size, while notifyDataSetInvalidated empties
 * the list and reloads from index zero. onDestroy unregisters the callback and drops the service.
 */
package org.lansavel.Chat.UIClasses;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.Emoticons;
import org.lansavel.Chat.XMPP.IXMPPService;
import org.lansavel.Chat.XMPP.IXMPPServiceCallback;
import org.lansavel.Chat.XMPP.Roster;
import org.lansavel.Chat.XMPP.XMPPChat;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.Chat.XMPP.XMPPSettings;

public class ChatAdapter extends BaseAdapter implements Handler.Callback
{
  /**
   * TYPES is what getViewTypeCount reports, so TYPE_STATUS and TYPE_CELL must stay within
   * 0..TYPES-1 for the list's view recycling to accept them.
   */
  private final static int TYPES=2;
  private final static int TYPE_STATUS=0;
  private final static int TYPE_CELL=1;
  private static final int TEXT_SIZE=14;

  /**
   * Codes posted by chatObserver to handler; handleMessage logs any other code and returns false.
   */
  private static final int MESSAGE_UPDATE=1;
  private static final int MESSAGE_INVALIDATE=2;
  private static final int MESSAGE_CONNECTION_MODE=3;

  private Context context;
  private String ownJid;
  private String otherJid;
  private AvatarCache avatarCache;
  private Emoticons emoticons;
  private Handler handler;

  /**
   * Local copy of the conversation, grown only by appending in notifyDataSetChanged; its size is
   * also the index from which newer messages are requested.
   */
  private List<XMPPChat.Message> messages;
  private IXMPPService xmppService=null;

  public ChatAdapter(Context context,String ownJid,String otherJid)
  {
    this.context=context;
    this.ownJid=ownJid;
    this.otherJid=otherJid;
    // The Handler binds to the Looper of the thread that builds the adapter, so posted callbacks
    // run their list updates there and not on the caller's thread.
    handler=new Handler(this);
    this.messages=new ArrayList<XMPPChat.Message>();
    this.avatarCache=new AvatarCache(context);
    this.emoticons=new Emoticons(context,TEXT_SIZE);
  }

  public void setXmppService(IXMPPService value)
  {
    xmppService=value;
    if (xmppService!=null)
    {
      try
      {
        // Registration is keyed by otherJid; onDestroy clears it with the same key.
        xmppService.setChatCallback(otherJid,chatObserver);
      }
      catch (RemoteException ex)
      {
        Log.e("XMPP","ChatAdapter.setXmppService",ex);
      }
      // Invalidate rather than change: a new service may hold a different history, so the local
      // list is dropped and refetched from index zero.
      notifyDataSetInvalidated();
    }
  }

  public void sendMessage(String message)
  {
    if (xmppService!=null)
    {
      try
      {
        // Nothing is added to messages here; the list only grows through notifyDataSetChanged.
        xmppService.sendChatMessage(otherJid,message);
      }
      catch (RemoteException ex)
      {
        Log.e("XMPP","ChatAdapter.sendMessage",ex);
      }
    }
  }

  public void clearHistory()
  {
    if (xmppService!=null)
    {
      try
      {
        // The local list is left as is; it is only emptied by notifyDataSetInvalidated.
        xmppService.clearChatHistory(otherJid);
      }
      catch (RemoteException ex)
      {
        Log.e("XMPP","ChatAdapter.clearHistory",ex);
      }
    }
  }

  public void onDestroy()
  {
    if (xmppService!=null)
    {
      try
      {
        // Exceptions of any kind are swallowed, and the reference is nulled regardless, so
        // sendMessage, clearHistory and the refetch in notifyDataSetChanged do nothing afterwards.
        xmppService.clearChatCallback(otherJid);
      }
      catch (Exception exc)
      {
        // Ignore
      }
    }
    xmppService=null;
  }

  public int getCount()
  {
    return messages.size();
  }

  public Object getItem(int i)
  {
    return messages.get(i);
  }

  public long getItemId(int i)
  {
    // The position is the id; since messages are only appended or wholly replaced, a position
    // keeps naming the same message until the next invalidate.
    return i;
  }

  public boolean areAllItemsEnabled()
  {
    return false;
  }

  public boolean hasStableIds()
  {
    return true;
  }

  /**
   * No row can be selected or clicked.
   */
  public boolean isEnabled(int i)
  {
    return false;
  }

  public int getItemViewType(int i)
  {
    // Status rows get their own type so recycled TextViews go only to status rows and ChatCells
    // only to message rows.
    return (messages.get(i).isStatus?TYPE_STATUS:TYPE_CELL);
  }

  public int getViewTypeCount()
  {
    return TYPES;
  }

  public View getView(int i,View contentView,ViewGroup viewGroup)
  {
    View result=null;
    XMPPChat.Message message=messages.get(i);
    try
    {
      if (message.isStatus)
        result=getStatusView(contentView,message);
      else
        result=getCellView(contentView,message);
    }
    catch (Exception ex)
    {
      Log.e("XMPP","ChatAdapter.getView",ex);
    }
    return result;
  }

  private ChatCell getCellView(View contentView,XMPPChat.Message message)
  {
    ChatCell cell;
    // A recycled view is reused only if it is a ChatCell; anything else leads to a fresh cell.
    if (contentView!=null&&contentView instanceof ChatCell)
      cell=(ChatCell)contentView;
    else
      cell=new ChatCell(context);
    cell.update(message);
    return cell;
  }

  private TextView getStatusView(View contentView,XMPPChat.Message message)
  {
    TextView status;
    if (contentView!=null&&contentView instanceof TextView)
      status=(TextView)contentView;
    else
      status=createStatusCell();
    status.setText(message.text);
    return status;
  }

  private TextView createStatusCell()
  {
    TextView status=new TextView(context);
    status.setGravity(Gravity.CENTER);
    status.setTextColor(Color.GRAY);
    status.setTextSize(TEXT_SIZE);
    // ListView children need AbsListView.LayoutParams; the width fills the row and the height
    // wraps the text.
    status.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    return status;
  }

  public boolean handleMessage(Message message)
  {
    boolean result=false;
    try
    {
      switch (message.what)
      {
        case MESSAGE_UPDATE:
          notifyDataSetChanged();
          result=true;
          break;
        case MESSAGE_INVALIDATE:
          notifyDataSetInvalidated();
          result=true;
          break;
        // Connection mode changes are acknowledged but leave the list untouched.
        case MESSAGE_CONNECTION_MODE:
          result=true;
          break;
        default:
          Log.e("XMPP",String.format("ChatAdapter.handleMessage: Unknown message type %d",message.what));
          result=false;
          break;
      }
    }
    catch (Exception ex)
    {
      Log.e("XMPP","ChatAdapter.handleMessage",ex);
    }
    return result;
  }

  @Override
  public void notifyDataSetChanged()
  {
    if (xmppService!=null)
    {
      try
      {
        // Incremental fetch: with 5 messages held it asks the service for those from index 5 on
        // and appends them. On RemoteException the list stays as it was, but observers are still
        // notified below.
        messages.addAll(xmppService.getChatMessages(otherJid,messages.size()));
      }
      catch (RemoteException ex)
      {
        Log.e("XMPP","ChatAdapter.notifyDataSetChanged",ex);
      }
    }
    super.notifyDataSetChanged();
  }

  @Override
  public void notifyDataSetInvalidated()
  {
    // The list is replaced and not cleared; observers first see invalidated, then
    // notifyDataSetChanged refetches everything from index 0 and reports a change.
    messages=new ArrayList<XMPPChat.Message>();
    super.notifyDataSetInvalidated();
    notifyDataSetChanged();
  }

  /**
   * Row for a non-status message. Children are created once with fixed ids, and update rebuilds
   * the layout rules on each bind because a recycled cell may have last shown the other side.
   */
  private class ChatCell extends RelativeLayout
  {
    private final static int CELL_ID=1;
    private final static int AVATAR_ID=2;
    private final static int CONTENT_ID=3;

    public ImageView avatar;
    public TextView content;
    private int avatarSize;

    public ChatCell(Context context)
    {
      super(context);
      float scale=getResources().getDisplayMetrics().density;
      // 43 dp converted to pixels; at density 1.5 this gives round(64.5) = 65.
      avatarSize=Math.round(43*scale);
      setId(CELL_ID);
      setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
      setPadding(0,0,0,0);

      avatar=new ImageView(context);
      avatar.setId(AVATAR_ID);
      avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
      avatar.setPadding(0,0,0,0);
      addView(avatar,new LayoutParams(avatarSize,avatarSize));

      content=new TextView(context);
      content.setId(CONTENT_ID);
      content.setTextSize(TEXT_SIZE);
      addView(content,new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void update(XMPPChat.Message message)
    {
      if (message!=null)
      {
        boolean mine=message.isMine;
        // mine picks whose avatar is shown and mirrors the whole row: own messages have the avatar
        // at the right and the text to its left.
        String jid=(mine?ownJid:otherJid);
        // Icon
        LayoutParams avatarBound=new LayoutParams(avatarSize,avatarSize);
        avatarBound.addRule(ALIGN_PARENT_BOTTOM);
        avatarBound.addRule(mine?ALIGN_PARENT_RIGHT:ALIGN_PARENT_LEFT);
        // The 6-pixel gap goes on the side facing the text: the left margin when the avatar is at
        // the right, the right margin when it is at the left.
        avatarBound.setMargins(mine?6:0,0,mine?0:6,0);
        avatar.setLayoutParams(avatarBound);
        avatar.setImageDrawable(avatarCache.getAvatar(jid));
        // Message
        LayoutParams textBound=new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        textBound.addRule(ALIGN_PARENT_TOP);
        textBound.addRule(mine?ALIGN_PARENT_LEFT:ALIGN_PARENT_RIGHT);
        // Fresh LayoutParams drop the rules of the previous binding; the text runs from the far
        // edge up to the avatar.
        textBound.addRule(mine?LEFT_OF:RIGHT_OF,AVATAR_ID);
        content.setLayoutParams(textBound);
        content.setGravity(mine?Gravity.RIGHT:Gravity.LEFT);
        // emoticons.decorate was set up with TEXT_SIZE, the same size as the text here.
        content.setText(emoticons.decorate(message.text));
        requestLayout();
      }
    }
  }

  /**
   * Callback the service holds for this chat. Methods that affect the list only post to handler,
   * and the rest are ignored. The avatar methods change avatarCache on the calling thread before
   * posting.
   */
  private IXMPPServiceCallback chatObserver=new IXMPPServiceCallback.Stub()
  {
    @Override
    public void update() throws RemoteException
    {
      Message.obtain(handler,MESSAGE_UPDATE).sendToTarget();
    }

    @Override
    public void invalidate() throws RemoteException
    {
      Message.obtain(handler,MESSAGE_INVALIDATE).sendToTarget();
    }

    @Override
    public void receivedError(String error) throws RemoteException
    {
      // Ignore
    }

    @Override
    public void invalidateContacts(Roster roster) throws RemoteException
    {
      // Ignore
    }

    @Override
    public void updateContact(Contact contact,boolean removed) throws RemoteException
    {
      // Ignore
    }

    @Override
    public void ownStatusUpdate(String s) throws RemoteException
    {
      // Changes to our own status, presence or avatar trigger the same incremental refetch as
      // update.
      Message.obtain(handler,MESSAGE_UPDATE).sendToTarget();
    }

    @Override
    public void ownPresenceUpdate(XMPPPresenceMode mode) throws RemoteException
    {
      Message.obtain(handler,MESSAGE_UPDATE).sendToTarget();
    }

    @Override
    public void ownAvatarUpdate() throws RemoteException
    {
      Message.obtain(handler,MESSAGE_UPDATE).sendToTarget();
    }

    @Override
    public void connectionMode(XMPPConnectionMode xmppConnectionMode) throws RemoteException
    {
      Message.obtain(handler,MESSAGE_CONNECTION_MODE).sendToTarget();
    }

    @Override
    public void changedSettings(XMPPSettings xmppSettings) throws RemoteException
    {
      // Ignore
    }

    @Override
    public void updateAvatar(String jid) throws RemoteException
    {
      avatarCache.updateAvatar(jid);
      // Invalidate reloads all rows, so each row rebinds and reads the refreshed avatar from the
      // cache.
      Message.obtain(handler,MESSAGE_INVALIDATE).sendToTarget();
    }

    @Override
    public void invalidateAvatars() throws RemoteException
    {
      avatarCache.invalidate();
      Message.obtain(handler,MESSAGE_INVALIDATE).sendToTarget();
    }
  };
}
