/*
 * Fixed-height list row for one contact: avatar at left, presence icon beside it, display name
 * above an optional status line, and a pending-message count badge at right. The constructor
 * builds all children once with fixed ids so the RelativeLayout rules can refer to one another.
 * update fills the texts and presence icon from a Contact, while setAvatar sets the picture
 * separately. getPresenceIconId is static and maps a presence mode to a drawable id.
 */
package org.lansavel.Chat.UIClasses;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.lansavel.Chat.XMPP.ChatUtils;
import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.chatty.R;

public class ContactCell extends RelativeLayout
{
  /**
   * Ids are used by RIGHT_OF, ABOVE and ALIGN_BOTTOM rules and only need to be unique within the
   * cell.
   */
  private static final int CELL_ID=1;
  private static final int AVATAR_ID=2;
  private static final int PRESENCE_ID=3;
  private static final int NAME_ID=4;
  private static final int STATUS_ID=5;
  private static final int BADGE_ID=6;

  /**
   * AVATAR_SIZE is in dp; the constructor writes the same 43 as a literal.
   */
  public final static int AVATAR_SIZE=43;

  private Context context;
  /**
   * Bare JID of the contact last bound; null before any binding or after update(null).
   */
  public String jid;
  public ImageView avatar;
  public ImageView presence;
  public TextView name;
  public TextView status;
  public TextView badge;

  public ContactCell(Context context)
  {
    super(context);
    this.context=context;
    jid=null;

    float scale=getResources().getDisplayMetrics().density;
    int avatarSize=Math.round(43*scale);

    setId(CELL_ID);
    // The row height equals the avatar size in pixels, so the avatar fills the row from top to
    // bottom.
    setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,avatarSize));
    setPadding(0,0,0,0);

    avatar=createImage(AVATAR_ID);
    LayoutParams avatarBound=new LayoutParams(avatarSize,avatarSize);
    avatarBound.addRule(ALIGN_PARENT_TOP);
    avatarBound.addRule(ALIGN_PARENT_BOTTOM);
    avatarBound.setMargins(0,0,6,0);
    addView(avatar,avatarBound);

    presence=createImage(PRESENCE_ID);
    LayoutParams presenceBound=new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    presenceBound.addRule(CENTER_VERTICAL);
    presenceBound.addRule(RIGHT_OF,AVATAR_ID);
    presenceBound.setMargins(0,0,6,0);
    addView(presence,presenceBound);

    status=createText(STATUS_ID,12);
    LayoutParams statusBound=new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    statusBound.addRule(RIGHT_OF,PRESENCE_ID);
    statusBound.addRule(ALIGN_PARENT_BOTTOM);
    statusBound.addRule(ALIGN_PARENT_RIGHT);
    addView(status,statusBound);

    name=createText(NAME_ID,18);
    LayoutParams nameBound=new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    nameBound.addRule(RIGHT_OF,PRESENCE_ID);
    nameBound.addRule(ALIGN_PARENT_RIGHT);
    nameBound.addRule(ALIGN_PARENT_TOP);
    nameBound.addRule(ABOVE,STATUS_ID);
    // alignWithParent makes the ABOVE rule fall back to the parent when status is GONE, so the
    // name takes the full height and is centered vertically.
    nameBound.alignWithParent=true;
    name.setGravity(Gravity.CENTER_VERTICAL);
    addView(name,nameBound);

    badge=createText(BADGE_ID,9);
    badge.setBackgroundColor(Color.DKGRAY);
    int pad=6;
    badge.setPadding(pad,3,pad,3);
    LayoutParams badgeBound=new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    badgeBound.setMargins(5,0,5,5);
    badgeBound.addRule(ALIGN_PARENT_RIGHT);
    // The badge is aligned with the name's bottom at the right edge, over the end of the name,
    // which also spans to the right edge; it is added last so it is drawn on top.
    badgeBound.addRule(ALIGN_BOTTOM,NAME_ID);
    badge.setGravity(Gravity.CENTER_VERTICAL);
    addView(badge,badgeBound);
  }

  private ImageView createImage(int id)
  {
    ImageView image=new ImageView(context);
    image.setId(id);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setPadding(0,0,0,0);
    return image;
  }

  private TextView createText(int id,float textSize)
  {
    TextView text=new TextView(context);
    text.setId(id);
    text.setTextSize(textSize);
    // Single line with an end ellipsis keeps long names and statuses from growing the fixed-height
    // row.
    text.setSingleLine();
    text.setEllipsize(TextUtils.TruncateAt.END);
    return text;
  }

  public void update(Contact contact)
  {
    // With a null contact only jid is cleared; the views keep their old content.
    jid=(contact==null?null:contact.bareJid);
    if (contact!=null)
    {
      name.setText(contact.displayName);
      // A null or empty status hides the line, letting the name take its space through
      // alignWithParent.
      boolean hideStatus=ChatUtils.isNullOrEmpty(contact.status);
      status.setVisibility(hideStatus?View.GONE:View.VISIBLE);
      if (!hideStatus)
        status.setText(contact.status);
      presence.setImageDrawable(context.getResources().getDrawable(getPresenceIconId(contact.presence)));
      badge.setText(Integer.toString(contact.pendingMessages));
      // For example, 3 pending shows a badge reading "3", while 0 hides it.
      badge.setVisibility((contact.pendingMessages==0?View.GONE:View.VISIBLE));
    }
  }

  public void setAvatar(Drawable d)
  {
    avatar.setImageDrawable(d);
    // Called on the UI thread only (from getView and the data source's handler), as
    // setImageDrawable requires; postInvalidate alone would not make another thread safe.
    avatar.postInvalidate();
  }

  public static int getPresenceIconId(XMPPPresenceMode presence)
  {
    // Offline is the result for null and for any mode not listed.
    int id=R.drawable.presence_offline;
    if (presence!=null)
    {
      switch (presence)
      {
        case available:
        case chat:
          id=R.drawable.presence_online;
          break;
        case away:
        case xa:
          id=R.drawable.presence_away;
          break;
        case dnd:
          id=R.drawable.presence_dnd;
          break;
        default:
          id=R.drawable.presence_offline;
          break;
      }
    }
    return id;
  }
}
