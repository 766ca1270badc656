/*
 * Lets observers register, then pushes new item counts and checked-item counts.
 */
package com.ixrino.calrec.bo;

public interface IListChangesNotifier {

    void registerObserver(IListObserver observer);

    void notifyItemCountChanged(int size);

    void notifyChecksChanged(int size);
}
