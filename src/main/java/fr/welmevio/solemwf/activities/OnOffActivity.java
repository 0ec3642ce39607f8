/*
 * Lets the user switch a product between on, a permanent off, or an off period of 1 to 15 days.
 * The choice is held in mOffStateNew and compared with the product's stored state. setOnOff loads
 * that stored state into the radio group and picker, and updateSendButton shows the send button
 * only when the choice differs from it. onClickTransmit shows progress and hands off to
 * manualOnRequest or manualOffRequest. Both are empty here; the Bluetooth, HTTP and TCP subclasses
 * override them and refresh the screen from the device's answer.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

public class OnOffActivity extends WFBLActivity
{
	private TextView mEnteteTextView;

	private RadioGroup mOnOffRadioGroup;
	private RadioButton mOnRadioButton;
    private RadioButton mOffRadioButton;
	private FloatingActionButton mSendButton;
	String[] mOffDays;
	int[] mOffDaysValues;
	/**
	 * Pending state: 0 means on, 255 means permanent off, and 1 to 15 is a number of days off.
	 */
	int mOffStateNew;

	private CustomNumberPicker mPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.onoff_ng_activity);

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

        String title= getString(R.string.on)+ " / " + getString(R.string.off);
		mEnteteTextView.setText(title);



        mApp = (App) getApplication();
		initRunnableStatusDetect();

		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		if (mApp.getOrgProduct().isBluetoothAndNextGen())
		{

		}

		mOnOffRadioGroup = (RadioGroup) findViewById(R.id.onOffRadioGroup);
		mOnRadioButton = (RadioButton) findViewById(R.id.onRadioButton);
		mOffRadioButton = (RadioButton) findViewById(R.id.offRadioButton);
        mOnRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Choosing On sets the pending state to 0, which always hides the send button.
                // When the product is online the request is transmitted at once instead.
                mOffStateNew = 0;
                mPicker.setVisibility(View.INVISIBLE);
                updateSendButton();
                if(mApp.getOrgProduct().mCD.isOnline()){
                    onClickTransmit(null);
                }
            }
        });
        mOffRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Coming from On, the choice defaults to permanent off. A day count picked earlier
                // is kept.
                if (mOffStateNew  == 0) {
                    mOffStateNew = 255;
                }
				// 255 (permanent off) is shown at picker position 0
				if (mOffStateNew != 255)
				{
				mPicker.setValue(mOffStateNew);
				} else {
					mPicker.setValue(0);
				}

				mPicker.setVisibility(View.VISIBLE);
                updateSendButton();
            }
        });

        mPicker = (CustomNumberPicker) findViewById(R.id.offDaysPicker);
        populateOffDays();
        // populateOffDays must run first, because both the maximum and the displayed labels come
        // from mOffDays. That gives positions 0 to 15.
        mPicker.setMaxValue(mOffDays.length-1);
        mPicker.setMinValue(0);
        mPicker.setLongClickable(false);
        mPicker.setClickable(false);
        mPicker.setDisplayedValues(mOffDays);
        mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Picker scrolling goes through handleListClick, which maps the position to a
                // state.
                handleListClick(newVal);
            }
        });

		// Both the picker and the radio group must already be looked up here, because setOnOff
		// touches both.
		setOnOff();
		updateSendButton();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(mApp.pushHasBeenReceived == true)
			checkModuleUpdateReceived();
	}

	protected void setOnOff()
	{
		int checkedId;
		// A stored state of 0 means on. Any other value is off, and 255 is shown at picker
		// position 0.
		if (mApp.getOrgProduct().mISD.getOffState() == 0)
		{
			checkedId = R.id.onRadioButton;
			mPicker.setVisibility(View.INVISIBLE);
		}
		else
		{
			checkedId = R.id.offRadioButton;
			mPicker.setVisibility(View.VISIBLE);
			mOffStateNew = mApp.getOrgProduct().mISD.getOffState();
			if (mOffStateNew != 255)
			{
			mPicker.setValue(mOffStateNew);
			} else {
				mPicker.setValue(0);
			}
		}
		mOnOffRadioGroup.check(checkedId);
	}

	
	
	private void handleListClick(int position)
	{
        // This matches mOffDaysValues: position 0 gives 255, and position 3 gives 3 days.
        if(position == 0) {
            mOffStateNew = 255;
        } else {
            mOffStateNew = position;
        }
		if (mOffStateNew != 255)
		{
		mPicker.setValue(mOffStateNew);
		} else {
			mPicker.setValue(0);
		}

		updateSendButton();
	}
	
	

	private void populateOffDays()
	{
		// The arrays have 16 entries. Index 0 is permanent off, index 1 uses the singular day
		// string, and indexes 2 to 15 use the plural.
		mOffDays = new String[16];
		mOffDaysValues = new int[16];

        mOffDays[0] = getString(R.string.off)+ " " +getString(R.string.permanent) ;
        mOffDaysValues[0] = 255;
        mOffDays[1] = getString(R.string.off)+ " " +String.format("1 %s", getString(R.string.jour));
        mOffDaysValues[1] = 1;
        for (int i = 2; i <= 15; i++)
        {
        	mOffDays[i] = getString(R.string.off)+ " " +String.format("%d %s", i, getString(R.string.jours));
            mOffDaysValues[i] = i;
        }
	
	}

	protected void updateSendButton()
	{
		int psel = mOnOffRadioGroup.getCheckedRadioButtonId();
		// A value of -1 means no radio button is checked. For example, with a stored state of 3,
		// picking 3 hides the button and picking 5 shows it. The On choice (0) fails the > 0 test.
		if (psel >= 0 && (mOffStateNew != mApp.getOrgProduct().mISD.getOffState()) && (mOffStateNew > 0))
			mSendButton.setVisibility(View.VISIBLE);
		else
			mSendButton.setVisibility(View.INVISIBLE);

		if (mSendButton.getVisibility()  == View.VISIBLE)
		{
			// The button stays visible but is disabled while the product is offline.
			if(mApp.getOrgProduct().mCD.isOnline())
				enableView(mSendButton, true);
			else
				enableView(mSendButton, false);
		}
	}

	@Override
	public void onClickTransmit(View v)
	{
		mApp.mInfoManager.showProgress(this);
		// The subclasses' handlers hide the progress and call updateSendButton, which re-enables
		// the button once an answer or error arrives.
		enableView(mSendButton, false);
		if (mOnOffRadioGroup.getCheckedRadioButtonId() == R.id.onRadioButton)
		{
			 manualOnRequest();
		} else {
			 manualOffRequest(mOffStateNew);
		}
	}



	@Override
	public void enableView(View v, boolean enable)
	{
		v.setEnabled(enable);
	}

	/**
	 * The subclasses override this to build and send the transport-specific on command.
	 */
	protected void manualOnRequest()
	{
	}


	protected void manualOffRequest(int offState)
	{
	}

}
