/*
 * Lets the user switch watering days of the week on and off and returns them as a 7-bit mask. The
 * mask arrives in the "fr.welmevio.solemwf.jours" extra and is unpacked into mNewDays, where bit i
 * is row i. That array is given to WeekListAdapter, and each list click flips one entry. Pressing
 * back packs mNewDays into a mask and returns it with RESULT_OK. updateUI reloads the days from
 * the program named by the programIndex extra when that program's cycle is 0.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.WeekListAdapter;

public class WeekActivity extends WFBLActivity {
    static final int WEEK_ACTIVITY = 4545;

    private TextView mEnteteTextView;
    private ListView mDaysListView;
    private WeekListAdapter mListAdapter;
    private boolean []mOldDays = new boolean[7];
    /**
     * Current on/off state per day, with index i matching bit i of the mask. It is passed to the
     * adapter and read by onBackPressed.
     */
    private boolean []mNewDays = new boolean[7];

    private int mWeekDays;
    private int programIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.week_activity);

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
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.Joursarrosage);

        final Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; otherwise extras is null and this call fails.
        mWeekDays = extras.getInt("fr.welmevio.solemwf.jours");
        // Stays -1 when the extra is absent, and then updateUI never reloads from a program.
        programIndex = extras.getInt("fr.welmevio.solemwf.programIndex", -1); // -1 = donnee APP

        initRunnableStatusDetect();

        mDaysListView = (ListView)findViewById(R.id.daysListView);
        mDaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                handleListClick(position);
            }
        });

        int iWeek = mWeekDays;

        // Bit i sets day i. For example, 5 (binary 101) turns on days 0 and 2. Bits above bit 6
        // are ignored.
        for(int i = 0; i < 7; i++) {

            if((iWeek & 0x01) == 0) mOldDays[i] = mNewDays[i]= false;
            else mOldDays[i] = mNewDays[i] = true;

            iWeek >>= 1;
        }

        // Adaper pour la liste de semaine
        mListAdapter = new WeekListAdapter(this , R.layout.week_listitem, mNewDays );
        mDaysListView.setAdapter(mListAdapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(mApp.pushHasBeenReceived) checkModuleUpdateReceived();
    }

    /**
     * Packs the days back into a mask, setting bit i for each true entry (days 0 and 2 give 5).
     * The result is set before super.onBackPressed() so the caller receives it.
     */
    @Override
    public void onBackPressed() {
        int iWeek = 0, mask = 1;

        for(int i = 0; i < 7; i++) {

            if(mNewDays[i] == true) iWeek |= mask;
            mask <<= 1;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("fr.welmevio.solemwf.jours",iWeek);
        setResult(RESULT_OK,returnIntent);

        super.onBackPressed();
    }

    /**
     * Flips the tapped day, then redraws the visible rows so the list shows the new state.
     */
    private void handleListClick(int position) {

        mNewDays[position] = !mNewDays[position];

        int nbJouroffAprec = 0;
        for(int i = 0; i < 7; i++) {
            if(mNewDays[i] == true) nbJouroffAprec++;
        }


        mDaysListView.invalidateViews();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Reloads only when a program index was passed and that program's cycle is 0. The -1 test
        // comes first, so mPrograms is never indexed with -1.
        if(programIndex != -1 && mApp.getCpyProduct().mID.mPrograms[programIndex].getCycle() == 0)
        {
            mWeekDays = mApp.getCpyProduct().mID.mPrograms[programIndex].getWeekDays();
            int iWeek = mWeekDays;

            for(int i = 0; i < 7; i++) {

                if((iWeek & 0x01) == 0) mOldDays[i] = mNewDays[i]= false;
                else mOldDays[i] = mNewDays[i] = true;

                iWeek >>= 1;
            }

            // Adaper pour la liste de semaine
            mListAdapter = new WeekListAdapter(this , R.layout.week_listitem, mNewDays );
            mDaysListView.setAdapter(mListAdapter);
        }
    }
}
