/*
 * Shows the irrigation programs of the application's product copy and lets the user select, add,
 * rename, delete and edit them. A radio group lists the program names, which updateProgramNames
 * rebuilds from the product's program array. mPgmSelection and mPgmCurrent track the chosen
 * program and are shared by every handler. Two list sections with fixed rows open the cycle
 * picker, the water budget dialog, and the start-time and station-duration screens. Cycle choices
 * that need more detail go through WeekActivity or PeriodActivity and are stored only when those
 * return RESULT_OK; most changes end in showValues, which refreshes visibility, rows and names in
 * one pass.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.CycleAdapter;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.IrrigationProgram;

import java.util.ArrayList;

/**
 * Relies on WFBLActivity for mApp, mThisActivity, the name input filter and its length field, and
 * the refresh that ends in updateUI.
 */
public class ProgramActivity extends WFBLActivity {
	
	/**
	 * Set to this activity so anonymous listeners can build intents and dialogs from it.
	 */
	private Context mContext;
	private MenuItem mAddButton;
	private TextView mEnteteTextView;
	private ScrollView mProgramView;
	private NonScrollableListView mSection1List;
	private NonScrollableListView mSection2List;
	private TextView mDeleteTextView;
	private HorizontalScrollView horizontalScrollView;
	private RadioGroup mRadioGroup;
	
	/**
	 * Index of the selected program in the product's program array, or -1 when none is selected
	 * and the program view is hidden.
	 */
	private int mPgmSelection;
	private ArrayList<String> mProgramNames;
	private Section1Adapter mSection1Adapter;
	private Section2Adapter mSection2Adapter;
	/**
	 * Program read and edited by the sections and dialogs. It points at program 0 while nothing is
	 * selected, so the adapters still have a program to read.
	 */
	private IrrigationProgram mPgmCurrent;
	private ArrayList<String> mCycleTitles;
	/**
	 * Localized cycle titles in dialog order; the dialog position picked is used directly as the
	 * cycle number.
	 */
	private ArrayList<String> mCycleArrayList;
	private CycleAdapter mCycleAdapter;
	/**
	 * Cycle position picked in the cycle dialog. For the week and period cycles it is applied only
	 * in onActivityResult, after the child screen confirms.
	 */
	private int mProposedCycle;
	/**
	 * Lets only the first onResume select program 0 automatically, so a later deselection by the
	 * user is kept.
	 */
	private boolean fromCreation = true;
	
	/**
	 * Set by updateProgramNames and read by onCreateOptionsMenu when the menu is rebuilt.
	 */
	private boolean isAddButtonVisible = false;
	
	// Request codes for the child activities
	static final int CYCLE_ACTIVITY = 1;
	static final int WEEK_ACTIVITY = 2;
	static final int PERIOD_ACTIVITY = 3;
	static final int TIME_ACTIVITY = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_activity);
		mContext = this;
		
		mProgramView = (ScrollView) findViewById(R.id.programView);
		
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The toolbar up arrow behaves like the back button.
				onBackPressed();
			}
		});
		
		mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.programmes);
		
		initRunnableStatusDetect();
		
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		mRadioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		mDeleteTextView = (TextView)findViewById(R.id.deleteTextView);
		
		// The rename control is shown only for Bluetooth next-generation products.
		if (mApp.getCpyProduct().isBluetoothAndNextGen()) {
			findViewById(R.id.renameTextView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.renameTextView).setVisibility(View.GONE);
		}
		
		// Starts with no selection but points mPgmCurrent at program 0 so the adapters can be
		// built; the first onResume then selects program 0.
		mPgmSelection = -1;
		mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[0];
		
		//cycle list and adapter init
		//
		mCycleArrayList = new ArrayList<String>();
		// Cycle titles are string resource names; each is resolved to its localized text for the
		// dropdown.
		mCycleTitles = mPgmCurrent.getCycleTitles();
		for (int c = 0; c < mCycleTitles.size(); c++)
		{
			String name = getStringResourceByName(mCycleTitles.get(c));
			mCycleArrayList.add(name) ;
		}
		mCycleAdapter = new CycleAdapter(this, R.layout.solemwf_dropdown_item, mCycleArrayList);
		
		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		// Both adapters get a null item list and supply their own row count, so each row is built
		// from its position, not from list data.
		mSection1Adapter = new Section1Adapter(this,R.layout.custom_listitem,mPgmCurrent,null);
		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 opens the cycle picker and row 1 the water budget dialog.
                switch (position)
                {
                    case 0:
            			onClickCycle(null);
                        break;
                        
                    case 1:
                    	showWBDialog();
                        break;
                        
                    default:
                        break;
                }
			}
		});
		
		mSection2List = (NonScrollableListView) findViewById(R.id.section2);
		mSection2Adapter = new Section2Adapter(this,R.layout.custom_listitem,mPgmCurrent,null);
		mSection2List.setAdapter(mSection2Adapter);
		mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both child screens receive the selected program index under IndiceProg. Row 1
                // exists only for programmation type 1; see Section2Adapter.getCount.
                switch (position)
                {
                    case 0:
                    	{
	        				Intent nextIntent = new Intent(mContext, ProgramStartTimesActivity.class);
		                    nextIntent.putExtra("IndiceProg", mPgmSelection);
		                    startActivity(nextIntent);
		                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    	}
                        break;
                        
                    case 1:
                    	{
	        				Intent nextIntent = new Intent(mContext, ProgramDureesStationActivity.class);
		                    nextIntent.putExtra("IndiceProg", mPgmSelection);
		                    startActivity(nextIntent);
		                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    	}
                        break;
                        
                    default:
                        break;
                }
			}
		});	
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add, menu);
		mAddButton = menu.findItem(R.id.add);
		
		// mutate gives this icon its own drawable state, so the tint does not spread to other
		// users of the same resource.
		Drawable d = mAddButton.getIcon();
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);
		
        // The flag comes from updateProgramNames, which calls invalidateOptionsMenu so that this
        // method runs again.
        if (isAddButtonVisible) {
			mAddButton.setVisible(true);
		} else {
			mAddButton.setVisible(false);
		}
        
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRlt;
		switch (item.getItemId())
		{
			case R.id.add:
				onClickAdd(null);
				bRlt = true;
				break;
				
			default:
				bRlt = super.onOptionsItemSelected(item);
				break;
		}
		return bRlt;
	}
	
	/**
	 * Two fixed rows for the selected program: row 0 shows its cycle name and row 1 its water
	 * budget as a percentage.
	 */
	private class Section1Adapter extends ArrayAdapter<String> {
	
	    	class Holder
	    	{
	    		TextView tvTitle;
	    		TextView tvInfo;
	    		ImageView ivProduct;
	    		ImageView ivAlert;
	    	};
	    	
	    	private Context mContext;
	    	private IrrigationProgram mProgram;
	    	
	        private Section1Adapter(Context context, int layoutResourceId ,IrrigationProgram pgmCurrent, ArrayList<String> objects) {
	            super(context, layoutResourceId, objects);
	            mContext = context;
	            mProgram = pgmCurrent;
	        }

	        /**
	         * Called by showValues before notifyDataSetChanged, so the rows read the newly
	         * selected program.
	         */
	        public void setProgramCurrent(IrrigationProgram program) {
	        	mProgram = program;
	        }
	        
	        @Override
	        public int getCount() {
	            return 2;
	        }
	 
	        @Override
	    	public View getView(int position, View convertView, ViewGroup parent)
	    	{
	    		View row = convertView;
	            // A new row gets its icon, tint and title once; a recycled row only has its info
	            // text refreshed from mProgram.
	            if (row == null) {
	                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
	                Holder holder = new Holder();
	                
	                row = inflater.inflate(R.layout.custom_listitem, parent, false);
	                
	                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
	                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
	                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
	                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
	                
	                holder.ivAlert.setVisibility(View.GONE);
	                
	                switch (position)
	                {
	                	case 0:
	                		{
		                		holder.ivProduct.setImageResource(R.drawable.calendar);
		                		// Mutating before tinting keeps the green filter on this row's
		                		// drawable only.
		                		holder.ivProduct.getDrawable().mutate();
		                		holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
		                		holder.tvTitle.setText(R.string.calendar);
		                		holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));
		                	}
	                		break;
	                		
	                	case 1:
	                		{
		                		holder.ivProduct.setImageResource(R.drawable.drop);
		                		holder.ivProduct.getDrawable().mutate();
		                		holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
		                		holder.tvTitle.setText(R.string.Waterbudget);
		                		// %% prints a literal percent sign, so a budget of 80 shows as "80
		                		// %".
		                		holder.tvInfo.setText(String.format("%d %%", mProgram.getWaterBudget()));
		                	}
	                		break;
	                		
	                	default:
	                		break;
	                }
	            	
	                row.setTag(holder);
	            }
	            else 
	            {
	                Holder holder = (Holder) row.getTag();
	                switch (position)
	                {
	                	case 0:
	                		holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));
	                		break;
	                		
	                	case 1:
	                		holder.tvInfo.setText(String.format("%d %%", mProgram.getWaterBudget()));
	                		break;
	                }
	            }
	            return row;
	    	}
	        
	    	/**
	    	 * Finds a string resource id by name through getIdentifier and returns its text,
	    	 * because the program stores its cycle name as a resource name.
	    	 */
	    	private String getStringResourceByName(String theName) {
	    	    int resId = mContext.getResources().getIdentifier(theName, "string", mContext.getPackageName());
	    	    return mContext.getString(resId);
	    	}	
	}
	
	/**
	 * Rows that open child screens. They show no info text, so the info view is hidden both when a
	 * row is inflated and when it is reused.
	 */
	private class Section2Adapter extends ArrayAdapter<String> {
	
    	class Holder
    	{
    		TextView tvTitle;
    		TextView tvInfo;
    		ImageView ivProduct;
    		ImageView ivAlert;
    	};
    	
    	private Context mContext;
    	
        private Section2Adapter(Context context, int layoutResourceId ,IrrigationProgram pgmCurrent, ArrayList<String> objects) {
            super(context, layoutResourceId, objects);
            mContext = context;
        }
 
        @Override
        public int getCount() {
            // Station durations (row 1) are listed only when the product's programmation type is
            // 1; otherwise only start times appear.
            return (mApp.getCpyProduct().mID.mProgrammationType == 1 ? 2 : 1);   
        }
 
        @Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                Holder holder = new Holder();
                
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
                
                holder.ivAlert.setVisibility(View.GONE);
                
                switch (position)
                {
                	case 0:
                		{
	                		holder.ivProduct.setImageResource(R.drawable.play);
	                		holder.ivProduct.getDrawable().mutate();
	                		holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
	                		holder.tvTitle.setText(R.string.startTimes);
	                		holder.tvInfo.setVisibility(View.GONE);
	                	}
                		break;
                		
                	case 1:
                		{
	                		holder.ivProduct.setImageResource(R.drawable.clock);
	                		holder.ivProduct.getDrawable().mutate();
	                		holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
	                		holder.tvTitle.setText(R.string.stationsDuration);
	                		holder.tvInfo.setVisibility(View.GONE);
	                	}
                		break;
                	
                	default:
                		break;
                }
            	
                row.setTag(holder);
            }
            else 
            {
                Holder holder = (Holder) row.getTag();
                switch (position)
                {
                	case 0:
                		holder.tvInfo.setVisibility(View.GONE);
                		break;
                		
                	case 1:
                		holder.tvInfo.setVisibility(View.GONE);
                		break;
                		
                	default:
                		break;
                }
            }
            return row;
    	}
    }

	/**
	 * Edits the water budget in steps of ten, using a number picker whose index is the budget
	 * divided by ten.
	 */
	private void showWBDialog() {
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.waterbudget_dialog, null);
		
		final CustomNumberPicker wbPicker = (CustomNumberPicker)view.findViewById(R.id.wbPicker);
		// The range 0 to 20 selects the labels "0" through "200" from the array below.
		wbPicker.setMaxValue(20);
		wbPicker.setMinValue(0);
		wbPicker.setLongClickable(false);
		wbPicker.setClickable(false);
		String[] values = { "0",  "10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120", "130", "140", "150", "160", "170", "180", "190", "200", "210", "220", "230", "240", "250", "260", "270", "280", "290", "300"};
		wbPicker.setDisplayedValues(values);
		// Integer division rounds down, so a stored 75 opens on index 7, shown as 70.
		wbPicker.setValue(mPgmCurrent.getWaterBudget() / 10);
		
		builder.setTitle(R.string.Waterbudget);
		builder.setView(view);
		builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The index times ten is stored (index 12 saves 120), then section 1 is refreshed
				// to show it.
				mPgmCurrent.setWaterBudget(wbPicker.getValue() * 10);
				mSection1Adapter.notifyDataSetChanged();
			}
		});
		final AlertDialog dlg = builder.show();
		
		// Dialog buttons exist only after show(), so they are recolored afterwards.
		Button nbutton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
	}
	
	/**
	 * Rebuilds the name list from the product's program array, shows one radio button per name,
	 * checks the selected one and updates the add item.
	 */
	private void updateProgramNames()
	{
		String name;
		mProgramNames = new ArrayList<String>();
		int i, tag;

		for (i = 0; i < mApp.getCpyProduct().mID.mPrograms.length; i++)
		{
			name = mApp.getCpyProduct().mID.mPrograms[i].getName();
			// The first three programs are always listed. An empty name becomes the programme
			// string plus a letter, where 65 + i gives A, B or C, and is written back to the
			// program. From index 3 on, the first unnamed program ends the list, so the count
			// covers the programs before that gap.
			if (name == null || name.equals(""))
			{
				if (i < 3)
				{
					name = String.format("%s %s", ApplicationStringSingleton.getStringResourceByName("programme"), (char)(65 + i));
			    	mApp.getCpyProduct().mID.mPrograms[i].setName(name);
					mProgramNames.add(name);
				}
				else
				{
					break;
				}
			}
			else
			{
				mProgramNames.add(name);
			}
		}
		
		RadioButton checkedButton = null;
		
		// Clearing first leaves no stale check when the selection is -1 or has moved.
		mRadioGroup.clearCheck();
		
		for (i = 0; i < mRadioGroup.getChildCount(); i++)
		{
			// Each radio button's tag holds its program index as text; a button whose index is not
			// below the name count is hidden.
			tag = Integer.parseInt(mRadioGroup.getChildAt(i).getTag().toString());
			if (tag < mProgramNames.size())
			{
				mRadioGroup.getChildAt(i).setVisibility(View.VISIBLE);
				((RadioButton)mRadioGroup.getChildAt(i)).setText(mProgramNames.get(i));
				if (mPgmSelection == tag)
				{
					checkedButton = (RadioButton)mRadioGroup.getChildAt(i);
					((RadioButton)mRadioGroup.getChildAt(i)).setChecked(true);
				}
			}
			else
			{
				mRadioGroup.getChildAt(i).setVisibility(View.GONE);
			}
			
		}
		
		// Adding is offered only for programmation type 1 and is hidden once the list holds
		// exactly 12 names.
		if (mApp.getCpyProduct().mID.mProgrammationType == 1) {
			if (mProgramNames.size() == 12) // MAX program number
				isAddButtonVisible = false;
			else
				isAddButtonVisible = true;
		}
		else
			isAddButtonVisible = false;
		
		// Rebuilds the menu so onCreateOptionsMenu applies the new flag.
		invalidateOptionsMenu();
		
		// Scrolls the horizontal strip so that the checked button is in view.
		if (checkedButton != null)
			horizontalScrollView.requestChildFocus(checkedButton, checkedButton);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// On the first resume nothing is selected yet, so program 0 becomes the selection. On
		// later resumes a user's deselection stays at -1 and mPgmCurrent falls back to program 0;
		// otherwise the selected program is re-read from the product array.
		if (mPgmSelection == -1)
		{
			if (fromCreation) 
			{
				mPgmSelection = 0;
				fromCreation = false;
			}
			mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[0];
		}
		else
		{
			mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[mPgmSelection];
		}
		
		showValues();
				
		if(mApp.pushHasBeenReceived) 
			checkModuleUpdateReceived();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRlt;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back Physical and UI buttons
			onClickDone(null);
			// Returning true marks the back key as handled, so the default handling does not also
			// run.
			bRlt = true;
		}
		else
		{
			bRlt = super.onKeyDown(keyCode, event);
		}
		return bRlt;
	}

	public void onClickDone(View v)
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles a program radio button whose tag is the program index. Tapping the selected program
	 * again sets -1 and hides the program view; any other tap selects that program.
	 */
	public void onClickPgm(View v)
	{
		int position = Integer.parseInt(v.getTag().toString());
		if (mPgmSelection == position)
		{
			mPgmSelection = -1;
		}
		else
		{
			mPgmSelection = position;
			mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[mPgmSelection];
		}
		showValues();
	}
	
	/**
	 * Opens a dialog that names a new program; does nothing once 12 names exist.
	 */
	public void onClickAdd(View v)
	{
		if (mProgramNames.size() < 12)
		{
			String name = "";
			
			LayoutInflater factory = getLayoutInflater();
			final View dialogView = factory.inflate(R.layout.simple_edittext_layout, null);
			
			final EditText nomEditText = (EditText)dialogView.findViewById(R.id.editText);
			nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			nomEditText.setFocusable(true);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.addAProgramTitle);
			alert.setMessage(R.string.addAProgramText);
			
			nomEditText.setText(name);
			nomEditText.setSelection(nomEditText.length());
			
			alert.setView(dialogView);
			
			mMaxLenghtInputFilter = 31;
			nomEditText.setFilters(new InputFilter[]{mNameInputFilter});
			
			alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				}
			});
	
			alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = nomEditText.getText().toString();
					// The new program takes the next slot after the listed ones. With 4 names the
					// index becomes 4 and mPrograms[4] gets the name, so the rebuild in showValues
					// lists it.
					mProgramNames.add(value);
					mPgmSelection = mProgramNames.size() - 1;
					mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[mPgmSelection];
					mPgmCurrent.setName(value);
					showValues();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				}
			});

			final AlertDialog dlg = alert.show();
			// OK starts disabled, and the watcher enables it only while the field is not empty, so
			// an empty name cannot be saved.
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			nomEditText.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
					String nom = nomEditText.getText().toString();
					if (nom.length() == 0) {
						okButton.setEnabled(false);
					}
					else {
						okButton.setEnabled(true);
					}
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}            
			}); 
			
			nomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				    if(hasFocus) {
				    	// Keeps the soft keyboard open while the field has focus.
				    	dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				    }
				}
			});
			
			Button nbutton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
			nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
			
			Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		}
	}
	
	/**
	 * Shows the cycle list with the current cycle marked. Positions 0 and 4 need details and open
	 * WeekActivity or PeriodActivity after a short delay; any other position is stored as the
	 * cycle at once.
	 */
	public void onClickCycle(View v)
	{
		mCycleAdapter.setCurrentCycle(mPgmCurrent.getCycle());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Cycle));
			
		builder.setAdapter(mCycleAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				// Remembered so the child screen can tell a new cycle from the current one, and so
				// onActivityResult can apply it.
				mProposedCycle = which;
				if (which == 0) 
				{
					delayedLaunchWeekActivity();				
				}
				else if (which == 4)
				{
					delayedLaunchPeriodActivity();
				}
				else
				{
					mPgmCurrent.setCycle(which);
				}
				
				showValues();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Same lookup as the adapter's: finds the string resource id for a name and returns its text.
	 */
	private String getStringResourceByName(String theName) {
	    int resId = getResources().getIdentifier(theName, "string", getPackageName());
	    return getString(resId); 
	}
	
	/**
	 * Shows the program sections only when a program is selected and offers delete only for
	 * programs from index 3 on. It then rebuilds the names and radio buttons.
	 */
	private void showValues()
	{
		if (mPgmSelection != -1)
		{
			mProgramView.setVisibility(View.VISIBLE);
			mSection1Adapter.setProgramCurrent(mPgmCurrent);
			mSection1Adapter.notifyDataSetChanged();
		}
		else
		{
			mProgramView.setVisibility(View.GONE);
		}
		
		// The first three programs cannot be deleted.
		if (mPgmSelection >= 3) 
		{
			mDeleteTextView.setEnabled(true);
			mDeleteTextView.setVisibility(View.VISIBLE);
		}
		else 
		{
			mDeleteTextView.setEnabled(false);
			// INVISIBLE rather than GONE keeps the delete control's space in the layout.
			mDeleteTextView.setVisibility(View.INVISIBLE);
		}
		
		updateProgramNames();
	}
	
	/**
	 * Posting the launch for 10 ms lets the dialog click handler finish, including showValues and
	 * dismiss, before the new screen starts.
	 */
	private void delayedLaunchWeekActivity() {
	    new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	launchWeekActivity();
	        }
	    }, 10);
	}	
	
	/**
	 * When switching to the week cycle from another cycle, the fixed value 127 is sent in place of
	 * the stored week days. The stored days are passed only when re-editing the same cycle.
	 */
	private void launchWeekActivity() {
		
		Intent weekIntent = new Intent(this, WeekActivity.class);
		
		if (mProposedCycle != mPgmCurrent.getCycle())
			weekIntent.putExtra("fr.welmevio.solemwf.jours", 127);
		else
			weekIntent.putExtra("fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays());
		
		weekIntent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);
		startActivityForResult(weekIntent, WEEK_ACTIVITY);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void delayedLaunchPeriodActivity() {
	    // Same 10 ms deferral as the week launch, for the period screen.
	    new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	launchPeriodActivity();
	        }
	    }, 10);
	}	
	
	/**
	 * Renames the selected program; does nothing while no program is selected.
	 */
	@Override
	public void onClickName(View v) 
	{
		if (mPgmSelection >= 0)
		{
			LayoutInflater factory = getLayoutInflater();
			final View dialogView = factory.inflate(R.layout.simple_edittext_layout, null);
			
			final EditText nomEditText = (EditText)dialogView.findViewById(R.id.editText);
			nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			nomEditText.setFocusable(true);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.ChangerNom);
			alert.setMessage(R.string.changerlenommessage);
			
			// Prefills the field with the listed name of the selected program.
			nomEditText.setText(mProgramNames.get(mPgmSelection));
			nomEditText.setSelection(nomEditText.length());
			
			alert.setView(dialogView);
			
			mMaxLenghtInputFilter = 31;
			nomEditText.setFilters(new InputFilter[]{mNameInputFilter});
			
			alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				}
			});
	
			alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = nomEditText.getText().toString();
					mPgmCurrent.setName(value);
					// Only the names and radio buttons are rebuilt, since a rename changes no
					// other shown value.
					updateProgramNames();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				}
			});
	
			
			final AlertDialog aDlg = alert.show();
			aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			Button okBtn = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
			okBtn.setEnabled(false);
			
			nomEditText.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					Button okButton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
					String nom = nomEditText.getText().toString();
					// OK stays disabled for an empty name or for one equal to the program's
					// current name.
					if (nom.length() == 0 || nom.equals(mPgmCurrent.getName())) {
						okButton.setEnabled(false);
					}
					else {
						okButton.setEnabled(true);
					}
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}            
			}); 
			
			Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
			nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
			
			Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
			pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		}
	}
	
	/**
	 * Deletes the selected program after confirmation; only programs from index 3 on qualify.
	 */
	public void onClickDelete(View v)
	{
		if (mPgmSelection >= 3)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.deleteAProgramTitle);
			alert.setMessage(R.string.deleteAProgramText);
			
			alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing.
				}
			});
	
			alert.setPositiveButton(R.string.supprimer, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mApp.getCpyProduct().mID.deleteProgram(mPgmSelection);
					
					// Reuses onClickPgm with a throwaway view tagged with the previous index, so
					// deleting program 5 selects program 4. Because that differs from the current
					// selection, the select branch runs and showValues refreshes everything.
					View v = new View(mThisActivity);
					v.setTag(String.valueOf(mPgmSelection - 1));
					onClickPgm(v);
				}
			});
	
			AlertDialog aDlg = alert.show();
			Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
			nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
			Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
			pbutton.setTextColor(ContextCompat.getColor(this, R.color.redcolor));
		}
	}

	private void launchPeriodActivity() {
		
		Intent periodIntent = new Intent(this, PeriodActivity.class);
		
		// When switching to the period cycle from another cycle, period and sync day start at 0;
		// otherwise the program's stored values are offered.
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
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Applies the result of the week or period screen. The proposed cycle is stored only on
    	// RESULT_OK, so cancelling leaves the previous cycle and its data unchanged. data is read
    	// only in that case, and a missing extra reads as 0.
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	int jours;
    	int synchro;
    	int periode;
    	
        switch(requestCode) {
	        case WEEK_ACTIVITY: 
	        	{
		            if (resultCode == Activity.RESULT_OK) { 
		        		mPgmCurrent.setCycle(mProposedCycle);
		        		// Update cycle data
		        		jours = data.getIntExtra("fr.welmevio.solemwf.jours", 0);
		        		mPgmCurrent.setWeekDays(jours);
		        		showValues();
		            }       
	        	}
	            break;
	        
	        case PERIOD_ACTIVITY:
	        	{
		            if (resultCode == Activity.RESULT_OK) { 
		        		mPgmCurrent.setCycle(mProposedCycle);
				      
			    		synchro = data.getIntExtra("fr.welmevio.solemwf.synchro", 0);
			            periode =  data.getIntExtra("fr.welmevio.solemwf.periode", 0);
			            
			            mPgmCurrent.setSynchroDay(synchro);
			            mPgmCurrent.setPeriodLength(periode);
			            showValues();
		            }  
	        	}
	            break;
	            
			default:
				break;
        }        
    }

	/**
	 * Runs after the base class update. With no selection, mPgmCurrent falls back to program 0.
	 * Otherwise the selection is clamped to the last configured program (6 selected with 5
	 * configured becomes 4), then re-read, and the screen is refreshed.
	 */
	@Override
	protected void updateUI() {
		super.updateUI();
		if (mPgmSelection == -1)
		{
			mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[0];
		}
		else
		{
			if (mPgmSelection >= mApp.getCpyProduct().mID.numberOfSettedWateringPrograms())
			{
				mPgmSelection = mApp.getCpyProduct().mID.numberOfSettedWateringPrograms() - 1;
			}
			mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[mPgmSelection];
		}
		showValues();
		return;
	}
}
