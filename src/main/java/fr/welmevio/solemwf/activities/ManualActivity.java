/*
 * Drives the manual-command screen, where the user either runs a valve test (all valves or one of
 * up to 12 stations, for a duration set with hour and minute pickers) or starts a stored program.
 * `mMenuSelected` picks the mode, `mOptionSelected` the target and `mDuration` the length in
 * minutes. Every click handler updates these three fields and then calls
 * `updateSendAndStopButton`, so the send button is enabled only for a valid combination. Send and
 * stop go through protected hooks that do nothing here, so a subclass must supply the actual
 * transmission.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.ProgramNGListAdapter;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.wfblbases.ApplicationStringSingleton;

import java.util.ArrayList;

public class ManualActivity extends WFBLActivity {

    private TextView mEnteteTextView;
    public FloatingActionButton mSendButton;
    public FloatingActionButton mStopButton;
    private LinearLayout mFragmentStation;
    private RadioButton mTestButton;
    private RadioButton mProgrammeButton;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private LinearLayout dureeView;
    private TextView mStationName;
    private ListView mFragmentProgram;

    private RadioButton allValvesButton;
    private RadioButton stationButton1;
    private RadioButton stationButton2;
    private RadioButton stationButton3;
    private RadioButton stationButton4;
    private RadioButton stationButton5;
    private RadioButton stationButton6;
    private RadioButton stationButton7;
    private RadioButton stationButton8;
    private RadioButton stationButton9;
    private RadioButton stationButton10;
    private RadioButton stationButton11;
    private RadioButton stationButton12;

    private ProgramNGListAdapter mListAdapter;
    private ArrayList<String> programNames;

    /**
     * Mode chosen with the two top radio buttons: 0 is the valve test, 1 is program launch, and -1
     * means neither is selected.
     */
    protected int mMenuSelected;
    /**
     * Target within the mode: -1 for none, 0 for all valves and 1..12 for a station in test mode,
     * or the 1-based program number in program mode.
     */
    protected int mOptionSelected;
    /**
     * Duration in minutes built from the pickers as hours * 60 + minutes, so the cap of hour 12
     * with minute 0 gives at most 720.
     */
    private int mDuration;

    // ****************************************************************************
    // Activity Life Cycle Management
    // ****************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String s;

        setContentView(R.layout.manual_ng_activity);

        // Set a Toolbar to replace the ActionBar.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        mEnteteTextView.setText(R.string.commandemanuelle);

        // The application object must be read before `initOptions` and the program list, because
        // both read the product model through it.
        mApp = (App) getApplication();

        initRunnableStatusDetect();

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        mStopButton = (FloatingActionButton) findViewById(R.id.stopButton);

        mTestButton = (RadioButton) findViewById(R.id.testButton);
        mProgrammeButton = (RadioButton) findViewById(R.id.programmeButton);

        mFragmentStation = (LinearLayout) findViewById(R.id.fragmentTest);
        mFragmentProgram = (ListView) findViewById(R.id.fragmentProgram);

        mNumberPickerHour = (CustomNumberPicker) findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) findViewById(R.id.minutePicker);

        // Kept in step with the minute picker, which is set to 1 further down; `setValue` does not
        // fire the change listener, so this field is not updated by that call.
        mDuration = 1;

        mNumberPickerHour.setMaxValue(12);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        // One label per value 0..12, zero-padded, so the picker shows "00" to "12" instead of bare
        // numbers.
        String[] values = new String[13];
        for (int i = 0; i < values.length; i++) values[i] = String.format("%02d", i);
        mNumberPickerHour.setDisplayedValues(values);
        mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reaching 12 hours forces the minutes to 0 and locks them there, so the duration
                // cannot go past 12:00; any lower hour allows minutes up to 59 again.
                if (newVal == 12) {
                    mNumberPickerMinute.setValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                }
                // Recomputed from both pickers on every change, for example 1 h 30 gives 90, and
                // then the send button is re-evaluated.
                mDuration = mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        values = new String[60];
        for (int i = 0; i < values.length; i++) values[i] = String.format("%02d", i);
        mNumberPickerMinute.setDisplayedValues(values);
        mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mDuration = mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });

        mNumberPickerMinute.setValue(1);

        // Builds the labels for program mode in the same order as the product's program array, so
        // list position p maps to program number p + 1.
        programNames = new ArrayList<>();
        for (int i = 0; i < mApp.getOrgProduct().mID.mPrograms.length; i++) {
            s = mApp.getOrgProduct().mID.mPrograms[i].getName();
            // A named program is listed as it is. An unnamed one among the first three is labelled
            // with the "programme" resource plus letter A, B or C (index 0 becomes 'A' through
            // char 65). The first unnamed program from index 3 onward ends the list.
            if (s != null && !s.equals("")) {
                programNames.add(s);
            } else {
                if (i < 3) {
                    // seuls les 3 premiers programmes (A,B, et C) sont a lancer manuellement
                    s = String.format("%s %s", ApplicationStringSingleton.getStringResourceByName("programme"), ((char) (i + 65)));
                    programNames.add(s);
                } else {
                    break;
                }
            }
        }
        mListAdapter = new ProgramNGListAdapter(this, R.layout.custom_listitem, programNames);
        mFragmentProgram.setAdapter(mListAdapter);
        mFragmentProgram.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                mListAdapter.setSelectedItem(position);
                mListAdapter.notifyDataSetChanged();
                // Programs are numbered from 1, so the first row selects program 1, the value that
                // `updateSendAndStopButton` and `onClickTransmit` expect.
                mOptionSelected = position + 1;
                updateSendAndStopButton();
            }
        });

        allValvesButton = (RadioButton) findViewById(R.id.button0);
        stationButton1 = (RadioButton) findViewById(R.id.button1);
        stationButton2 = (RadioButton) findViewById(R.id.button2);
        stationButton3 = (RadioButton) findViewById(R.id.button3);
        stationButton4 = (RadioButton) findViewById(R.id.button4);
        stationButton5 = (RadioButton) findViewById(R.id.button5);
        stationButton6 = (RadioButton) findViewById(R.id.button6);
        stationButton7 = (RadioButton) findViewById(R.id.button7);
        stationButton8 = (RadioButton) findViewById(R.id.button8);
        stationButton9 = (RadioButton) findViewById(R.id.button9);
        stationButton10 = (RadioButton) findViewById(R.id.button10);
        stationButton11 = (RadioButton) findViewById(R.id.button11);
        stationButton12 = (RadioButton) findViewById(R.id.button12);

        dureeView = (LinearLayout) findViewById(R.id.dureeView);
        mStationName = (TextView) findViewById(R.id.stationName);

        // The station radio buttons, duration view and station name must be found before this
        // call, because it hides them and filters the buttons by the number of outputs.
        initOptions();

        mMenuSelected = 0;

        // Starts in test mode with no target selected, so the send button stays off until a
        // station or all valves is chosen.
        selectButton(0);
        updateSendAndStopButton();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies a module update only when the application has flagged that a push was
        // received.
        if (mApp.pushHasBeenReceived)
            checkModuleUpdateReceived();
    }

    // ****************************************************************************
    // Selectors
    // ****************************************************************************

    public void selectButton(int position) {
        // Keeps the two mode buttons exclusive by hand; any value other than 0 or 1, such as -1,
        // clears both.
        switch (position) {
            case 0:
                mTestButton.setChecked(true);
                mProgrammeButton.setChecked(false);
                break;
            case 1:
                mTestButton.setChecked(false);
                mProgrammeButton.setChecked(true);
                break;
            default:
                mTestButton.setChecked(false);
                mProgrammeButton.setChecked(false);
                break;
        }
    }

    @Override
    public void enableView(View v, boolean enable) {
        v.setEnabled(enable);
    }

    /**
     * Starts from a cleared state through `initOptions`, checks the radio button for the position,
     * and loads that target's duration into the pickers. A position outside 0..12 leaves
     * everything unchecked and hides the duration view.
     */
    public void selectOption(int position) {
        initOptions();
        dureeView.setVisibility(View.VISIBLE);
        switch (position) {
            case 0:
                allValvesButton.setChecked(true);
                break;
            case 1:
                stationButton1.setChecked(true);
                break;
            case 2:
                stationButton2.setChecked(true);
                break;
            case 3:
                stationButton3.setChecked(true);
                break;
            case 4:
                stationButton4.setChecked(true);
                break;
            case 5:
                stationButton5.setChecked(true);
                break;
            case 6:
                stationButton6.setChecked(true);
                break;
            case 7:
                stationButton7.setChecked(true);
                break;
            case 8:
                stationButton8.setChecked(true);
                break;
            case 9:
                stationButton9.setChecked(true);
                break;
            case 10:
                stationButton10.setChecked(true);
                break;
            case 11:
                stationButton11.setChecked(true);
                break;
            case 12:
                stationButton12.setChecked(true);
                break;
            default:
                dureeView.setVisibility(View.GONE);
                break;
        }
        // This must come after `initOptions`, which resets the field to -1.
        mOptionSelected = position;
        if (mOptionSelected > 0) {
            mNumberPickerHour.setMaxValue(12);
            mNumberPickerMinute.setMaxValue(59);
            // Station buttons count from 1 while the product's station array counts from 0, hence
            // position - 1. An empty or null name falls back to the "station" string plus the
            // number.
            String name = mApp.getOrgProduct().mID.mStations[position - 1].getName();
            if (name == null || name.equals("")) {
                name = getString(R.string.station) + " " + Integer.toString(mOptionSelected);
            }
            mStationName.setText(name);
            mStationName.setVisibility(View.VISIBLE);
            // The product value is divided by 60 to get the picker minutes, for example 5400 gives
            // 90, then hour 1 and minute 30. A zero result is raised to 1 so the send button,
            // which needs a non-zero duration, can be enabled.
            mDuration = mApp.getOrgProduct().mID.getEUWateringDurationForStationAtIndex(position - 1) / 60;
            if (mDuration == 0)
                mDuration = 1;
            mNumberPickerHour.setValue(mDuration / 60);
            // The minute range is set before the minute value, so a duration of exactly 720 gives
            // hour 12 with a maximum of 0 and the value 720 % 60 = 0 still fits.
            if (mNumberPickerHour.getValue() == 12) {
                mNumberPickerMinute.setMaxValue(0);
            } else {
                mNumberPickerMinute.setMaxValue(59);
            }
            mNumberPickerMinute.setValue(mDuration % 60);
        } else if (mOptionSelected == 0) {
            // Testing all valves is limited to 0 hours and at most 10 minutes, starting at 1
            // minute.
            mDuration = 1;
            mNumberPickerHour.setMaxValue(0);
            mNumberPickerMinute.setMaxValue(10);
            mStationName.setText(getString(R.string.allstations));
            mStationName.setVisibility(View.VISIBLE);
            mNumberPickerHour.setValue(mDuration / 60);
            mNumberPickerMinute.setValue(mDuration % 60);
        }
    }

    // ****************************************************************************
    // Events
    // ****************************************************************************

    public void updateSendAndStopButton() {
        // When the product is offline both buttons are disabled. When online, stop is always
        // available and send depends on the mode, target and duration.
        if (mApp.getOrgProduct().mCD.isOnline()) {
            // Test mode needs a target from 0 to 12 and a non-zero duration. Program mode needs a
            // program number from 1 up to the length of the product's program array.
            if ((mMenuSelected == 0 &&
                    (mOptionSelected >= 0 && mOptionSelected <= 12) &&
                    (mDuration != 0)) ||
                    (mMenuSelected == 1 &&
                            (mOptionSelected > 0 && mOptionSelected <= mApp.getOrgProduct().mID.mPrograms.length))) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
            enableView(mStopButton, true);
        } else {
            enableView(mSendButton, false);
            enableView(mStopButton, false);
        }
    }

    /**
     * Resets the selection: all radio buttons unchecked, no target, and every sub-view hidden. It
     * then shows only the panel for the current mode, so a mode of -1 leaves both panels hidden.
     */
    private void initOptions() {
        allValvesButton.setChecked(false);
        stationButton1.setChecked(false);
        stationButton2.setChecked(false);
        stationButton3.setChecked(false);
        stationButton4.setChecked(false);
        stationButton5.setChecked(false);
        stationButton6.setChecked(false);
        stationButton7.setChecked(false);
        stationButton8.setChecked(false);
        stationButton9.setChecked(false);
        stationButton10.setChecked(false);
        stationButton11.setChecked(false);
        stationButton12.setChecked(false);
        mOptionSelected = -1;
        mStationName.setVisibility(View.GONE);
        dureeView.setVisibility(View.GONE);
        mFragmentStation.setVisibility(View.GONE);
        mFragmentProgram.setVisibility(View.GONE);
        if (mMenuSelected == 0) {
            mFragmentStation.setVisibility(View.VISIBLE);
            // Each station button's tag holds its station number, and buttons above the product's
            // output count are hidden; with 6 outputs, buttons 7 to 12 disappear. The all-valves
            // button is not in this array and stays visible.
            int nbStation = mApp.getOrgProduct().mMD.getNbOut();
            RadioButton[] buttons = new RadioButton[]{stationButton1, stationButton2, stationButton3, stationButton4,
                    stationButton5, stationButton6, stationButton7, stationButton8, stationButton9, stationButton10, stationButton11, stationButton12};
            for (RadioButton b : buttons) {
                if (Integer.parseInt(b.getTag().toString()) > nbStation) {
                    b.setVisibility(View.GONE);
                } else {
                    b.setVisibility(View.VISIBLE);
                }
            }
        } else if (mMenuSelected == 1) {
            mFragmentProgram.setVisibility(View.VISIBLE);
        }
    }

    public void optionSelected(View v) {
        // The clicked view's tag gives the target number. Clicking the already selected target
        // toggles it off to -1, and `selectOption(-1)` then hides the duration view.
        int newOption = Integer.parseInt(v.getTag().toString());
        if (mOptionSelected != newOption) {
            mOptionSelected = newOption;
        } else {
            mOptionSelected = -1;
        }
        selectOption(mOptionSelected);
        updateSendAndStopButton();
    }

    public void menuSelected(View v) {
        int newMenu = Integer.parseInt(v.getTag().toString());
        // Switching or clearing the mode always drops the highlighted program row.
        mListAdapter.setSelectedItem(-1);
        mListAdapter.notifyDataSetChanged();
        // Same toggle rule as the options: clicking the active mode again clears it to -1, and
        // both panels are then hidden.
        if (mMenuSelected != newMenu) {
            mMenuSelected = newMenu;
            initOptions();
            selectButton(mMenuSelected);
        } else {
            mMenuSelected = -1;
            initOptions();
            selectButton(mMenuSelected);
        }
        updateSendAndStopButton();
    }

    @Override
    public void onClickTransmit(View v) {
        // Both buttons are disabled before dispatching, so the same command cannot be sent twice
        // while it is in progress. The invalid-target branches re-enable them through
        // `updateSendAndStopButton`.
        enableView(mSendButton, false);
        enableView(mStopButton, false);
        switch (mMenuSelected) {
            case 0:
                if (mOptionSelected >= 0 && mOptionSelected <= 12) {
                    // Target 0 tests every valve. A station number n is passed as the zero-based
                    // valve index n - 1 together with the duration in minutes.
                    if (mOptionSelected == 0) {
                        // tous les circuits
                        manualTestValvesRequest(mDuration);
                    } else {
                        // 1 circuit uniquement
                        manualRunValveRequest(mOptionSelected - 1, mDuration);
                    }
                    mApp.mInfoManager.showProgress(this);
                } else {
                    Toast.makeText(this, "BADOPTION", Toast.LENGTH_LONG).show();
                    updateSendAndStopButton();
                }
                break;
            case 1:
                if (mOptionSelected > 0 && mOptionSelected <= mApp.getOrgProduct().mID.mPrograms.length) {
                    // The program number is passed 1-based, exactly as stored in
                    // `mOptionSelected`.
                    manualRunProgramRequest(mOptionSelected);
                    mApp.mInfoManager.showProgress(this);
                } else {
                    Toast.makeText(this, "BADOPTION", Toast.LENGTH_LONG).show();
                    updateSendAndStopButton();
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    public void onClickStop(View v) {
        // The progress display is shown before the stop request is built, and both buttons stay
        // disabled until a later button update re-enables them.
        mApp.mInfoManager.showProgress(this);
        enableView(mSendButton, false);
        enableView(mStopButton, false);
        manualStopRequest();
    }

    // ************** METHODE VIRTUELLES *********************

    protected void manualRunProgramRequest(int pgmSelection) {
    }

    /**
     * These hooks, together with `manualRunProgramRequest` above, have empty bodies here. The base
     * screen only decides what to send, and a subclass overriding them performs the transmission.
     */
    protected void manualStopRequest() {
    }

    protected void manualTestValvesRequest(int duration) {
    }

    protected void manualRunValveRequest(int numValve, int duration) {
    }

}
