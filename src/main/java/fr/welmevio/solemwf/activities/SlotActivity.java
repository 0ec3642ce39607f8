/*
 * Edits one time slot of one line in the app's working copy of the product. The screen shows seven
 * day check boxes and two time pickers filled from the stored values, and writes the edited start,
 * end and day mask back into that slot when back is pressed. onCreate and updateUI load this state
 * the same way, including giving an empty slot the days of the last filled slot in the unbroken
 * run from slot 0. Day toggles are kept in mDaysNew until leaving, while the times are read from
 * the pickers at that moment.
 */
package fr.welmevio.solemwf.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.RelaySlot;

public class SlotActivity extends WFBLActivity {

    private TimePicker mDebutTimePicker;
    private TimePicker mFinTimePicker;
    /**
     * Start and end of the slot as loaded, in minutes from midnight; only 0 to 1439 are shown as
     * they are.
     */
    private int mDebut;
    private int mFin;
    /**
     * Values to be written back; onBackPressed overwrites both from the pickers before saving.
     */
    private int mDebutNew;
    private int mFinNew;
    /**
     * Day bitmask as loaded and as edited; bit n matches the check box set by setDayCheckBox(n,
     * ...), so bit 0 is luCheckBox and bit 6 is diCheckBox.
     */
    private int mDays;
    private int mDaysNew;
    /**
     * Reference to the slot object held in the copy product's array, so setDays on it changes that
     * product directly.
     */
    private RelaySlot mCpySlot;
    /**
     * Line index and slot index within that line, both taken from the launching intent.
     */
    private int mNumWire;
    private int mNumSlot;
    private RadioButton mDebutButton;
    private RadioButton mFinButton;
    private TextView mEnteteTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slot_activity);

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
        mEnteteTextView.setText(R.string.Horaire);

        //start status detection
        initRunnableStatusDetect();

        // getExtras() must be non-null and both indexes in range for the array lookup that
        // follows.
        Bundle extras = getIntent().getExtras();
        mNumSlot = extras.getInt("fr.welmevio.solemwf.numSlot");
        mNumWire = extras.getInt("fr.welmevio.solemwf.numWire");
        mCpySlot = mApp.getCpyProduct().mRD.mLines[mNumWire].mSlots[mNumSlot];

        //Plage vide (hors première) : reprend les jours de la dernière plage non vide qui se suit depuis la première
        int nj = mCpySlot.getDays();
        // Only slot 0 may keep an empty day set. For any other empty slot, the loop walks from
        // slot 0 while each slot has days, up to 8 slots, and keeps the last such mask: with slot
        // days 5, 3, 0 it ends with 3. If slot 0 is itself empty the loop stops at once and nj
        // stays 0.
        if (nj == 0 && mNumSlot != 0) {
            for (int ns = 0; ns<8 && mApp.getCpyProduct().mRD.mLines[mNumWire].mSlots[ns].getDays()!=0; ns++) {
                nj = mApp.getCpyProduct().mRD.mLines[mNumWire].mSlots[ns].getDays();
            }
        }
        // The chosen mask is written into the slot before setDayCheckBox reads it back from
        // mCpySlot, so the boxes show the borrowed days.
        mCpySlot.setDays(nj);

        setDayCheckBox(0, R.id.luCheckBox, R.id.luTextView);
        setDayCheckBox(1, R.id.maCheckBox, R.id.maTextView);
        setDayCheckBox(2, R.id.meCheckBox, R.id.meTextView);
        setDayCheckBox(3, R.id.jeCheckBox, R.id.jeTextView);
        setDayCheckBox(4, R.id.veCheckBox, R.id.veTextView);
        setDayCheckBox(5, R.id.saCheckBox, R.id.saTextView);
        setDayCheckBox(6, R.id.diCheckBox, R.id.diTextView);

        // One-element arrays act as out-parameters for getTime.
        int debut[] = new int[1];
        int fin[] = new int[1];
        mCpySlot.getTime(debut,fin);
        mDebut = debut[0];
        mFin =fin[0];
        // Pending values start equal to the stored ones, so leaving without toggling a day writes
        // the same mask back.
        mDebutNew = mDebut;
        mFinNew = mFin;
        mDays = mCpySlot.getDays();
        mDaysNew = mDays;

        mDebutTimePicker = (TimePicker) findViewById(R.id.debutTimePicker);
        mFinTimePicker = (TimePicker) findViewById(R.id.finTimePicker);

        mDebutButton = (RadioButton) findViewById(R.id.debutButton);
        mDebutButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickStart();
                    }
                }
        );

        mFinButton = (RadioButton) findViewById(R.id.finButton);
        mFinButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickEnd();
                    }
                }
        );

        // The pickers follow the device's 12/24-hour setting; the stored value is minutes either
        // way.
        mDebutTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
        mFinTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));

        // A time in 0..1439 is split into hour and minute, so 570 shows 9:30; any other value
        // shows 00:00, which is what gets saved unless the user changes it.
        if (mDebut>=0 && mDebut<1440) {
            mDebutTimePicker.setCurrentHour(mDebut / 60);
            mDebutTimePicker.setCurrentMinute(mDebut % 60);
        } else {
            mDebutTimePicker.setCurrentHour(0);
            mDebutTimePicker.setCurrentMinute(0);
        }
        if (mFin>=0 && mFin<1440) {
            mFinTimePicker.setCurrentHour(mFin / 60);
            mFinTimePicker.setCurrentMinute(mFin % 60);
        } else {
            mFinTimePicker.setCurrentHour(0);
            mFinTimePicker.setCurrentMinute(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mApp.pushHasBeenReceived) {
            checkModuleUpdateReceived();
        }
    }

    /**
     * Click handler for the day check boxes. It maps the clicked box to its bit (1, 2, 4 up to 64,
     * the same order as setDayCheckBox) and sets or clears that bit in mDaysNew. The label turns
     * green when the bit is set and light gray when it is cleared.
     */
    public void onClickDay(View view) {
        int dayBit;
        int dayTv;
        switch (view.getId()) {
            case R.id.luCheckBox:
                dayBit = 1; dayTv = R.id.luTextView;
                break;
            case R.id.maCheckBox:
                dayBit = 2; dayTv = R.id.maTextView;
                break;
            case R.id.meCheckBox:
                dayBit = 4; dayTv = R.id.meTextView;
                break;
            case R.id.jeCheckBox:
                dayBit = 8; dayTv = R.id.jeTextView;
                break;
            case R.id.veCheckBox:
                dayBit = 16; dayTv = R.id.veTextView;
                break;
            case R.id.saCheckBox:
                dayBit = 32; dayTv = R.id.saTextView;
                break;
            case R.id.diCheckBox:
                dayBit = 64; dayTv = R.id.diTextView;
                break;
            // An unknown view id falls back to the luCheckBox bit and its label.
            default:
                dayBit = 1; dayTv = R.id.luTextView;
        }
        int colorTv;
        if (((CheckBox) view).isChecked()) {
            mDaysNew |= dayBit;
            colorTv = Color.argb(255, 0, 204, 77);
        } else {
            mDaysNew &= ~dayBit;
            colorTv = Color.LTGRAY;
        }
        TextView tv = (TextView) findViewById(dayTv);
        tv.setTextColor(colorTv);
    }

    /**
     * Sets the check box and label colour from bit numDay of the slot's current days; numDay 3,
     * for example, tests mask value 8.
     */
    private void setDayCheckBox(int numDay, int cb, int tv) {
        int dayBit = 1<<numDay;
        int dayOn = mCpySlot.getDays() & dayBit;
        CheckBox chb = (CheckBox) findViewById(cb);
        TextView tvw = (TextView) findViewById(tv);
        if (dayOn!=0) {
            tvw.setTextColor(Color.argb(255,0,204,77));
            chb.setChecked(true);
        } else {
            tvw.setTextColor(Color.LTGRAY);
            chb.setChecked(false);
        }
    }

    /**
     * Saves on leaving, and the toolbar's up arrow also goes through here. Both pickers are read
     * whether visible or not, as hour*60 + minute, so 14:05 gives 845. The day mask saved is
     * mDaysNew with all toggles applied.
     */
    @Override
    public void onBackPressed() {
        mDebutNew = mDebutTimePicker.getCurrentHour() * 60 + mDebutTimePicker.getCurrentMinute();
        mFinNew = mFinTimePicker.getCurrentHour() * 60 + mFinTimePicker.getCurrentMinute();
        mApp.getCpyProduct().mRD.mLines[mNumWire].mSlots[mNumSlot].setTime(mDebutNew, mFinNew);
        mApp.getCpyProduct().mRD.mLines[mNumWire].mSlots[mNumSlot].setDays(mDaysNew);
        super.onBackPressed();
    }

    /**
     * The radio buttons only switch which picker is visible; both pickers keep their values.
     */
    public void onClickStart() {
        mDebutTimePicker.setVisibility(View.VISIBLE);
        mFinTimePicker.setVisibility(View.INVISIBLE);
    }
    public void onClickEnd() {
        mFinTimePicker.setVisibility(View.VISIBLE);
        mDebutTimePicker.setVisibility(View.INVISIBLE);
    }

    /**
     * Reloads everything from the copy product in the same way as onCreate. Day toggles and picker
     * changes not yet saved are replaced by the stored values.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        mCpySlot = mApp.getCpyProduct().mRD.mLines[mNumWire].mSlots[mNumSlot];

        //Même raisonnement que pour onCreate()

        int nj = mCpySlot.getDays();
        if (nj == 0 && mNumSlot != 0) {
            for (int ns = 0; ns<8 && mApp.getCpyProduct().mRD.mLines[mNumWire].mSlots[ns].getDays()!=0; ns++) {
                nj = mApp.getCpyProduct().mRD.mLines[mNumWire].mSlots[ns].getDays();
            }
        }
        mCpySlot.setDays(nj);

        setDayCheckBox(0, R.id.luCheckBox, R.id.luTextView);
        setDayCheckBox(1, R.id.maCheckBox, R.id.maTextView);
        setDayCheckBox(2, R.id.meCheckBox, R.id.meTextView);
        setDayCheckBox(3, R.id.jeCheckBox, R.id.jeTextView);
        setDayCheckBox(4, R.id.veCheckBox, R.id.veTextView);
        setDayCheckBox(5, R.id.saCheckBox, R.id.saTextView);
        setDayCheckBox(6, R.id.diCheckBox, R.id.diTextView);

        int debut[] = new int[1];
        int fin[] = new int[1];
        mCpySlot.getTime(debut,fin);
        mDebut = debut[0];
        mFin =fin[0];
        mDebutNew = mDebut;
        mFinNew = mFin;
        mDays = mCpySlot.getDays();
        mDaysNew = mDays;

        //restore time pickers
        if (mDebut>=0 && mDebut<1440) {
            mDebutTimePicker.setCurrentHour(mDebut / 60);
            mDebutTimePicker.setCurrentMinute(mDebut % 60);
        } else {
            mDebutTimePicker.setCurrentHour(0);
            mDebutTimePicker.setCurrentMinute(0);
        }
        if (mFin>=0 && mFin<1440) {
            mFinTimePicker.setCurrentHour(mFin / 60);
            mFinTimePicker.setCurrentMinute(mFin % 60);
        } else {
            mFinTimePicker.setCurrentHour(0);
            mFinTimePicker.setCurrentMinute(0);
        }
    }
}
