/*
 * Shows and edits advanced settings of a product over BLE. Four list sections and a number picker
 * are bound to the app's copy product, while the app's original product holds the last state known
 * to be written. Each edit changes the copy and calls updateSendButton, which shows the send
 * button only while the copy differs from the original, and enables it only while the original is
 * online. Pressing send sets PHASE_WRITE and connects through the BLE manager with mBleHandler as
 * its callback. On the connect message the handler queues write frames built from the copy; on the
 * answer, manageAnswer copies the copy's fields into the original and saves it.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblshared.Product;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class AdvancedActivity extends WFBLActivity {


    // constants
    final static int PHASE_NONE = 0;
    final static int PHASE_WRITE = 1;
    /**
     * Frames sent on the next connect; sendCommand clears the list before each connection, and the
     * connect message fills it from the frame manager while in the write phase.
     */
    private final ArrayList<byte[]> mRequests = new ArrayList<>(1);
    protected Context mContext;
    /**
     * Set on the first error answer, so the lost-connection message from manageAnswer appears once
     * per activity instance; no shown code resets it.
     */
    protected boolean mWarningTold = false;
    protected int mPhase = PHASE_NONE;
    protected FloatingActionButton mSendButton;
    protected NonScrollableListView mSection1List;
    protected Section1Adapter mSection1Adapter;
    protected TextView mSection1Title;
    protected NonScrollableListView mSection2List;
    protected Section2Adapter mSection2Adapter;
    protected TextView mSection2Title;
    protected NonScrollableListView mSection3List;
    protected Section3Adapter mSection3Adapter;
    protected TextView mSection3Title;
    protected NonScrollableListView mSection4List;
    protected Section4Adapter mSection4Adapter;
    private CustomNumberPicker mTMVPicker;
    private Boolean mFirstConnect = true;
    /**
     * Receives every BLE manager event once sendCommand has installed it, so all connect, answer,
     * loss and timeout handling for this screen goes through here.
     */
    protected Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is not in the foreground are dropped, so no
            // dialog, view or product state is touched then.
            if (mInForeground) {
                switch (msg.what) {
                    case 4901: // connected
                        Bundle resultBundleConnect;
                        mContinueCancelAlertDialog.hide();
                        // Keeps the lists disabled and the progress indicator shown while the
                        // requests run; showBusy(false) on loss clears it again.
                        showBusy(true);
                        resultBundleConnect = msg.getData();
                        // The RSSI from the connect bundle is stored on the original product,
                        // defaulting to 0 when the key is absent.
                        if (resultBundleConnect != null) {
                            mApp.getOrgProduct().mGD.setRssi(resultBundleConnect.getInt("blemanager_rssi", 0));
                        }
                        if (mApp.getBleManager() != null) {
                            // Only the write phase adds frames, built from the copy product so the
                            // device receives the edited values; execRequests runs in every phase
                            // on whatever mRequests holds.
                            switch (mPhase) {
                                case PHASE_WRITE:
                                    mRequests.addAll(mApp.getBleManager().mFrameManager.writeCaracRequest(mApp.getCpyProduct()));
                                    break;
                            }
                            mApp.getBleManager().execRequests(mRequests);
                        }
                        break;
                    case 4902: // answer received
                        mFirstConnect = false;
                        Bundle resultBundle;
                        resultBundle = msg.getData();
                        // A false return means the bundle carried an error list; the original is
                        // then marked offline, so later calls to updateSendButton leave the send
                        // button disabled.
                        if (!manageAnswer(resultBundle)) {
                            if (mApp.getOrgProduct().mCD.isOnline())
                                mApp.getOrgProduct().mCD.setOffLine();
                        }
                        break;
                    case 4903:
                    case 4906: // connection lost
                        // Clears the busy state, stops the BLE manager and plays the failure
                        // sound; the lost-connection message appears only when the product was
                        // still marked online, so a loss reported after an error answer shows no
                        // second message.
                        showBusy(false);
                        mApp.stopBleManager();
                        mSoundPlayer.playSound(false);
                        if (mApp.getOrgProduct().mCD.isOnline()) {
                            mApp.getOrgProduct().mCD.setOffLine();
                            mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
                        }
                        break;
                    case 4904:
                        // The two timeout codes each go to their own base-class message and leave
                        // the busy state as it is.
                        showMsgBleTimeout1();
                        break;
                    case 4905:
                        showMsgBleTimeout2();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advanced);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mContext = this;
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow calls onBackPressed, so it leaves the screen the same way as the
        // system back action.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.informations);
        // Sets up the base class's status detection, whose runnable onClickTransmit removes from
        // mStatusDetectHandler before a write.
        initRunnableStatusDetect();

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);

        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        // Every adapter receives the copy product, so edits in any list change only the copy until
        // a write succeeds.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, mApp.getCpyProduct());
        mSection1List.setAdapter(mSection1Adapter);
        mSection1Title = (TextView) findViewById(R.id.section1title);

        mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem, mApp.getCpyProduct());
        mSection2List.setAdapter(mSection2Adapter);
        mSection2Title = (TextView) findViewById(R.id.section2title);


        mTMVPicker = (CustomNumberPicker) findViewById(R.id.tmvPicker);
        // The picker range is 2 to 60; each change writes into the copy, refreshes the one-row
        // Section2 list that displays the value, and rechecks the send button.
        mTMVPicker.setMaxValue(60);
        mTMVPicker.setMinValue(2);
        mTMVPicker.setLongClickable(false);
        mTMVPicker.setClickable(false);
        mTMVPicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        mApp.getCpyProduct().mID.mTempoMasterValve = newVal;
                        mSection2Adapter.notifyDataSetChanged();
                        updateSendButton();
                    }
                });

        // The picker starts from the copy's current value, which should lie within the 2 to 60
        // range set above.
        mTMVPicker.setValue(mApp.getCpyProduct().mID.mTempoMasterValve);

        mSection3List = (NonScrollableListView) findViewById(R.id.section3);
        mSection3Adapter = new Section3Adapter(this, R.layout.custom_listitem, mApp.getCpyProduct());
        mSection3List.setAdapter(mSection3Adapter);
        mSection3Title = (TextView) findViewById(R.id.section3title);
        mSection3Adapter.notifyDataSetChanged();

        mSection4List = (NonScrollableListView) findViewById(R.id.section4);
        mSection4Adapter = new Section4Adapter(this, R.layout.custom_listitem, mApp.getCpyProduct());
        mSection4List.setAdapter(mSection4Adapter);
        // Tapping the day-off row opens a date picker preset to today; its date listener is empty,
        // so the date is read from the picker only when the positive button is pressed.
        mSection4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                final DatePickerDialog dateDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    }
                }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker months are 0-based while the stored month is 1-based:
                        // choosing 25 December gives getMonth() 11, stored as day 25 and month 12,
                        // which Section4Adapter turns back into month-name index 11.
                        mApp.getCpyProduct().mID.mCalendarDayOffDay = (byte) dateDialog.getDatePicker().getDayOfMonth();
                        mApp.getCpyProduct().mID.mCalendarDayOffMonth = (byte) ((dateDialog.getDatePicker().getMonth()) + 1);
                        mSection4Adapter.notifyDataSetChanged();
                        updateSendButton();
                    }
                });
                // Cancelling leaves the copy unchanged, so the send button needs no recheck.
                dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getString(R.string.enlever), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button stores -1 in both bytes; Section4Adapter masks them
                        // to 0xff and shows NOT USED.
                        mApp.getCpyProduct().mID.mCalendarDayOffDay = -1;
                        mApp.getCpyProduct().mID.mCalendarDayOffMonth = -1;
                        mSection4Adapter.notifyDataSetChanged();
                        updateSendButton();
                    }
                });

                // Dialog buttons are only created when the dialog is shown, so their colours are
                // set after show(); getButton returns null before that.
                dateDialog.show();

                Button nbutton = dateDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                Button pbutton = dateDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                Button nebutton = dateDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                nebutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
            }
        });

        // Sections 1, 3 and 4 are built and wired but hidden, so among the lists only Section2
        // stays visible; section 4 has no title view to hide.
        mSection1List.setVisibility(View.GONE);
        mSection1Title.setVisibility(View.GONE);

        mSection3List.setVisibility(View.GONE);
        mSection3Title.setVisibility(View.GONE);

        mSection4List.setVisibility(View.GONE);

        // The enabled state of the lists comes from the copy's online flag, while updateSendButton
        // reads the original's.
        setOnline(mApp.getCpyProduct().mCD.isOnline());
        updateSendButton();

    }

    /**
     * Only the first two lists are toggled here and in showBusy; lists 3 and 4 keep their enabled
     * state.
     */
    protected void setOnline(boolean isOnline) {
        mSection1List.setEnabled(isOnline);
        mSection2List.setEnabled(isOnline);
    }

    //*****************************************************************
    // onKeyDown
    //*****************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set before the key is passed to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // ceci ferme quand on fait retour android
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }


    //*****************************************************************
    // manageAnswer
    //*****************************************************************
    protected boolean manageAnswer(Bundle resultBundle) {
        // Returns true when the bundle has no erreurs list. An error list plays the failure sound
        // and rechecks the send button. A clean answer in PHASE_WRITE copies the copy's fields
        // into the original, saves it and refreshes the screen, so the send button is then
        // compared against the updated original.
        boolean withoutErrors = true;
        mApp.mInfoManager.hide();
        // The presence of the list, not its contents, decides failure; even an empty list counts
        // as an error.
        ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");

        if (errorsArray != null) {
            withoutErrors = false;
            mSoundPlayer.playSound(false);
            if (!mWarningTold) {
                mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
                mWarningTold = true;
            }
            updateSendButton();
        } else {
            // Any phase other than PHASE_WRITE accepts a clean answer without side effects.
            switch (mPhase) {
                case PHASE_WRITE:
                    mSoundPlayer.playSound(true);
                    // a ce stade on a reussi la reecriture dans le controlleur
                    // il faut donc copier l'etat de la copie dans l'objet d'origine
                    mApp.getCpyProduct().mID.copyFieldsTo(mApp.getOrgProduct().mID);
                    // il faut ensuite sauvegarder l'objet produit
                    DataManager.saveProduct(mApp.getOrgProduct());
                    // il faut ensuite updater l'ecran
                    mSection1Adapter.notifyDataSetChanged();
                    mSection2Adapter.notifyDataSetChanged();
                    updateSendButton();
                    break;
            }

        }
        return withoutErrors;
    }


    protected void updateSendButton() {
        // INVISIBLE keeps the button's space in the layout. Its enabled state is set only when it
        // is visible, and then it follows the original product's online flag.
        int visibity = (mApp.getOrgProduct().mID.isProgramDifferent(mApp.getCpyProduct().mID)) ? View.VISIBLE : View.INVISIBLE;

        mSendButton.setVisibility(visibity);
        if (visibity == View.VISIBLE) {
            if (mApp.getOrgProduct().mCD.isOnline()) {
                enableView(mSendButton, true);
            } else {
                enableView(mSendButton, false);
            }
        }
    }


    //**********************************************************************
    // onClickTransmit
    //**********************************************************************
    @Override
    public void onClickTransmit(View v) {
        // Disabling first means a second tap cannot start another send while connecting, and
        // removing the status runnable keeps it from running during the write.
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        sendRequest();
    }

    //*****************************************************************
    // showBusy
    //*****************************************************************
    protected void showBusy(boolean busy) {
        boolean enable = !busy;
        mSection1List.setEnabled(enable);
        mSection2List.setEnabled(enable);
        if (busy) {
            mApp.mInfoManager.showProgress(mThisActivity);
        } else {
            mApp.mInfoManager.hide();
        }
    }

    //*****************************************************************
    // sendRequest
    //*****************************************************************
    protected void sendRequest() {
        // The phase is set before connecting because the connect message reads mPhase to decide
        // which frames to queue.
        showBusy(true);
        mPhase = PHASE_WRITE;
        sendCommand();
    }

    //*****************************************************************
    // sendCommand
    //*****************************************************************
    private void sendCommand() {
        // The handler is reassigned on every send so BLE events reach this activity, then connect
        // starts the sequence that ends in the connect message handled above.
        mRequests.clear();
        mApp.getBleManager().setHandler(mBleHandler);
        mApp.getBleManager().connect(mApp.getOrgProduct());                        // connexion a l'appareil
    }

    //**********************************************************************
    // enableView
    //**********************************************************************
    @Override
    public void enableView(View v, boolean enable) {
        // Enabling here applies only setEnabled to the view.
        v.setEnabled(enable);
    }

    //*****************************************************************
    // Section1Adapter
    //*****************************************************************
    protected class Section1Adapter extends ArrayAdapter<String> {

        protected Context mContext;
        protected Product mProduct;

        /**
         * The adapter is created with no item list; getCount and getView supply all rows directly
         * from the product.
         */
        protected Section1Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;
            mProduct = product;
        }


        @Override
        public int getCount() {
            // Twelve rows, one per month; DateFormatSymbols.getMonths() gives the default locale's
            // month names at indices 0 to 11, matching mMonthWB positions.
            return 12;
        }

        class Holder {
            TextView tvTitle;
            TextView tvInfo;
            SeekBar seekBar;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View mRow = convertView;
            // Titles, values and listeners are set only when a row is inflated; the holder is
            // stored as the row's tag.
            if (mRow == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                Holder holder = new Holder();
                mRow = inflater.inflate(R.layout.seekbar_listitem, parent, false);
                holder.tvTitle = (TextView) mRow.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) mRow.findViewById(R.id.infoTextView);
                holder.seekBar = (SeekBar) mRow.findViewById(R.id.seekBar);

                holder.tvTitle.setText(new DateFormatSymbols().getMonths()[position]);
                holder.tvInfo.setText(String.format("%d %%", mProduct.mID.mMonthWB[position]));
                // The seek bar works in steps of 10 percent: a stored 45 shows as "45 %" with
                // progress 4 (integer division), and releasing at progress 7 stores 70.
                holder.seekBar.setProgress(mProduct.mID.mMonthWB[position] / 10);
                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // The label is found through the seek bar's parent row and updates on
                        // every move, while the copy changes only when the touch ends, so
                        // updateSendButton runs once per drag.
                        TextView tv = (TextView) ((View) seekBar.getParent()).findViewById(R.id.infoTextView);
                        tv.setText(String.format("%d %%", progress * 10));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mProduct.mID.mMonthWB[position] = seekBar.getProgress() * 10;
                        updateSendButton();
                    }
                });
                mRow.setTag(holder);

            } else {
                Holder holder = (Holder) mRow.getTag();
            }

            return mRow;
        }

    }

    //*****************************************************************
    // Section2Adapter
    //*****************************************************************
    protected class Section2Adapter extends ArrayAdapter<int[]> {

        protected Context mContext;
        protected Product mProduct;
        protected int mLayoutResourceId;

        protected Section2Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;
            mLayoutResourceId = layoutResourceId;
            mProduct = product;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public int getCount() {
            // A single row showing the tempo master valve value; it is rebound on every getView
            // call, so notifyDataSetChanged from the picker displays the new value.
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mRow = convertView;
            Holder holder;
            if (mRow == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                mRow = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) mRow.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) mRow.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) mRow.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) mRow.findViewById(R.id.infoTextView);
                holder.ivAlert.setVisibility(View.GONE);
                mRow.setTag(holder);
            } else {
                holder = (Holder) mRow.getTag();
            }

            holder.ivProduct.setImageResource(R.drawable.clock);
            // mutate() gives this drawable its own state, so the green filter does not alter other
            // users of the clock drawable.
            holder.ivProduct.getDrawable().mutate();
            holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
            holder.tvTitle.setText("Tempo Master Valve");
            holder.tvInfo.setText(String.format("%d", mProduct.mID.mTempoMasterValve));
            return mRow;
        }
    }

    //*****************************************************************
    // Section4Adapter
    //*****************************************************************
    protected class Section4Adapter extends ArrayAdapter<String> {

        protected Context mContext;
        protected Product mProduct;


        protected Section4Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;
            mProduct = product;
        }

        class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public int getCount() {
            // A single row for the day-off date; the title is set once at inflation, while the
            // value is rebound on each call so notifyDataSetChanged shows dialog edits.
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mRow = convertView;
            Holder holder;
            if (mRow == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                mRow = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.tvTitle = (TextView) mRow.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) mRow.findViewById(R.id.infoTextView);
                mRow.findViewById(R.id.productImageView).setVisibility(View.GONE);
                mRow.findViewById(R.id.alertImageView).setVisibility(View.GONE);
                holder.tvTitle.setText("Calendar Day Off");
                mRow.setTag(holder);
            } else {
                holder = (Holder) mRow.getTag();
            }

            // Masking with 0xff makes a stored -1 compare as 0xff, so the day-off counts as unused
            // when either byte is -1; setting both to -1 with the neutral button gives NOT USED.
            if ((mProduct.mID.mCalendarDayOffDay&0xff) == 0xff || (mProduct.mID.mCalendarDayOffMonth&0xff) == 0xff) {
                holder.tvInfo.setText("NOT USED");
            } else {
                // The stored month is 1-based: month 3 selects getMonths()[2], the third month
                // name, and the day prints as stored.
                holder.tvInfo.setText(String.format("%d %s", mProduct.mID.mCalendarDayOffDay, new DateFormatSymbols().getMonths()[mProduct.mID.mCalendarDayOffMonth - 1]));
            }
            return mRow;
        }
    }


    //*****************************************************************
    // Section3Adapter
    //*****************************************************************
    protected class Section3Adapter extends ArrayAdapter<String> {

        protected Context mContext;
        protected Product mProduct;


        protected Section3Adapter(Context context, int layoutResourceId, Product product) {
            super(context, layoutResourceId);
            mContext = context;
            mProduct = product;
        }

        @Override
        public int getCount() {
            // The row count comes from the product's output count, and each row indexes mStations
            // by position, so the station array must hold at least that many entries.
            return mProduct.mMD.getNbOut();
        }

        class Holder {
            TextView tvTitle;
            CheckBox cbMasterValve;
            CheckBox cbSensor;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View mRow = convertView;
            if (mRow == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                Holder holder = new Holder();
                mRow = inflater.inflate(R.layout.checkbox_listitem, parent, false);
                holder.tvTitle = (TextView) mRow.findViewById(R.id.titleTextView);
                holder.cbMasterValve = (CheckBox) mRow.findViewById(R.id.checkboxMasterValve);
                holder.cbSensor = (CheckBox) mRow.findViewById(R.id.checkboxSensor);
                String name = mProduct.mID.mStations[position].getName();
                if (name == null || name.length() == 0) {
                    // An empty or null name falls back to the station string plus position + 1, so
                    // row 0 reads as that string followed by 1.
                    name = mContext.getString(R.string.station) + " " + Integer.toString(position + 1);
                }
                holder.tvTitle.setText(name);
                holder.cbMasterValve.setChecked(mProduct.mID.mStations[position].getUseMasterValve());
                holder.cbSensor.setChecked(mProduct.mID.mStations[position].getUseSensor());
                // Listeners are attached after setChecked, so setting the initial states does not
                // write back into the copy; later toggles write straight into the copy's station
                // and recheck the send button.
                holder.cbMasterValve.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mProduct.mID.mStations[position].setUseMasterValve(isChecked);
                        updateSendButton();
                    }
                });
                holder.cbSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mProduct.mID.mStations[position].setUseSensor(isChecked);
                        updateSendButton();
                    }
                });
                mRow.setTag(holder);
            } else {
                Holder holder = (Holder) mRow.getTag();
            }

            return mRow;
        }
    }

}
