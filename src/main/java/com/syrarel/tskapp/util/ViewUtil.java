/*
 * Stateless Android view helpers, each independent: they set focus, set visibility, scroll a list
 * to its last row, inflate a layout and hide the soft keyboard.
 */
package com.syrarel.tskapp.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

public class ViewUtil
{
    public static void setViewFocus(View view, boolean focus)
    {
        // Both flags are set so the view can also take focus in touch mode; requestFocus runs only
        // when enabling.
        view.setFocusable(focus);
        view.setFocusableInTouchMode(focus);

        if (focus)
        {
            view.requestFocus();
        }
    }

    public static void setViewDisplay(View view, int flag)
    {
        view.setVisibility(flag);
    }

    public static void setListViewSelectionBottom(ListView listView)
    {
        // On an empty list this passes -1 to setSelection.
        listView.setSelection(listView.getCount() - 1);
    }

    public static View inflate(Context context, ViewGroup root, int resource)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;
        
        if (root != null)
        {
            // With a root, inflate attaches the new view to root and returns root itself rather
            // than the inflated view.
            view = inflater.inflate(resource, root);
        }
        else
        {
            view = inflater.inflate(resource, null);
        }
        return view;
    }
    
	public static void hideKeyBoard(Context ctx) { 
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// ctx must be an Activity with a focused view; a failed cast or a missing focus makes the
		// call throw, the empty catch swallows it, and the keyboard stays as it was.
		boolean isOpen = imm.isActive();
		if (isOpen && ctx != null) {
			try {
				// 隐藏软键盘
				imm.hideSoftInputFromWindow(((Activity) ctx).getWindow()
						.getCurrentFocus().getWindowToken(), 0);
			} catch (Exception e) {
			}
		}
	}
}
