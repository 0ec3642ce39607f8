/*
 * Runs a detection screen that lists found modules, lets the user tick them, and shows a send
 * button once any module is ticked. Starting, stopping and polling detection and sending the
 * association go through hook methods that are empty here, so a subclass must supply them.
 * onCreate builds the list, starts detection when online and arms a two-minute timeout. onPause
 * stops a running detection and disarms the timeout, and any later onResume closes the screen.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

import java.util.ArrayList;

public class BorneDetectActivity extends WFBLActivity
{
    /**
     * Delay in milliseconds between two detection status polls, so 5000 means one poll every five
     * seconds.
     */
    protected static final int TEMPO_REFRESH_STATUS_DETECT = 5000;
    /**
     * Result code passed to setResult when the two-minute timeout ends the screen, so the caller
     * can tell a timeout from other exits.
     */
    public static final int DETECT_TIMEOUT = 291;

    static final int BORNE_ACTIVITY = 4241;

    /**
     * Detected modules shown in the list, one Bundle each, with keys "nom", "numeroserie" and a
     * "selected" flag. The adapter holds this same list, so changes appear after invalidateViews.
     */
    protected ArrayList<Bundle> mProductsArray;
    protected ArrayList<Bundle> mKnownArray;
    /**
     * Rebuilt by updateSendButton after each list click and read by onClickTransmit and the
     * subclass's association call.
     */
    protected ArrayList<String> mSelectedArray;

    protected FloatingActionButton mSendButton;
    protected TextView mSection1Title;
    protected ListView mSection1List;
    protected Section1Adapter mSection1Adapter;

    protected Handler mTimeoutHandler;
    protected Runnable mTimeoutRunnable;
    /**
     * True only between onCreate and the first onResume, so onResume can tell that first resume
     * from a return to the screen.
     */
    private boolean fromCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bornedetect_activity);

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

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);

        mProductsArray = new ArrayList<Bundle>();
        mKnownArray = new ArrayList<Bundle>();

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mSection1Title = (TextView) findViewById(R.id.section1title);

        mSection1List = (ListView) findViewById(R.id.section1);
        mSection1Adapter = new Section1Adapter(this, R.layout.light_listitem, mProductsArray);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                handleSection1ListClick(position);
            }
        });

        initGUID();
        initRunnableStatusDetect();

        mTimeoutHandler = new Handler();
        // Fires when nothing has been detected for two minutes: it hides the progress, sets
        // DETECT_TIMEOUT as the result and closes the screen.
        mTimeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                mThisActivity.mApp.mInfoManager.hide();
                setResult(DETECT_TIMEOUT);
                finish();
            }
        };

        // When the product is offline, detection is not started: the list stays empty and no
        // progress or timeout is shown.
        if (mApp.getOrgProduct().mCD.isOnline())
        {
            mProductsArray.clear();
            mSection1List.invalidateViews();

            // Detection is started before the progress and timeout are set up. A failed start
            // makes the subclass finish the screen right away, and neither is set up then.
            LanceDetection();
            if (!isFinishing())
            {
                mThisActivity.mApp.mInfoManager.showProgress(mThisActivity, getString(R.string.lookingForBatteryModules));
                // 2 * 60 * 1000 = 120000 ms.
                mTimeoutHandler.postDelayed(mTimeoutRunnable, 2 * 60 * 1000); //2 minutes
            }
        }

        fromCreate = true;
    }

    @Override
    protected void initGUID()
    {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onPause stops detection and the timeout, so a screen that comes back from the background
        // can't carry on and is closed instead.
        if (!fromCreate)
        {
            finish();
        }
        fromCreate = false;
    }

    @Override
    protected void onPause()
    {
        // The stop request is sent only while a detection is reported running.
        if (mApp.getOrgProduct().mMBSD.getDetectionEnCours())
        {
            StoppeDetection();
        }
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        mThisActivity.mApp.mInfoManager.hide();
        mSendButton.setVisibility(View.GONE);

        super.onPause();
    }

    public void updateSendButton()
    {
        String sn;
        Bundle prBundle;

        // The list is rebuilt from scratch on each call, so unticked modules drop out. The initial
        // capacity is 8.
        mSelectedArray = new ArrayList<String>(8);

        // construction de la liste des s/n
        for (int i = 0; i < mProductsArray.size(); i++)
        {
            prBundle = mProductsArray.get(i);
            if (prBundle.getBoolean("selected", false))
            {
                sn = new String(prBundle.getString("numeroserie"));
                mSelectedArray.add(sn);
            }
        }

        // The button shows only when at least one module is ticked. For example, ticking then
        // unticking the same row hides it again.
        if (mSelectedArray.size() > 0)
        {
            mSendButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mSendButton.setVisibility(View.GONE);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // click sur le bouton d'envoi des produits
    @Override
    public void onClickTransmit(View v)
    {
        if (mSelectedArray.size() > 0)
        {
            mApp.mInfoManager.showProgress(this);
            Associe();
        }
    }

    @Override
    public void enableView(View v, boolean b)
    {
        v.setEnabled(b);
    }

    /**
     * Passes no items to the ArrayAdapter constructor. getCount and getView read the shared
     * products list instead, so adding to that list needs no adapter call.
     */
    protected class Section1Adapter extends ArrayAdapter<String>
    {
        private class Holder
        {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
        }

        private Context mContext;
        private int mColor;
        private ArrayList<Bundle> mProducts;

        public Section1Adapter(Context context, int layoutResourceId, ArrayList<Bundle> products)
        {
            super(context, layoutResourceId);
            mContext = context;
            mColor = Color.BLACK;
            mProducts = products;
        }

        /**
         * The new colour applies only to rows bound by later getView calls.
         */
        public void setGrayed(boolean gray)
        {
            mColor = gray ? Color.LTGRAY : Color.BLACK;
        }

        @Override
        public int getCount()
        {
            return mProducts.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder;
            View row = convertView;

            if (row == null)
            {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);

                // Done once per inflated row. The tick icon is tinted green, and mutate gives this
                // row its own drawable state, so the filter does not change other users of the
                // same drawable.
                holder.ivAlert.setImageResource(R.drawable.tooldone);
                holder.ivAlert.getDrawable().mutate();
                holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                row.findViewById(R.id.infoTextView).setVisibility(View.GONE);
                holder.tvTitle.setTextColor(mColor);
                holder.ivProduct.setVisibility(View.GONE);
                row.setTag(holder);
            }
            else
            {
                holder = (Holder) row.getTag();
            }

            // Colour, title and tick are set on every bind because a recycled row still shows the
            // values of its previous item.
            holder.tvTitle.setTextColor(mColor);
            holder.tvTitle.setText(mProducts.get(position).getString("nom"));
            if (mProducts.get(position).getBoolean("selected", false))
            {
                holder.ivAlert.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the space of the icon, so the row layout does
                // not shift when it is toggled.
                holder.ivAlert.setVisibility(View.INVISIBLE);
            }
            return row;
        }
    }

    /**
     * Flips the "selected" flag of the tapped module, redraws the list and rebuilds the selection
     * and the button. A module not yet ticked counts as unticked.
     */
    public void handleSection1ListClick(int position)
    {
        Bundle prBundle;

        prBundle = mProductsArray.get(position);
        prBundle.putBoolean("selected", !prBundle.getBoolean("selected", false));
        mSection1List.invalidateViews();
        updateSendButton();
    }

    @Override
    protected void fonctionRunnableStatusDetect()
    {
        // The status-poll runnable set up by initRunnableStatusDetect ends here, so each poll
        // becomes one EtatDetection call.
        EtatDetection();
    }

    // ///////////////////////////////////////////////////////////////////
    // declaration des fonctions de dialogue
    //
    protected void LanceDetection()
    {
    }

    protected void StoppeDetection()
    {
    }

    protected void EtatDetection()
    {
    }

    protected void Associe()
    {
    }
    // ////////////////////////////////////////////////////////////////

    @Override
    protected void updateUI()
    {
        // The header is refreshed with the name from getCpyProduct, as in initGUID.
        super.updateUI();
        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
    }
}
