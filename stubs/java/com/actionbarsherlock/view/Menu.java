// Stand-in for ActionBarSherlock's Menu: the members the app calls.
package com.actionbarsherlock.view;

public interface Menu {

    MenuItem add(int groupId, int itemId, int order, int titleRes);
}
