// Stand-in for the swipe-menu list library (not served by any registry): makes a row's menu.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
