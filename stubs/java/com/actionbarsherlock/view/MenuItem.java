// Stand-in for ActionBarSherlock's MenuItem: the members the app calls.
package com.actionbarsherlock.view;

public interface MenuItem {

    int getItemId();

    MenuItem setIcon(int iconRes);
}
