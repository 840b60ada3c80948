package org.lansavel.Chat.UIClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import org.lansavel.Chat.XMPP.XMPPController;
import org.lansavel.Chat.XMPP.XMPPStorage;
import org.lansavel.chatty.R;

/**
 * Avatars stored by XMPPStorage, kept in memory per jid key. A jid without a stored avatar gets
 * R.drawable.avatar. updateAvatar and invalidate may be called from binder threads.
 */
public class AvatarCache
{
  private Context context;
  private XMPPStorage storage;
  private HashMap<String,Drawable> avatars=new HashMap<String,Drawable>();

  public AvatarCache(Context context)
  {
    this.context=context;
    this.storage=new XMPPStorage(context);
  }

  public Drawable getAvatar(String jid)
  {
    String key=XMPPController.getJidKey(jid);
    synchronized (avatars)
    {
      Drawable avatar=avatars.get(key);
      if (avatar==null)
      {
        avatar=loadAvatar(jid);
        avatars.put(key,avatar);
      }
      return avatar;
    }
  }

  /** reads the stored avatar of the given jid again */
  public void updateAvatar(String jid)
  {
    Drawable avatar=loadAvatar(jid);
    synchronized (avatars)
    {
      avatars.put(XMPPController.getJidKey(jid),avatar);
    }
  }

  /** forgets all avatars; they are read again when asked for */
  public void invalidate()
  {
    synchronized (avatars)
    {
      avatars.clear();
    }
  }

  private Drawable loadAvatar(String jid)
  {
    Bitmap bitmap=jid==null?null:storage.loadAvatar(jid);
    return bitmap!=null
      ?new BitmapDrawable(context.getResources(),bitmap)
      :context.getResources().getDrawable(R.drawable.avatar);
  }
}
