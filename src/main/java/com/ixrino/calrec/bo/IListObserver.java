/*
 * Receives item-count and checked-item-count updates, each given as the new size.
 */
package com.ixrino.calrec.bo;

public interface IListObserver {

    void onItemCountChange(int size);

    void onCheckedItemsChange(int size);

}
