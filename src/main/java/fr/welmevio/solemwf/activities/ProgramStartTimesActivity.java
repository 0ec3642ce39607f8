/*
 * Lets the user edit the start times of one irrigation program, chosen by the "IndiceProg" extra.
 * It works on copies of all the product's programs. A TimeDialog opened from a list row edits the
 * current copy and reports back through mButtonHandler, which redraws the list. Going back writes
 * the copies into the product's programs. updateUI rebuilds the copies from the product and
 * rebinds the list.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.ProgramStartTimesListAdapter;
import fr.welmevio.solemwf.dialogs.TimeDialog;
import fr.welmevio.wfblbases.IrrigationProgram;

/**
 * 
 * It handles programs start times editing.
 *
 */
public class ProgramStartTimesActivity extends WFBLActivity {
	
	// programs copy
    private IrrigationProgram[] 	mCpyPrograms;					
	
	/**
	 * Index into mCpyPrograms; it selects mPgmCurrent in both onCreate and updateUI.
	 */
	private int						mPgmSelection;
	private IrrigationProgram		mPgmCurrent;
	
	// UI
	private TextView 				mEnteteTextView;
	private ListView 				mTimesListView;
	private ProgramStartTimesListAdapter	mListAdapter;
	
	// handlers
    protected Handler 				mButtonHandler 	= new Handler() {
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// start time set in the time dialog
				case TimeDialog.TIME_END:
				{
					// The dialog has already written the new time into mPgmCurrent, so only the
					// list needs redrawing.
					showValues();
				}
				break;
			}
		}
	};
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	
		setContentView(R.layout.program_starttimes_activity);

        // toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

		mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.startTimes);

		Intent intent = this.getIntent();
		// Defaults to 0 when the extra is absent. It must be a valid index into the product's
		// programs, because it is used directly as an array index below.
		mPgmSelection = intent.getIntExtra("IndiceProg", 0);
		
		// Must run before the copies are built, since updateUI may later replace them.
		initRunnableStatusDetect();

		// works on a copy of the programs
		mCpyPrograms = new IrrigationProgram[mApp.getCpyProduct().mID.mPrograms.length];
		for (int i = 0; i < mApp.getCpyProduct().mID.mPrograms.length; i++)
		{
			mCpyPrograms[i] = new IrrigationProgram();
			// Each program is copied field by field into a fresh object. Until onBackPressed
			// writes the copies back, the product's own programs are untouched.
			mApp.getCpyProduct().mID.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
		}

		// This is a copy, so TimeDialog edits stay local until the user leaves the screen.
		mPgmCurrent = mCpyPrograms[mPgmSelection];
		// text view
		TextView tText = (TextView)findViewById(R.id.textView);
		tText.setText(String.format(getResources().getString(R.string.editingProgramStartTimes),mPgmCurrent.getName())); 		
		// start times list
		mTimesListView = (ListView)findViewById(R.id.timesListView);
		mTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleListClick(position);
			}
		});
		
		mListAdapter = new ProgramStartTimesListAdapter(this, R.layout.program_listitem, mPgmCurrent.getStartTimes());
		mTimesListView.setAdapter(mListAdapter);
		mListAdapter.setTimes(mPgmCurrent.getStartTimes());

		showValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// if new product info received
		if (mApp.pushHasBeenReceived) 
		{
			// Only runs when a push has set the flag; otherwise resuming keeps the current copies
			// and edits.
			checkModuleUpdateReceived();
		} 
		
	}
	@Override
	public void onBackPressed() {
		// saves all changes to programs
		for (int i = 0; i < 12; i++)
		{
			// Writes every copy back, not only the edited one, so the product ends up matching the
			// state shown on this screen.
			mCpyPrograms[i].copyFieldsToProgram(mApp.getCpyProduct().mID.mPrograms[i]);
		}		
		super.onBackPressed();
	}
	
	/**
	 * Show start times
	 */
	private void showValues()
	{
        // Redraws the rows from the adapter's existing times array; no data is reloaded.
        mTimesListView.invalidateViews();
	}
	/**
	 * Start time selected: edit it
	 */
	private void handleListClick(int position)
	{
		// The list position is passed to the dialog as the start-time index to edit in
		// mPgmCurrent.
		TimeDialog timeDlg = new TimeDialog(this, mButtonHandler, mPgmCurrent, position);
		timeDlg.show();		
	}
	
	@Override
	protected void updateUI() {
		super.updateUI();
		
		// works on a copy of the programs
		mCpyPrograms = new IrrigationProgram[mApp.getCpyProduct().mID.mPrograms.length];
		for (int i = 0; i < mApp.getCpyProduct().mID.mPrograms.length; i++)
		{
			mCpyPrograms[i] = new IrrigationProgram();
			mApp.getCpyProduct().mID.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
		}

		mPgmCurrent = mCpyPrograms[mPgmSelection];
		// text view
		TextView tText = (TextView)findViewById(R.id.textView);
		tText.setText(String.format(getResources().getString(R.string.editingProgramStartTimes),mPgmCurrent.getName())); 		
		// start times list
		mListAdapter = new ProgramStartTimesListAdapter(this, R.layout.program_listitem, mPgmCurrent.getStartTimes());
		mTimesListView.setAdapter(mListAdapter);
		mListAdapter.setTimes(mPgmCurrent.getStartTimes());

		showValues();
	}
}
