/*
 * A list row view whose layout is picked once, in the constructor, from its position. Position 0
 * inflates the top layout, 1 and 2 the two middle layouts, and 3 the bottom one; any other
 * position leaves the row empty. The count argument is stored but plays no part in the choice.
 */
package com.syrarel.tskapp.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.syrarel.tskapp.R;

public class MoreListViewItem extends LinearLayout {
    private int count;
    private int position;

    public MoreListViewItem(Context context, int count, int position) {
        super(context);
        this.count = count;
        this.position = position;
        this.initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(this.position == 0) {
            // Inflating with this as root adds the layout's views as children of the row itself.
            inflater.inflate(R.layout.current_account_more_top, this);
        } else if(this.position == 1) {
            inflater.inflate(R.layout.current_account_more_middle, this);
        } else if(this.position == 2) {
            inflater.inflate(R.layout.current_account_more_middle1, this);
        } else if(this.position == 3) {
            inflater.inflate(R.layout.current_account_more_bottom, this);
        }
    }
}
