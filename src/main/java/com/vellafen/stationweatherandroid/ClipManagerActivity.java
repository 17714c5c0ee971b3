/*
 * Lists the controller's clips and lets the user pick, rename, reorder, delete or add them. A tap
 * makes the clip active in StationController and closes the screen. A long press opens a context
 * menu whose item ids 0, 1 and 2 select rename, reorder toggle and delete. Renaming runs through a
 * dialog that reopens itself until checkClipName accepts a trimmed, non-empty title unique among
 * the other clips, ignoring case, and then persists it.
 */
package com.vellafen.stationweatherandroid;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.vellafen.controller.StationController;
import com.vellafen.model.StationClip;
import com.vellafen.stationweatherandroid.adapters.ClipManagerAdapter;

public class ClipManagerActivity extends AppCompatActivity {
	ListView listView;
	ClipManagerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_manager);
		if(getResources().getBoolean(R.bool.portrait))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null)
			actionBar.setTitle("Clip Manager");				
		
		listView = (ListView) findViewById(R.id.listView);
		// The adapter is built on the controller's own clips list, so additions and removals there
		// show after notifyDataSetChanged.
		adapter = new ClipManagerAdapter(this,StationController.getInstance().clips);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v, int position, final long id) {
				// The row position indexes the same clips list the adapter shows.
				StationController.getInstance().setActiveClip(StationController.getInstance().clips.get(position));
				finish();
			}
		});
		
		registerForContextMenu(listView);
	}
	
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	    if (v.getId()==R.id.listView) {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	menu.setHeaderTitle(StationController.getInstance().clips.get(info.position).title);
	    	// The middle label follows the adapter's current reordering state, and each item's id
	    	// is its index, which onContextItemSelected tests.
	    	String[] menuItems = { "Rename",adapter.reordering ? "Finish Reordering" : "Reorder", "Delete"};
	    	for (int i = 0; i<menuItems.length; i++) menu.add(Menu.NONE, i, i,menuItems[i]);
	    }
	}
	
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	int menuItemIndex = item.getItemId();
	    StationClip clip = StationController.getInstance().clips.get(info.position);
    	if(menuItemIndex==0) {
    		// The dialog starts from the clip's present title.
    		newClipTitle = clip.title;
    		renameDialog(clip);
        } else if(menuItemIndex==1) {
        	// The same menu item both starts and ends reordering.
        	adapter.setReordering(!adapter.reordering);
        } else if(menuItemIndex==2) {
        	// Removal goes through the controller; the list is redrawn afterwards.
        	StationController.getInstance().removeClip(clip);
        	adapter.notifyDataSetChanged();
        }
        return true;
    }
	
	/**
	 * Kept between dialog openings, so rejected text reappears in the reopened dialog for editing.
	 */
	private String newClipTitle;
	public void renameDialog(final StationClip clip){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Rename " + clip.title);
	    final EditText input = new EditText(this);
	    input.setText(newClipTitle);
	    input.setInputType(InputType.TYPE_CLASS_TEXT);
	    alert.setView(input);
	    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	    	  newClipTitle = input.getText().toString();
	    	  // reopen the dialog until a valid name is entered
	  		  if(!checkClipName(clip)){
	    		  // The OK button has already closed the dialog, so a rejected title opens a fresh
	    		  // one with the same text.
	    		  renameDialog(clip);
	    	  }
	      }
	    });
	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	          dialog.cancel();
	      }
	    });
	    alert.show();
	}
	
	
	private boolean checkClipName(StationClip clip){
		// Surrounding spaces are dropped before both the empty and the duplicate check.
		String title = newClipTitle.trim();
		
		if(title.equals("")){
			return false;
		}
			
		for (StationClip stationClip : StationController.getInstance().clips) {
			// Compares by identity, so the clip's own title never counts as a clash; renaming
			// "Alpha" to "ALPHA" is accepted.
			if(stationClip!=clip){
				if(title.toUpperCase().equals(stationClip.title.toUpperCase())){
					return false;
	    		}
			}
		}
		clip.title = title;
		// The clip list is written out only after the title has been accepted.
		StationController.getInstance().writeStationList();
		adapter.notifyDataSetChanged();
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_clip_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.action_add) {
	    	int index = 1;
	    	// addClip returns false for a taken name; with "New Clip 1" and "New Clip 2" present,
	    	// the loop tries 1, 2 and then creates "New Clip 3".
	    	while(!StationController.getInstance().addClip("New Clip " + index)) {
	    		index++;
	    	}
	    	adapter.notifyDataSetChanged();
        }
	    // The add item also reaches the superclass, after the clip has been added.
	    return super.onOptionsItemSelected(item);
	}
	

}
