/*
 * Supplies ContactCell rows for a contact list that callers replace wholesale through setList. It
 * keeps its own DataSetObservable instead of BaseAdapter's, so registration and notification go
 * through observing. After onDestroy nulls it, later registrations and setList notices are
 * dropped. Row ids come from a map that gives each JID key a number the first time it is seen, so
 * a contact keeps its id across list replacements. Avatars are read from an AvatarCache by bare
 * JID.
 */
package org.lansavel.Chat.UIClasses;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.XMPPController;

public class ContactsListAdapter extends BaseAdapter implements ListAdapter
{
  private DataSetObservable observing;
  private ArrayList<Contact> contactList;
  private HashMap<String,Long> ids;
  private AvatarCache avatarCache;

  public ContactsListAdapter(Context context)
  {
    this.contactList=new ArrayList<Contact>();
    this.observing=new DataSetObservable();
    this.ids=new HashMap<String,Long>();
    this.avatarCache=new AvatarCache(context);
  }

  public void onDestroy()
  {
    if (observing!=null)
      observing.unregisterAll();
    observing=null;
  }

  public void setList(ArrayList<Contact> list)
  {
    // A null list becomes an empty one; any other list is kept by reference, not copied, before
    // observers are told to invalidate.
    contactList=(list==null?new ArrayList<Contact>():list);
    if (observing!=null)
      observing.notifyInvalidated();
  }

  @Override
  public View getView(int position,View convertView,ViewGroup parent)
  {
    // The cast relies on there being only view type 0, and this method only ever creates
    // ContactCells.
    ContactCell headline=(ContactCell)convertView;
    if (headline==null)
      headline=new ContactCell(parent.getContext());
    Contact contact=contactList.get(position);
    if (contact!=null)
    {
      headline.update(contact);
      headline.setAvatar(avatarCache.getAvatar(contact.bareJid));
    }
    // Null entries stay in the list and count toward getCount, but are rendered GONE.
    headline.setVisibility(contact==null?View.GONE:View.VISIBLE);
    return headline;
  }

  @Override
  public int getItemViewType(int position)
  {
    return 0;
  }

  @Override
  public int getViewTypeCount()
  {
    return 1;
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  @Override
  public boolean isEmpty()
  {
    return getCount()==0;
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    return true;
  }

  @Override
  public boolean isEnabled(int position)
  {
    return true;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer)
  {
    if (observing!=null)
      observing.registerObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer)
  {
    if (observing!=null)
      observing.unregisterObserver(observer);
  }

  @Override
  public int getCount()
  {
    return contactList.size();
  }

  @Override
  public Object getItem(int position)
  {
    return contactList.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    Contact contact=contactList.get(position);
    // Null entries get INVALID_ROW_ID instead of a map id.
    return contact==null?AdapterView.INVALID_ROW_ID:getId(contact.bareJid);
  }

  private long getId(String key)
  {
    // Ids are keyed by XMPPController.getJidKey of the JID, not the raw string.
    key=XMPPController.getJidKey(key);
    Long result;
    synchronized (ids)
    {
      result=ids.get(key);
      if (result==null)
      {
        // The next id is the map's size, so the first key gets 0 and the second 1. Entries are
        // never removed, so an id is never reused, and the lock keeps the lookup and insert
        // together.
        result=new Long(ids.size());
        ids.put(key,result);
      }
    }
    return result.longValue();
  }
}
