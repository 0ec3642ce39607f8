/*
 * Lets the user edit the per-station watering durations of one irrigation program, working on
 * copies rather than on the product's programs. onCreate copies every program in
 * mApp.getCpyProduct().mID.mPrograms into mCpyPrograms, picks the one whose index arrives in the
 * "IndiceProg" extra, and binds its station durations to the list. Tapping a row opens a
 * DureeDialog on that copied program, and the dialog's TIME_END message redraws the list. Going
 * back copies the working programs into the product, and updateUI rebuilds every copy from the
 * product.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.DureesListAdapter;
import fr.welmevio.solemwf.dialogs.DureeDialog;
import fr.welmevio.wfblbases.IrrigationProgram;

public class ProgramDureesStationActivity extends WFBLActivity
{
    private DureesListAdapter mDureeListAdapter;

    private ListView mDureesListView;
    private TextView mEnteteTextView;

    /**
     * Working copies of the product's programs; every duration edit lands here and reaches the
     * product only in onBackPressed.
     */
    private IrrigationProgram[] mCpyPrograms;
    private IrrigationProgram mPgmCurrent;
    private int mPgmSelection;


    /**
     * DureeDialog.TIME_END is the one message this screen reacts to; the duration dialog is handed this
     * handler so the list can be redrawn after an edit.
     */
    protected  Handler mButtonHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DureeDialog.TIME_END:
                    showValues();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_durees_activity);// Inflate our UI from its XML layout description.

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.stationsDuration);

        // A missing "IndiceProg" extra falls back to program 0, which is also the index used to
        // pick mPgmCurrent below.
        mPgmSelection = getIntent().getIntExtra("IndiceProg", 0);

        initRunnableStatusDetect();

        // Copying each program means the dialog edits a copy, so the product stays unchanged until
        // the user leaves the screen.
        mCpyPrograms = new IrrigationProgram[mApp.getCpyProduct().mID.mPrograms.length];
        for (int i = 0; i < mApp.getCpyProduct().mID.mPrograms.length; i++)
        {
            mCpyPrograms[i] = new IrrigationProgram();
            mApp.getCpyProduct().mID.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
        }
        mPgmCurrent = mCpyPrograms[mPgmSelection];

        ((TextView)findViewById(R.id.textView)).setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));

        mDureesListView = (ListView) findViewById(R.id.timesListView);
        mDureesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                 handleDureeListClick(position);
            }
        });

        mDureeListAdapter = new DureesListAdapter(this, R.layout.program_listitem, mApp.getCpyProduct(), mPgmCurrent.getDureeStations());
        mDureesListView.setAdapter(mDureeListAdapter);
        mDureeListAdapter.setTimes(mPgmCurrent.getDureeStations());

        showValues();
    }

    protected void onResume()
    {
        super.onResume();

        if (mApp.pushHasBeenReceived == true)
            checkModuleUpdateReceived();
    }

    /**
     * Copies the first 12 working programs back into the product's programs before the screen
     * closes, whether the exit comes from the back key or from the toolbar arrow.
     */
    public void onBackPressed()
    {
        //si un cpyProgramm a été modifié, répercussion sur le Programm original
        for (int i = 0; i < 12; i++)
        {
            mCpyPrograms[i].copyFieldsToProgram(mApp.getCpyProduct().mID.mPrograms[i]);
        }
        super.onBackPressed();
    }

    private void showValues()
    {
        // invalidateViews redraws the visible rows so they re-read the durations the dialog
        // changed in place, without replacing the adapter.
        mDureesListView.invalidateViews();
    }

    private void handleDureeListClick(int position)
    {
        // The dialog gets the copied program, the product and the tapped row's position, and
        // reports back through mButtonHandler.
        DureeDialog timeDlg = new DureeDialog(ProgramDureesStationActivity.this, mButtonHandler,
                mPgmCurrent, mApp.getCpyProduct(), position);
        timeDlg.show();
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();

        // Replaces all copies with fresh ones from the product, so any edit not yet copied back is
        // overwritten by the product's current values.
        mCpyPrograms = new IrrigationProgram[mApp.getCpyProduct().mID.mPrograms.length];
        for (int i = 0; i < mApp.getCpyProduct().mID.mPrograms.length; i++)
        {
            mCpyPrograms[i] = new IrrigationProgram();
            mApp.getCpyProduct().mID.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
        }
        mPgmCurrent = mCpyPrograms[mPgmSelection];

        ((TextView)findViewById(R.id.textView)).setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));

        mDureeListAdapter = new DureesListAdapter(this, R.layout.program_listitem, mApp.getCpyProduct(), mPgmCurrent.getDureeStations());
        mDureesListView.setAdapter(mDureeListAdapter);
        mDureeListAdapter.setTimes(mPgmCurrent.getDureeStations());

        showValues();
    }
}
