/*
 * Fills a fixed-size list with clones of one prototype and hands the clones out in a ring, so
 * getNext wraps to index 0 after the last item. setItem replaces the item that getNext returned
 * most recently.
 */
package org.lansavel.util;

import java.util.ArrayList;

/**
 * Implement an arraylist with fixed size to avoid memory allocations
 * 
 */
public class PreallocatedData<T extends CloneableObject> {

  private ArrayList<T> mList;
  private int mIndex = 0;

  public PreallocatedData(T prototype, int size) {
    mList = new ArrayList<T>(size);
    for (int i = 0; i < size; i++) {
      mList.add((T) prototype.clone());
    }
  }

  public T getNext() {
    if (mIndex >= mList.size()) {
      mIndex = 0;
    }

    return mList.get(mIndex++);
  }

  public void setItem(T item) {
    mList.set(mIndex - 1, item);
  }

  public T getAt(int index) {
    return mList.get(index);
  }
};
