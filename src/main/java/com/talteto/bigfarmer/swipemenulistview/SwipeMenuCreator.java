/*
 * Callback interface whose create method fills in the SwipeMenu it is given.
 */
package com.talteto.bigfarmer.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
