/*
 * Screen for editing the product's first irrigation program. The program-selection row is hidden
 * and the index is fixed at 0. Section1Adapter shows two rows, the watering cycle and the
 * duration, above the list of start times. Picking cycle 0 or 4 opens WeekActivity or
 * PeriodActivity, and the chosen cycle is committed only when that screen returns RESULT_OK; any
 * other cycle is set at once. The duration dialog reads and writes station 0's watering duration
 * through mID, in seconds, capped at 12:00. Start times are edited through TimeDialog, whose
 * TIME_END message refreshes both lists. mPgmCurrent is the product's own program object, so every
 * change is applied to it directly.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.CycleAdapter;
import fr.welmevio.solemwf.adapters.ProgramStartTimesListAdapter;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.dialogs.TimeDialog;
import fr.welmevio.wfblbases.IrrigationProgram;

import java.util.ArrayList;

public class ProgramNRActivity extends WFBLActivity
{
    /**
     * Request codes for startActivityForResult; onActivityResult matches WEEK_ACTIVITY and
     * PERIOD_ACTIVITY.
     */
    static final int CYCLE_ACTIVITY = 1;
    static final int WEEK_ACTIVITY = 2;
    static final int PERIOD_ACTIVITY = 3;
    static final int TIME_ACTIVITY = 4;

    /**
     * Display names of the cycles, in the same order as the program's cycle titles, so a row index
     * in the cycle dialog is the cycle number passed to setCycle.
     */
    private ArrayList<String> mCycleArrayList;
    private ArrayList<String> mCycleTitles;

    private ProgramStartTimesListAdapter mListAdapter;
    private CycleAdapter mCycleAdapter;
    private Section1Adapter mSection1Adapter;

    private NonScrollableListView mTimesListView;
    private NonScrollableListView mSection1List;
    private TextView mEnteteTextView;

    private View mProgramSelectionView;
    private IrrigationProgram mPgmCurrent;
    private int mPgmSelection;
    /**
     * Cycle picked in the dialog, kept until WeekActivity or PeriodActivity returns so it can be
     * committed only on success.
     */
    private int mProposedCycle;

    private Context mContext;

    /**
     * TimeDialog.TIME_END is sent back by the start time dialog so both lists are refreshed.
     */
    protected  Handler mButtonHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TimeDialog.TIME_END:
                    showValues();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_nr_activity);// Inflate our UI from its XML layout description.
 
        mContext = this;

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

        initRunnableStatusDetect();

        mProgramSelectionView = findViewById(R.id.programSelection);

       mEnteteTextView.setText(R.string.programme);
        // With the selection row hidden, mPgmSelection stays 0 unless onClickPgm is called.
        mProgramSelectionView.setVisibility(View.GONE);
        mPgmSelection = 0;

        // Direct reference, not a copy: setCycle, setWeekDays and the other setters below change
        // the product's program itself.
        mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[0];

        mCycleArrayList = new ArrayList<String>();
        mCycleTitles = mPgmCurrent.getCycleTitles();

        for (int c = 0; c < mCycleTitles.size(); c++)
        {
            // Each title is a string resource name; getIdentifier returns 0 for an unknown name,
            // and getString(0) then throws Resources.NotFoundException.
            String name = getStringResourceByName(mCycleTitles.get(c));
            mCycleArrayList.add(name);
        }
        mCycleAdapter = new CycleAdapter(this, R.layout.solemwf_dropdown_item, mCycleArrayList);

        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        // The backing list is null because getCount always answers 2 and getView builds both rows
        // itself.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, mPgmCurrent, null);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the cycle row and opens the cycle picker; row 1 is the duration row and
                // opens the duration dialog.
                switch(position)
                {
                    case 0 :
                        onClickCycle(null);
                        break;
                    case 1 :
                        showDureeDialog();
                        break;
                }
            }
        });


        mTimesListView = (NonScrollableListView) findViewById(R.id.timesListView);
        mTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                 handleListClick(position);
            }
        });

        mListAdapter = new ProgramStartTimesListAdapter(this, R.layout.program_listitem, mPgmCurrent.getStartTimes());
        mTimesListView.setAdapter(mListAdapter);

        showValues();
     }


    /**
     * Builds an hour/minute picker dialog for station 0's duration, pre-filled from the stored
     * seconds, and writes the new total in seconds when the user confirms.
     */
    private void showDureeDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        View view = inflater.inflate(R.layout.station_dialog, null);

        final CustomNumberPicker numberPickerHour = (CustomNumberPicker) view.findViewById(R.id.hourPicker);
        final CustomNumberPicker numberPickerMinute = (CustomNumberPicker) view.findViewById(R.id.minutePicker);

        // Hours run from 0 to 12, so the displayed-values array must hold 13 entries ("00" to
        // "12") to match max - min + 1.
        numberPickerHour.setMaxValue(12);
        numberPickerHour.setMinValue(0);
        numberPickerHour.setLongClickable(false);
        numberPickerHour.setClickable(false);
        String  customFormat = "%02d";
        String values[] = new String[13];
        for (int i=0; i<values.length; i++)
            values[i] = String.format(customFormat, i);
        numberPickerHour.setDisplayedValues(values);


        numberPickerMinute.setMaxValue(59);
        numberPickerMinute.setMinValue(0);
        numberPickerMinute.setLongClickable(false);
        numberPickerMinute.setClickable(false);

        values = new String[60];
        for (int i=0; i<values.length; i++)
            values[i] = String.format(customFormat, i);
        numberPickerMinute.setDisplayedValues(values);


        NumberPicker.OnValueChangeListener listenerMinute = new NumberPicker.OnValueChangeListener()
        {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
            }
        };

        NumberPicker.OnValueChangeListener listenerHour = new NumberPicker.OnValueChangeListener()
        {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // At 12 hours the minute picker is reset to 0 and capped at 0, so the largest
                // duration that can be entered is 12:00, which is 43200 seconds.
                if (newVal == 12)
                {
                    numberPickerMinute.setValue(0);
                    numberPickerMinute.setMaxValue(0);
                }
                else
                {
                    numberPickerMinute.setMaxValue(59);
                }
            }
        };

        numberPickerHour.setOnValueChangedListener(listenerHour);
        numberPickerMinute.setOnValueChangedListener(listenerMinute);

        // Stored seconds are split into hours and minutes, e.g. 5400 gives 5400 / 3600 = 1 hour
        // and (5400 % 3600) / 60 = 30 minutes; leftover seconds are dropped.
        numberPickerHour.setValue(mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(0) / 3600);
        // The minute maximum is set before the minute value, so a stored 12:00 can only show 0
        // minutes.
        if (numberPickerHour.getValue() == 12)
            numberPickerMinute.setMaxValue(0);
        else
            numberPickerMinute.setMaxValue(59);
        numberPickerMinute.setValue((mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(0) % 3600) / 60);


        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.duree);
        alert.setView(view);

        alert.setNegativeButton(R.string.annuler,   new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Total seconds are rebuilt as hours * 3600 + minutes * 60 (1:30 gives 5400) and
                // stored for station 0 under the current program index.
                mApp.getCpyProduct().mID.setEUProgramForStationAtIndex(0,
                        numberPickerHour.getValue() * 3600 + numberPickerMinute.getValue() * 60, mPgmSelection);
                mSection1Adapter.notifyDataSetChanged();
            }
        });

        AlertDialog dlg = alert.show();
        // getButton is called only after show(), since the dialog's buttons exist only once it has
        // been created.
        Button nbutton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    protected void onResume()
    {
        super.onResume();

        // Redraws on every return to the screen, which also covers edits made while another screen
        // was on top.
        showValues();

        if (mApp.pushHasBeenReceived == true)
            checkModuleUpdateReceived();
    }

    /**
     * Maps the tapped radio button to program 0, 1 or 2; tapping the program already selected sets
     * the index to -1 but keeps mPgmCurrent and the start times unchanged.
     */
    public void onClickPgm(View v)
    {
        int pgm;

        int i = v.getId();
        if (i == R.id.aRadioButton)
            pgm = 0;
        else if (i == R.id.bRadioButton)
            pgm = 1;
        else
            pgm = 2;

        if (mPgmSelection == pgm)
            mPgmSelection = -1;
        else
        {
            mPgmSelection = pgm;
            mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[mPgmSelection];

            mListAdapter.setTimes(mPgmCurrent.getStartTimes());
        }

        showValues();
    }

    public void onClickCycle(View v)
    {
        // Marks the program's current cycle in the adapter before the list is shown.
        mCycleAdapter.setCurrentCycle(mPgmCurrent.getCycle());

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.Cycle));
        adb.setAdapter(mCycleAdapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                mProposedCycle = which;

                // Cycles 0 and 4 need extra settings from another screen, so only those two wait
                // for onActivityResult; every other choice is applied at once.
                if (which == 0)
                    delayedLaunchWeekActivity();
                else if (which == 4)
                    delayedLaunchPeriodActivity();
                else
                    mPgmCurrent.setCycle(which);

                showValues();
                dialog.dismiss();
            }
        });
        AlertDialog dlg = adb.create();
        dlg.show();
    }

    private String getStringResourceByName(String theName)
    {
        int resId = getResources().getIdentifier(theName, "string", getPackageName());
        return getString(resId);
    }

    private void showValues()
    {
        mSection1Adapter.notifyDataSetChanged();
        mTimesListView.invalidateViews();
    }


    private void delayedLaunchWeekActivity()
    {
        // Posted 10 ms later on a new Handler, so the launch runs only after this click handler
        // has returned and dismissed the cycle dialog.
        new Handler().postDelayed(new Runnable() { public void run() { launchWeekActivity(); }}, 10);
    }

    private void launchWeekActivity()
    {
        Intent weekIntent = new Intent(this, WeekActivity.class);

        // Switching to a new cycle sends 127 instead of the program's stored week days; keeping
        // the same cycle sends the stored value for editing.
        if (mProposedCycle != mPgmCurrent.getCycle())
            weekIntent.putExtra("fr.welmevio.solemwf.jours", 127);
        else
            weekIntent.putExtra("fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays());
        weekIntent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);

        startActivityForResult(weekIntent, WEEK_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void delayedLaunchPeriodActivity()
    {
        new Handler().postDelayed(new Runnable() { public void run() { launchPeriodActivity(); }}, 10);
    }

    private void launchPeriodActivity()
    {
        Intent periodIntent = new Intent(this, PeriodActivity.class);

        // When the cycle changes, the period length and sync day start at 0; otherwise the
        // program's own values are passed.
        if (mProposedCycle != mPgmCurrent.getCycle())
        {
            periodIntent.putExtra("fr.welmevio.solemwf.periode", 0);
            periodIntent.putExtra("fr.welmevio.solemwf.synchro", 0);
        }
        else
        {
            periodIntent.putExtra("fr.welmevio.solemwf.periode", mPgmCurrent.getPeriodLength());
            periodIntent.putExtra("fr.welmevio.solemwf.synchro", mPgmCurrent.getSynchroDay());
        }
        periodIntent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);

        startActivityForResult(periodIntent, PERIOD_ACTIVITY);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    private void handleListClick(int position)
    {
        TimeDialog timeDlg = new TimeDialog(ProgramNRActivity.this, mButtonHandler,
                mPgmCurrent, position);
        timeDlg.show();
    }


    /**
     * Results apply only on RESULT_OK; a cancelled week or period screen leaves the program's
     * cycle and settings as they were.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        switch (requestCode)
        {
            case WEEK_ACTIVITY:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The cycle is committed here, together with its days, so the program never
                    // holds the week cycle without matching week data.
                    mPgmCurrent.setCycle(mProposedCycle);
                    int jours = resultIntent.getIntExtra("fr.welmevio.solemwf.jours", 0);
                    mPgmCurrent.setWeekDays(jours);
                    showValues();
                }
                break;

            case PERIOD_ACTIVITY:
                if (resultCode == Activity.RESULT_OK)
                {
                    mPgmCurrent.setCycle(mProposedCycle);
                    int synchro = resultIntent.getIntExtra("fr.welmevio.solemwf.synchro", 0);
                    int periode = resultIntent.getIntExtra("fr.welmevio.solemwf.periode", 0);
                    mPgmCurrent.setSynchroDay(synchro);
                    mPgmCurrent.setPeriodLength(periode);
                    showValues();
                }
                break;

            default:
                break;
        }
     }

    @Override
    protected void updateUI()
    {
        super.updateUI();

        // An index of -1, left after deselecting a program in onClickPgm, falls back to program 0
        // so mPgmCurrent always points at a real program.
        if (mPgmSelection == -1)
            mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[0];
        else
            mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[mPgmSelection];

        showValues();
    }


    /**
     * Fixed two-row adapter: row 0 shows the cycle name, row 1 shows station 0's duration as
     * HH:MM.
     */
    private class Section1Adapter extends ArrayAdapter<String>
    {
        private  IrrigationProgram mProgram;

        private Context mContext;

        private Section1Adapter(Context context, int layoutResourceId, IrrigationProgram pgmCurrent, ArrayList<String> names)
        {
            super(context, layoutResourceId, names);

            mContext = context;
            mProgram = pgmCurrent;
        }

        public int getCount()
        {
            return (2);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;

            Holder holder = null;

            // A new row is given its icon, title and info text; a reused row only has its info
            // text refreshed for the position asked.
            if (row == null)
            {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);

                switch (position)
                {
                    case 0:
                        holder.ivProduct.setImageResource(R.drawable.calendar);
                        // mutate() keeps the green color filter on this row's drawable only, not
                        // on other users of the same drawable resource.
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.calendar);

                        holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));
                        break;

                    case 1:
                        holder.ivProduct.setImageResource(R.drawable.clock);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.duree);
                        // Formats the stored seconds as HH:MM, e.g. 5400 gives "01:30".
                        holder.tvInfo.setText(String.format("%02d:%02d", mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(0) / 3600,
                                (mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(0) % 3600) / 60));
                        break;
                }

                row.setTag(holder);
            }
            else
            {
                holder = (Holder) row.getTag();
                switch (position)
                {
                    case 0 :
                        holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));
                        break;
                    case 1 :
                        holder.tvInfo.setText(String.format("%02d:%02d",  mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(0) / 3600,
                                (mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(0) % 3600) / 60));
                        break;
                }
            }

            return row;
        }

        class Holder
        {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        /**
         * Same name-to-string lookup as the activity's helper, but through the adapter's context;
         * an unknown name throws the same exception.
         */
        private String getStringResourceByName(String theName)
        {
            int resId = mContext.getResources().getIdentifier(theName, "string", mContext.getPackageName());
            return mContext.getString(resId);
        }
    }
 }
