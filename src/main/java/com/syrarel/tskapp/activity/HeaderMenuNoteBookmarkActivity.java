/*
 * Shows a small menu with two entries, bookmarks and notes, and passes on the course position it
 * was opened with. Touching an entry greys its text and icon on press. On release it restores
 * white, starts BookmarkActivity or NotesActivity with the same position, and closes the menu.
 * Releasing a touch on the outer menu layout, or pressing the menu key, also closes it.
 */
package com.syrarel.tskapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.tskapp.R;
import com.syrarel.tskapp.util.IntentExtraKeys;

public class HeaderMenuNoteBookmarkActivity extends BaseActivity {
  private TextView mBookmarksTextView;
  
  private TextView mNotesTextView;
  private int mStoreCoursePosition;
  private ImageView mBookmarksImageView;
  private ImageView mNotesImageView;
  /**
   * While true, a release on the outer layout no longer closes the menu.
   */
  private boolean flag=false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.notesbookmark_main_menu_item_layout);
    
    // Defaults to -1 when the extra is absent; the value is forwarded unchanged to whichever
    // screen is chosen.
    this.mStoreCoursePosition = this.getIntent().getIntExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, -1);
    
    this.mBookmarksTextView = (TextView)this.findViewById(R.id.textView1);
    this.mNotesTextView = (TextView)this.findViewById(R.id.textView2);
    
    this.mBookmarksImageView = (ImageView)this.findViewById(R.id.imageview1);
    this.mNotesImageView = (ImageView)this.findViewById(R.id.imageview2);
    
    (this.findViewById(R.id.mystore_menu_layout)).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent ev) {
    	// Returning true for every event, including ACTION_DOWN, is what lets this listener
    	// receive the ACTION_UP that closes the menu. With flag set, ACTION_UP returns false and
    	// the menu stays open.
    	if (ev.getAction() == MotionEvent.ACTION_UP)
	    {
    	  if(flag)
    		  return false;
	      HeaderMenuNoteBookmarkActivity.this.finish();
	    }
    	
        return true;
      }
    });
    
    (this.findViewById(R.id.textView1)).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent ev) {
	    // Grey 209,209,209 marks the pressed entry. Returning true below keeps the gesture coming
	    // to this view, so the matching ACTION_UP arrives.
	    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	    	HeaderMenuNoteBookmarkActivity.this.mBookmarksTextView.setBackgroundColor(Color.rgb(209, 209, 209));
	    	HeaderMenuNoteBookmarkActivity.this.mBookmarksImageView.setBackgroundColor(Color.rgb(209, 209, 209));
	    }
	    if (ev.getAction() == MotionEvent.ACTION_UP) {
	    	HeaderMenuNoteBookmarkActivity.this.mBookmarksTextView.setBackgroundColor(Color.rgb(255, 255, 255));
	    	HeaderMenuNoteBookmarkActivity.this.mBookmarksImageView.setBackgroundColor(Color.rgb(255, 255, 255));
	    	// The menu finishes right after starting the target, so going back from bookmarks does
	    	// not return to it.
	    	Intent i = new Intent(HeaderMenuNoteBookmarkActivity.this,BookmarkActivity.class);
	    	
	  	  	i.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, HeaderMenuNoteBookmarkActivity.this.mStoreCoursePosition);
	  	  	HeaderMenuNoteBookmarkActivity.this.startActivity(i);
	  	  	HeaderMenuNoteBookmarkActivity.this.finish();
	    }
        return true;
      }
    });
    
    (this.findViewById(R.id.textView2)).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent ev) {
	    // Same press and release handling as the bookmarks entry, but it opens NotesActivity
	    // instead.
	    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	    	HeaderMenuNoteBookmarkActivity.this.mNotesTextView.setBackgroundColor(Color.rgb(209, 209, 209));
	    	HeaderMenuNoteBookmarkActivity.this.mNotesImageView.setBackgroundColor(Color.rgb(209, 209, 209));
	    }
	    if (ev.getAction() == MotionEvent.ACTION_UP) {
	    	HeaderMenuNoteBookmarkActivity.this.mNotesTextView.setBackgroundColor(Color.rgb(255,255, 255));
	    	HeaderMenuNoteBookmarkActivity.this.mNotesImageView.setBackgroundColor(Color.rgb(255, 255, 255));
	    	Intent i = new Intent(HeaderMenuNoteBookmarkActivity.this,NotesActivity.class);
	    	
	  	  	i.putExtra(IntentExtraKeys.GENERIC_ACTIVITY_COURSE_POSITION_INT, HeaderMenuNoteBookmarkActivity.this.mStoreCoursePosition);
	  	  	HeaderMenuNoteBookmarkActivity.this.startActivity(i);
	  	  	HeaderMenuNoteBookmarkActivity.this.finish();
	    }
        return true;
      }
    });
  
  }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch(keyCode) {
    
      // The menu key closes this menu, and the event is still passed on to the base class.
      case KeyEvent.KEYCODE_MENU:
	    this.finish();
    }
    return super.onKeyDown(keyCode, event);
  }
}
