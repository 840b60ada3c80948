package org.lansavel.util;

import java.util.ArrayList;

/**
 * Implement an arraylist with fixed size to avoid memory allocations.
 * This class differs from PreallocatedData in the sense that elements are only
 * available only once after insertion unlike the PreallocateData which reuses elements
 * over and over. So this class is more convenient when we want to do more frequent inserts
 * than reads.
 * 
 */
public class PreallocatedDataEx<T extends CloneableObject> {

  private ArrayList<T> mList;
  private int mGetIndex = 0;
  private int mSetIndex = 0;
  private int mCount    = 0;

  public PreallocatedDataEx(T prototype, int size) {
    mList = new ArrayList<T>(size);
    mCount = size;
    for (int i = 0; i < size; i++) {
      mList.add((T) prototype.clone());
    }
  }

  /**
   * Place an object to the next available location
   * @param object
   */
  public void setValue(T object) {
    // Slots are reused modulo size, so writes more than size ahead of reads overwrite unread
    // items. For example, with size 4 the fifth setValue replaces slot 0.
    mList.set(mSetIndex % mCount, object);
    try {
      mSetIndex++;
    } catch (Exception e) {
      mSetIndex = 0;
    }
  }

  /**
   * Remove the next available element.
   * @return the next available element or null if not available
   */
  public T getNext() {
    // When reads have caught up with writes there is nothing new, and null is returned.
    if (mGetIndex < mSetIndex) {
      try {
        T object = mList.get(mGetIndex % mCount);
        mGetIndex++;
        return object;
      } catch (Exception e) {
        mGetIndex = 0;
      }
    }
    
    return null;
  }

};
