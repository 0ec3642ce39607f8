/*
 * Edits the slots and the random flag of one relay line inside the app's copied product. The line
 * index comes from the launching intent, and mCpyLine refers to that entry of
 * mApp.getCpyProduct().mRD.mLines, so the switch and slot removal change it directly. Tapping a
 * slot opens SlotActivity, and a long press offers removal through the context menu. onResume and
 * updateUI sort the slots again and redraw, so changes made elsewhere appear in order.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.WireListAdapter;
import fr.welmevio.wfblbases.RelayLine;

public class WireActivity extends WFBLActivity {

    /**
     * Index into mRD.mLines taken from the intent extra; it must be in range for that array.
     */
    private int mNumWire;

    private WireListAdapter mListAdapter;

    /**
     * Refers to the line object inside the copied product, not to a separate copy; updateUI
     * rebinds it.
     */
    private RelayLine mCpyLine;

    private Switch mRandomToggleButton;
    private TextView mInfoRandom;
    private ListView mSlotListView;

    private TextView mEnteteTextView;

    static final int SLOT_ACTIVITY = 1;

    static final int CONTEXT_MENU_REMOVE_ITEM = 101;
    static final int CONTEXT_MENU_CANCEL = 102;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.wire_activity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        
    // showing the back button in action bar
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
        }
    });
		        
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.ligne);

        initRunnableStatusDetect();

        mNumWire = getIntent().getExtras().getInt("fr.welmevio.solemwf.numWire");

        mCpyLine = mApp.getCpyProduct().mRD.mLines[mNumWire];
        
        mInfoRandom = (TextView) findViewById(R.id.infoAleatoireTextView);
        mRandomToggleButton = (Switch)findViewById(R.id.aleatoireToggleButton);
        // Every check change writes to the line, including the setChecked calls in onResume and
        // updateUI, which write back the value just read.
        mRandomToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
                            mCpyLine.setRandom(mRandomToggleButton.isChecked());
                            mInfoRandom.setTextColor(mRandomToggleButton.isChecked()?Color.BLACK:Color.GRAY);
			}        	
			
        });
        
        mSlotListView = (ListView)findViewById(R.id.slotListView);
        // The adapter is given the slot array itself, so sorting or editing mSlots shows up after
        // invalidateViews.
        mListAdapter = new WireListAdapter(this,R.layout.wire_listitem,mCpyLine.mSlots);
        mSlotListView.setAdapter(mListAdapter);

        mSlotListView.setLongClickable(true);
        mSlotListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Registering makes a long press open onCreateContextMenu, and the selected item then
        // carries AdapterContextMenuInfo with the row position.
        registerForContextMenu(mSlotListView);
        
        ((TextView)findViewById(R.id.enteteTextView)).setText(mCpyLine.getName());
        
        mSlotListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleListClick(position);
                
            }
        });
    }
	
	/**
	 * SlotActivity receives both the slot and the wire index and is started without a result; its
	 * edits show up through the sort in onResume.
	 */
	private void handleListClick(int position) {
		int[] start = new int[1];
		int[] end = new int[1];
	    mCpyLine.mSlots[position].getTime(start, end);        
	    Intent slotIntent = new Intent(this, SlotActivity.class);
		slotIntent.putExtra("fr.welmevio.solemwf.numSlot", position);
	    slotIntent.putExtra("fr.welmevio.solemwf.numWire", mNumWire);
		startActivity(slotIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

    @Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	if (v.getId() == R.id.slotListView) {
	        menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever);
	        menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
    	}
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        boolean ret = true;
        switch (item.getItemId()) {
        case CONTEXT_MENU_REMOVE_ITEM:
        	removeStartTime(info.position);
            break;
        case CONTEXT_MENU_CANCEL:
            break;
        default:
        	ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
	
	/**
	 * Sets both times of the slot to 1440 and its days to 0, then sorts, so the slot can move and
	 * positions can shift; the list is redrawn from the sorted array.
	 */
	public void removeStartTime(int selItemIndex) {
        mCpyLine.mSlots[selItemIndex].setTime(1440,1440);
        mCpyLine.mSlots[selItemIndex].setDays(0);
        mCpyLine.sortSlots();

        mSlotListView.invalidateViews();  // forces to redraw
	}
		
    @Override
    protected void onResume() {
        super.onResume();

        // Sorting here puts slots edited in SlotActivity back in order, because that screen
        // returns no result.
        mCpyLine.sortSlots();
        
        mRandomToggleButton.setChecked(mCpyLine.isRandom());
        mInfoRandom.setTextColor(mCpyLine.isRandom()?Color.BLACK:Color.GRAY);
        
        mSlotListView.invalidateViews();
        
        // The module update check runs only when the application flag reports a received push.
        if (mApp.pushHasBeenReceived)
	      	checkModuleUpdateReceived();	        
    }

    @Override
    public void onBackPressed() {
    	// Always returns RESULT_OK with an empty intent; it is set before super so the result is
    	// in place when the activity finishes.
    	Intent returnIntent = new Intent();
        setResult(RESULT_OK,returnIntent);
    	super.onBackPressed();
    }
    
    @Override
    protected void updateUI() {
    	super.updateUI();

        // Re-reads the line from whatever object getCpyProduct returns now and builds a new
        // adapter on its slots, so the list and switch follow that product rather than the earlier
        // reference.
        mCpyLine = mApp.getCpyProduct().mRD.mLines[mNumWire];
        
        mCpyLine.sortSlots();

        mListAdapter = new WireListAdapter(this,R.layout.wire_listitem,mCpyLine.mSlots);
        mSlotListView.setAdapter(mListAdapter);

        mRandomToggleButton.setChecked(mCpyLine.isRandom());
        mInfoRandom.setTextColor(mCpyLine.isRandom()?Color.BLACK:Color.GRAY);

        mSlotListView.invalidateViews();
    }    
}
