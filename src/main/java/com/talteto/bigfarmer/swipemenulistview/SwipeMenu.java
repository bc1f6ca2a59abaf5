package com.talteto.bigfarmer.swipemenulistview;

/**
 * The menu that a SwipeMenuCreator fills.
 */
public class SwipeMenu {
}
