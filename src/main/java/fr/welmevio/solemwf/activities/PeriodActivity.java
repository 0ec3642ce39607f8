/*
 * Lets the user choose a repeating period length and a start day within that period, then hands
 * both back to the calling activity. The starting values arrive as intent extras and are loaded
 * into two number pickers. The period picker's index is always the day count minus one. Both
 * values are read back and returned when the user leaves through back navigation, which is also
 * where the toolbar's up button leads. When updateUI runs with a program index whose program has
 * cycle 4, the pickers are reloaded from that program in mApp.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PeriodActivity extends WFBLActivity
{
	private CustomNumberPicker periodLengthPicker;
	private CustomNumberPicker startDayPicker;
	private TextView mEnteteTextView;
	private String 	mDates[];
	private int 	mPeriodLength;
	private int 	mPeriodNew;
	private int 	mSynchroDay;
	private int 	mSynchroNew;
	private int programIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.period_activity);

		// contextual widgets
		Toolbar mToolbar = findViewById(R.id.toolbar);
		initRunnableStatusDetect();

		//Apply the toolbar
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.Periode);

		Bundle extras = getIntent().getExtras();
		mPeriodLength = extras.getInt("fr.welmevio.solemwf.periode");
		mSynchroDay = extras.getInt("fr.welmevio.solemwf.synchro");
		programIndex = extras.getInt("fr.welmevio.solemwf.programIndex", -1);
		// A stored period of zero counts as unset and defaults to a two-day period starting on day
		// 0. Any other value is kept with its passed start day.
		if (mPeriodLength == 0)
		{
			mPeriodNew = 2;
			mSynchroNew = 0;
		}
		else
		{
			mPeriodNew = mPeriodLength;
			mSynchroNew = mSynchroDay;
		}

		periodLengthPicker = (CustomNumberPicker)findViewById(R.id.periodLengthPicker);
		startDayPicker = (CustomNumberPicker)findViewById(R.id.startDayPicker);

		periodLengthPicker.setMaxValue(30);
		periodLengthPicker.setMinValue(0);
		periodLengthPicker.setLongClickable(false);
		periodLengthPicker.setClickable(false);

		String[] values = new String[31];

		// Index i labels a period of i+1 days, and index 0 has its own string, so index 6 shows
		// the plural form for 7.
		for(int i=0; i < values.length; i++)
		{
			if (i == 0)
				values[i] = getString(R.string.touslesjours);
			else
				values[i] = getResources().getQuantityString(R.plurals.touslesNjours, i+1, i+1);
		}
		periodLengthPicker.setDisplayedValues(values);

		startDayPicker.setMaxValue(30);
		startDayPicker.setMinValue(0);
		startDayPicker.setLongClickable(false);
		startDayPicker.setClickable(false);
		// This must run before setDisplayedValues so mDates already holds 31 labels matching the
		// 0..30 range.
		spawnDates();
		startDayPicker.setDisplayedValues(mDates);

		NumberPicker.OnValueChangeListener periodLengthListener = new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				startDayPicker.setDisplayedValues(null);
				// Start days run from 0 to newVal, so picking index 4 (a 5-day period) allows
				// today through four days ahead.
				startDayPicker.setMaxValue(newVal);
				periodLengthPicker.setWrapSelectorWheel(false);
				startDayPicker.setWrapSelectorWheel(false);
				startDayPicker.setDisplayedValues(mDates);
			}
		};

		periodLengthPicker.setOnValueChangedListener(periodLengthListener);

		periodLengthPicker.setWrapSelectorWheel(false);
		startDayPicker.setWrapSelectorWheel(false);

		periodLengthPicker.setValue(mPeriodNew-1);
		// The value is set while the maximum is still 30. Narrowing the maximum afterwards lets
		// NumberPicker clamp a start day that exceeds the period.
		startDayPicker.setValue(mSynchroNew);
		startDayPicker.setMaxValue(mPeriodNew - 1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mApp.pushHasBeenReceived)
		{
			checkModuleUpdateReceived();
		}
	}

	@Override
	public void onBackPressed()
	{
		Intent returnIntent = new Intent();
		// Converts the picker index back to a day count. RESULT_OK is set on every back exit,
		// including the toolbar's up button.
		mPeriodNew = periodLengthPicker.getValue() + 1;
		mSynchroNew = startDayPicker.getValue();
		returnIntent.putExtra("fr.welmevio.solemwf.periode", mPeriodNew);
		returnIntent.putExtra("fr.welmevio.solemwf.synchro", mSynchroNew);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	private void spawnDates()
	{
		Locale current = getResources().getConfiguration().locale;
		Calendar cal = Calendar.getInstance();
		// Label i is the long-format date i days from now in the current locale, so start day 0
		// shows today's date.
		mDates = new String[31];
		for (int i=0;i<31;i++)
		{
			Date d = cal.getTime();
			mDates[i] = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, current).format(d);
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	@Override
	protected void updateUI()
	{
		super.updateUI();
		// -1 is the default when no program index extra was passed, so there is no program to
		// read.
		if (programIndex != -1)
		{
			// Only programs whose cycle equals 4 refresh the pickers, using the same zero-default
			// rule as onCreate.
			if (mApp.getCpyProduct().mID.mPrograms[programIndex].getCycle() == 4)
			{
				mPeriodLength = mApp.getCpyProduct().mID.mPrograms[programIndex].getPeriodLength();
				mSynchroDay = mApp.getCpyProduct().mID.mPrograms[programIndex].getSynchroDay();
				if (mPeriodLength == 0)
				{
					mPeriodNew = 2;
					mSynchroNew = 0;
				}
				else
				{
					mPeriodNew = mPeriodLength;
					mSynchroNew = mSynchroDay;
				}
				periodLengthPicker.setValue(mPeriodNew-1);
				startDayPicker.setValue(mSynchroNew);
				startDayPicker.setMaxValue(mPeriodNew - 1);
			}
		}
	}
}
