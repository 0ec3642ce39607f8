/*
 * Edits, one station at a time, the watering duration and the program (A, B or C) of each station,
 * working on the product copy returned by mApp.getCpyProduct(). The selected station index
 * mSelectedStation is the shared state: onClickStation changes it, and setPgmCheck, the duration
 * dialog, the rename dialog and the single-row Section1Adapter all read it to show or write that
 * station's data. Every change goes through setEUProgramForStationAtIndex, then the adapter is
 * refreshed and the program radio re-checked from the stored value. updateUI, an override of the
 * base activity, fills default names again and resets the selection to station 0.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class ValvesActivity extends WFBLActivity {
    /**
     * Index of the station being edited. It starts at 0, updateUI resets it to 0, and every
     * duration or program lookup here reads it.
     */
    private int mSelectedStation;
    private ScrollView mStationView;
    /**
     * Display names for the first getNbOut() stations. It is rebuilt on every updateStationNames
     * call, with empty names replaced by defaults.
     */
    private ArrayList<String> mStationNames;
    private TextView mEnteteTextView;
    private NonScrollableListView mSection1List;
    private Section1Adapter mSection1Adapter;
    /**
     * Holds the buttons aRadioButton, bRadioButton and cRadioButton, which map to program indexes
     * 0, 1 and 2.
     */
    private RadioGroup mPgmGroup;
    /**
     * Station buttons. Each child's tag holds its station index as text.
     */
    private RadioGroup mRadioGroup;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.valves_activity);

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

        initRunnableStatusDetect();
        // Keeps the soft keyboard hidden when the screen opens. The rename dialog later forces it
        // visible for its own window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mSelectedStation = 0;

        mStationView = (ScrollView) findViewById(R.id.stationView);

        // Noms par défaut des programmes A, B et C s'ils sont vides
        for(int i = 0; i < mApp.getCpyProduct().mID.mPrograms.length; i++)
        {
            if(i < 3)
            {
                if(mApp.getCpyProduct().mID.mPrograms[i].getName() == null || mApp.getCpyProduct().mID.mPrograms[i].getName().equals(""))
                {
                    // (char)(65+i) turns indexes 0, 1 and 2 into the letters A, B and C. The name
                    // is written back into the product copy, so updateProgramNames and later reads
                    // see it.
                    mApp.getCpyProduct().mID.mPrograms[i].setName(String.format("%s %s", ApplicationStringSingleton.getStringResourceByName("programme"), (char)(65+i)));
                }
            }
        }

        // Titre premiere section
        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.stations);

        // Radio programme
        mPgmGroup = (RadioGroup) findViewById(R.id.pgmRadioGroup);

        // Station selection
        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        // Must come after mPgmGroup is looked up, because setPgmCheck calls check() on it. At this
        // point it checks the program of station 0.
        setPgmCheck();

        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        mSection1Adapter = new Section1Adapter(this , R.layout.custom_listitem);
        mSection1List.setAdapter(mSection1Adapter);
        // The list always has exactly one row (getCount returns 1), so any click opens the
        // duration dialog for the selected station.
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                showDureeDialog();
            }
        });


        // Fills the station radio labels, hides buttons beyond the product's output count, and
        // checks station 0.
        updateStationNames();
        updateProgramNames();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Calls checkModuleUpdateReceived only while the application's pushHasBeenReceived flag is
        // set.
        if(mApp.pushHasBeenReceived) checkModuleUpdateReceived();

    }

    /**
     * Builds a dialog with an hour picker from 0 to 12 and a minute picker from 0 to 59, prefilled
     * from the selected station's duration in seconds. On confirm it stores hh*3600+mm*60 while
     * keeping the station's current program index.
     */
    private void showDureeDialog() {

        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        View view = inflater.inflate(R.layout.station_dialog, null);

        final CustomNumberPicker numberPickerHour = (CustomNumberPicker) view.findViewById(R.id.hourPicker);
        final CustomNumberPicker numberPickerMinute = (CustomNumberPicker) view.findViewById(R.id.minutePicker);

        numberPickerHour.setMaxValue(12);
        numberPickerHour.setMinValue(0);
        numberPickerHour.setLongClickable(false);
        numberPickerHour.setClickable(false);

        // Provides one zero-padded label per hour value 0..12 (for example 5 shows as "05"), so
        // the array length matches the picker range.
        String[] pickerValues = new String[13];
        int i;
        for(i = 0; i < pickerValues.length; i++ ) {
            pickerValues[i] = String.format("%02d", i);
        }
        numberPickerHour.setDisplayedValues( pickerValues );

        numberPickerMinute.setMaxValue(59);
        numberPickerMinute.setMinValue(0);
        numberPickerMinute.setLongClickable(false);
        numberPickerMinute.setClickable(false);

        pickerValues = new String[60];
        for(i = 0; i < pickerValues.length; i++ ) {
            pickerValues[i] = String.format("%02d", i);
        }
        numberPickerMinute.setDisplayedValues( pickerValues );


        NumberPicker.OnValueChangeListener  setminutelistener= new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            }
        };

        // 12 h est le maximum : les minutes sont alors bloquées à 0
        NumberPicker.OnValueChangeListener numberPickerlistener = new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The minute is set to 0 before its maximum is narrowed, so a 12 h duration can
                // only carry 0 minutes. Going back below 12 restores 0..59 and leaves the minute
                // at 0.
                if (newVal == 12) {
                    numberPickerMinute.setValue(0);
                    numberPickerMinute.setMaxValue(0);
                }
                else {
                    numberPickerMinute.setMaxValue(59);
                }
            }
        };

        numberPickerHour.setOnValueChangedListener(numberPickerlistener);
        numberPickerMinute.setOnValueChangedListener(setminutelistener);

        // The duration is stored in seconds. For example, 5400 s gives 5400/3600 = 1 hour here and
        // (5400%3600)/60 = 30 minutes below. Seconds under a full minute are dropped.
        numberPickerHour.setValue(mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(mSelectedStation) / 3600);
        // The minute range is set from the restored hour before the minutes are restored, so a
        // stored value of 12 h shows 00 minutes.
        if (numberPickerHour.getValue() == 12) {
            numberPickerMinute.setMaxValue(0);
        } else {
            numberPickerMinute.setMaxValue(59);
        }
        numberPickerMinute.setValue((mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(mSelectedStation) % 3600) / 60);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.duree);
        alert.setView(view);

        alert.setNegativeButton(R.string.annuler,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        alert.setPositiveButton(R.string.valider,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the duration changes; the program index is read back and passed
                        // unchanged. For example, 2 h 15 min is stored as 8100 s.
                        mApp.getCpyProduct().mID.setEUProgramForStationAtIndex(mSelectedStation, numberPickerHour.getValue() * 3600 + numberPickerMinute.getValue() * 60, mApp.getCpyProduct().mID.getEUProgramIndexForStationAtIndex(mSelectedStation));
                        mSection1Adapter.notifyDataSetChanged();
                        // Re-checks the program button from the stored data after the write.
                        setPgmCheck();
                    }
                });

        AlertDialog dlg = alert.show();

        // The buttons exist only once the dialog is shown, so their colour is set after show().
        Button nbutton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

        Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

    }

    /**
     * Checks the program button that matches the selected station's program index: 0 checks A, 1
     * checks B, and any other value checks C.
     */
    private void setPgmCheck() {

        if(mApp.getCpyProduct().mID.getEUProgramIndexForStationAtIndex(mSelectedStation) == 0)
            mPgmGroup.check(R.id.aRadioButton);
        else if(mApp.getCpyProduct().mID.getEUProgramIndexForStationAtIndex(mSelectedStation) == 1)
            mPgmGroup.check(R.id.bRadioButton);
        else
            mPgmGroup.check(R.id.cRadioButton);
    }

    /**
     * Maps the clicked button to program index 0 or 1; any view other than the A or B button
     * counts as 2. It then assigns that program to the selected station while keeping its
     * duration.
     */
    public void onClickPgm(View v) {
        int gpIndex;

        if (v.getId() == R.id.aRadioButton)
            gpIndex = 0;
        else if (v.getId() == R.id.bRadioButton)
            gpIndex = 1;
        else
            gpIndex = 2;

        // Cas particulier station non paramétré (on initialise)
        int duration = mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(mSelectedStation);
        // A zero duration is raised to 60 s (shown as 00h 01m) before the program is assigned. A
        // nonzero duration is kept as it is.
        if (duration == 0)
            duration = 60;

        mApp.getCpyProduct().mID.setEUProgramForStationAtIndex(mSelectedStation, duration, gpIndex);
        mSection1Adapter.notifyDataSetChanged();


        // Re-syncs the radio group with what was actually stored for the station.
        setPgmCheck();

    }

    /**
     * Opens a rename dialog prefilled with the selected station's name. On OK, the text is written
     * into the product copy and the station labels are rebuilt. Both buttons hide the keyboard.
     */
    @Override
    public void onClickName(View v) {
        final AlertDialog aDlg;
        final EditText nomEditText;

        View nomEditTextView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);
        nomEditText = (EditText) nomEditTextView.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.ChangerNom);
        alert.setMessage(R.string.changerlenommessage);

        nomEditText.setText(mApp.getCpyProduct().mID.mStations[mSelectedStation].getName());
        nomEditText.setSelection(nomEditText.length());

        alert.setView(nomEditTextView);

        // Sets mMaxLenghtInputFilter before mNameInputFilter is attached: 31 when
        // isBluetoothAndNextGen() is true, and 12 in every other case.
        if(mApp.getCpyProduct().isBluetoothAndNextGen())
            mMaxLenghtInputFilter = 31;
        else if(Product.isBluetooth(mApp.getCpyProduct().mMD.getType()))
            mMaxLenghtInputFilter = 12;
        else
            mMaxLenghtInputFilter = 12;

        nomEditText.setFilters(new InputFilter[] { mNameInputFilter });

        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = nomEditText.getText().toString();

                mApp.getCpyProduct().mID.mStations[mSelectedStation].setName(value);
                updateStationNames();
                trtApresEcritureNomStation();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        aDlg = alert.show();
        // Forces the keyboard open for the dialog's own window, overriding the hidden state set on
        // the activity.
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // OK starts disabled even though the name is prefilled. The watcher enables it only after
        // an edit leaves non-empty text, so reopening and confirming without typing is not
        // possible.
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        nomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Button okButton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);

                String txtProgramName = nomEditText.getText().toString();

                if (txtProgramName.length() == 0)
                    okButton.setEnabled(false);
                else
                    okButton.setEnabled(true);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });


        Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

        Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

    }

    /**
     * Rebuilds mStationNames for getNbOut() outputs and writes a default name into any empty
     * station. The default is the "station" string plus a 1-based number, so index 0 becomes "...
     * 1". It then shows only the radio buttons whose tag index is below that count and checks the
     * one whose tag equals mSelectedStation.
     */
    private void updateStationNames() {
        // Station selection
        int i, ind;
        String stationName;

        mStationNames = new ArrayList<String>();

        for(i = 0; i< mApp.getCpyProduct().mMD.getNbOut(); i++) {

            stationName = mApp.getCpyProduct().mID.mStations[i].getName();
            if(stationName == null || stationName.equals("")) {
                stationName = String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("station"), i + 1);
                mApp.getCpyProduct().mID.mStations[i].setName(stationName);
            }
            mStationNames.add(stationName);
        }

        // Clears the check first, so the previously selected station's button does not stay
        // checked.
        mRadioGroup.clearCheck();

        for(i = 0; i< mRadioGroup.getChildCount(); i++) {

            // The tag must parse as an integer; a missing or non-numeric tag throws here.
            ind = Integer.parseInt(mRadioGroup.getChildAt(i).getTag().toString());
            if(ind < mStationNames.size()) {
                mRadioGroup.getChildAt(i).setVisibility(View.VISIBLE);
                ((RadioButton) mRadioGroup.getChildAt(i)).setText(mStationNames.get(i));
                if(mSelectedStation == ind)
                    ((RadioButton) mRadioGroup.getChildAt(i)).setChecked(true);
            }
            else
                mRadioGroup.getChildAt(i).setVisibility(View.GONE);

        }
    }

    /**
     * Copies the names of programs 0, 1 and 2 onto the A, B and C buttons, so the product must
     * hold at least three programs.
     */
    private void updateProgramNames() {

        RadioButton rbA = ((RadioButton) findViewById(R.id.aRadioButton));
        rbA.setText(mApp.getCpyProduct().mID.mPrograms[0].getName());

        RadioButton rbB = ((RadioButton) findViewById(R.id.bRadioButton));
        rbB.setText(mApp.getCpyProduct().mID.mPrograms[1].getName());
        RadioButton rbC = ((RadioButton) findViewById(R.id.cRadioButton));
        rbC.setText(mApp.getCpyProduct().mID.mPrograms[2].getName());
    }

    /**
     * Tapping the already selected station toggles the detail panel. Tapping another station
     * selects it, refreshes the program radio and the duration row, and always shows the panel. In
     * both cases the labels are rebuilt, so the checked button follows mSelectedStation.
     */
    public void onClickStation(View v) {
        int station = Integer.parseInt(v.getTag().toString());

        if(mSelectedStation == station) {
            if(mStationView.getVisibility() == View.VISIBLE)
                mStationView.setVisibility(View.GONE);
            else
                mStationView.setVisibility(View.VISIBLE);
        }
        else {
            mSelectedStation = station;
            setPgmCheck();
            mSection1Adapter.notifyDataSetChanged();
            mStationView.setVisibility(View.VISIBLE);
        }

        updateStationNames();
    }



    private void trtApresEcritureNomStation() {
    }


    /**
     * Reapplies the default program names, moves the selection back to station 0, and refreshes
     * the radios, labels and duration row from the product copy. The panel's visibility is left
     * unchanged.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        // Noms par défaut des programmes A, B et C s'ils sont vides
        for(int i = 0; i < mApp.getCpyProduct().mID.mPrograms.length; i++)
        {
            if(i < 3)
            {
                if(mApp.getCpyProduct().mID.mPrograms[i].getName() == null || mApp.getCpyProduct().mID.mPrograms[i].getName().equals(""))
                {
                    mApp.getCpyProduct().mID.mPrograms[i].setName(String.format("%s %s", ApplicationStringSingleton.getStringResourceByName("programme"), (char)(65+i)));
                }
            }
        }

        mSelectedStation = 0;

        setPgmCheck();
        updateStationNames();
        updateProgramNames();
        mSection1Adapter.notifyDataSetChanged();
    }



    /**
     * A single-row adapter that shows the selected station's watering duration. Its ArrayAdapter
     * holds no items, so getView reads the product data directly each time.
     */
    private class Section1Adapter extends ArrayAdapter<String> {
        private int mColor;
        private Context mContext;


        private Section1Adapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            mContext = context;

            mColor = Color.BLACK;
        }

        @Override
        public int getCount() {
            // Fixed at one row, whatever the adapter's item list contains.
            return 1;
        }



        /**
         * Inflates the row once, tinting the clock icon and setting the title. On both new and
         * recycled rows, the info text is recomputed from mSelectedStation, so
         * notifyDataSetChanged is enough to show a new duration.
         */
        @Override
        public View getView(int position, View row, android.view.ViewGroup parent) {
            Holder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                holder.ivAlert.setVisibility(View.GONE);
                holder.tvTitle.setTextColor(mColor);

                holder.ivProduct.setImageResource(R.drawable.clock);


                // mutate() makes this drawable's state separate, so the colour filter does not
                // tint other users of the same clock resource.
                holder.ivProduct.getDrawable().mutate();
                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                holder.tvTitle.setText(R.string.duree);

                int duree = mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(mSelectedStation);
                // For example, 3720 s gives hh = 1 and mm = 2, shown as 01 and 02 followed by the
                // h and m string resources.
                int hh = duree / 3600;
                int mm = (duree % 3600) / 60;

                holder.tvInfo.setText(String.format("%02d%s %02d%s",
                        hh, getString(R.string.h),
                        mm, getString(R.string.m)));


                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();

                holder.tvTitle.setTextColor(mColor);

                int duree = mApp.getCpyProduct().mID.getEUWateringDurationForStationAtIndex(mSelectedStation);
                int hh = duree / 3600;
                int mm = (duree % 3600) / 60;

                holder.tvInfo.setText(String.format("%02d%s %02d%s",
                        hh, getString(R.string.h),
                        mm, getString(R.string.m)));
            }

            return row;
        }

        /**
         * Caches the row's child views; it is stored as the row tag and reused when the row is
         * recycled.
         */
        class Holder {
            ImageView ivAlert;
            ImageView ivProduct;
            TextView tvTitle;
            TextView tvInfo;
        }
    }
}
