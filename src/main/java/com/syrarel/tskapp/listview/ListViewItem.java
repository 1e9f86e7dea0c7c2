/*
 * Builds one row of the current-account list, choosing a layout and a field of the shared user
 * record by the row's position. Positions 0 to 3 show the login name, display name, organisation
 * name and student number. Each is read from the user held by the account manager when the row is
 * constructed, so the row shows the values present at that moment and does not refresh later.
 */
package com.syrarel.tskapp.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.manager.ManagerFactory;

public class ListViewItem extends LinearLayout {
    private int count;
    private int position;
    private TextView textView;

    /**
     * Fields are assigned before initView runs because initView branches on position.
     */
    public ListViewItem(Context context, int count, int position) {
        super(context);
        this.count = count;
        this.position = position;
        this.initView(context);
    }

    /**
     * Inflates straight into this layout, with this as the attach root, so the inflated children
     * become the row's own children. A position outside 0 to 3 inflates nothing and leaves
     * textView null, which gives an empty row.
     */
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(this.position == 0) {
            inflater.inflate(R.layout.current_account_top, this);
            this.textView = (TextView)this.findViewById(R.id.account_username);
            this.textView.setText(ManagerFactory.managerFactory().accountManager().getUser().getLoginName());
        } else if(this.position == 1) {
            inflater.inflate(R.layout.current_account_middle_name, this);
            this.textView = (TextView)this.findViewById(R.id.account_name);
            this.textView.setText(ManagerFactory.managerFactory().accountManager().getUser().getName());
        } else if(this.position == 2) {
            inflater.inflate(R.layout.current_account_middle_school, this);
            this.textView = (TextView)this.findViewById(R.id.account_school);
            this.textView.setText(ManagerFactory.managerFactory().accountManager().getUser().getOrg().getOrgName());
        } else if(this.position == 3) {
            inflater.inflate(R.layout.current_account_middle_stuno, this);
            this.textView = (TextView)this.findViewById(R.id.account_stu_number);
            // A user who is not a student keeps whatever text the layout defines for the student
            // number view.
            if(ManagerFactory.managerFactory().accountManager().getUser().isStu()) {
                this.textView.setText(ManagerFactory.managerFactory().accountManager().getUser().getStudentID());
            }
        }
    }
}
