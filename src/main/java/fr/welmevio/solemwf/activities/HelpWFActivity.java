/*
 * Lists products found on the local network whose type matches the one requested in the launch
 * intent, and lets the user pick one. Scans start in onResume through two discovery paths: mDNS
 * discovery on the application's HTTP link and, for matching package names, an XML scan on its XML
 * link. Results from three handlers pass through ajouteDansListeAffichage into mBundleArray, which
 * HelpWFAdapter displays. A click stops every scan and then either opens InstallActivity or builds
 * and identifies the product. A successful identification saves the product and finishes with
 * RESULT_OK.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.HelpWFAdapter;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.XML_BaseLink;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class HelpWFActivity extends BaseActivity
{
    static final int HELP_WF_ACTIVITY = 3841;

    public String TAG = HelpWFActivity.class.getSimpleName();

    private TextView mEnteteTextView;
    private ListView mHelpListView;

    private int mWfType;

    private Product mProduitTraite;
    private int mCurrentPosition;
    private String mProductName;
    private String mMAdresse;

    /**
     * Fair semaphore with one permit, taken around each ajouteDansListeAffichage call in the
     * discovery handlers so that two additions never interleave.
     */
    private Semaphore mHandlerLock = new Semaphore(1, true);

    private XML_BaseLink mForLANScanXML;
    private HTTP_BaseLink mForLANScanHTTP;
    /**
     * Passed as the second argument of the XML decouvreLAN call. It is true from creation and is
     * set to false once the first XML pass has reported, which also decides whether a second pass
     * is scheduled.
     */
    private boolean mScanOnlyInstallIPXML;
    private Handler mHandlerForScanXML;
    /**
     * Posted with a 500 ms delay to rerun the XML scan; stoppeAllScans removes it so a pending
     * rerun cannot fire after pause or selection.
     */
    private Runnable mRunnableForScanXML;

    private ArrayList<Bundle> mBundleArray;
    private HelpWFAdapter mHelpAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_activity);

        Toolbar mToolbar = findViewById(R.id.toolbar);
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

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.guide);

        // Requires the launching intent to carry extras with this int key; getExtras() returning
        // null would throw here.
        mWfType = getIntent().getExtras().getInt("fr.welmevio.solemwf.type");

        mApp = (App) getApplication();

        mHelpListView = findViewById(R.id.helpListView);

        // Holds one Bundle per discovered product, in display order; handleListClick indexes it
        // after subtracting the header rows.
        mBundleArray = new ArrayList<>(2);
        mHelpAdapter = new HelpWFAdapter(this, R.layout.help_listitem, mBundleArray);
        mHelpAdapter.setWfType(mWfType);
        mHelpListView.setAdapter(mHelpAdapter);

        mHelpListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                handleListClick(position);
            }
        });

        mScanOnlyInstallIPXML = true;
        mHandlerForScanXML = new Handler(); // must be created on real Android thread, or at least a
                                            // thread with a message loop
        mRunnableForScanXML = new Runnable()
        {
            public void run()
            {
                startCheckXMLInRunnable();
            }
        };

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Each resume starts from an empty list and shows the search indicator again before
        // discovery repopulates it.
        mBundleArray.clear();
        mHelpAdapter.setShowSearch(true);
        mHelpAdapter.notifyDataSetChanged();

        startLANCheck();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stoppeAllScans();
    }

    /**
     * Stops both discovery links and cancels any delayed XML rerun, then hides the search
     * indicator. The XML field is nulled so TcpScanHandler will not stop that link again.
     * Exceptions are swallowed because this also runs from onPause.
     */
    private void stoppeAllScans()
    {
        try
        {
            mHandlerForScanXML.removeCallbacks(mRunnableForScanXML);
            mForLANScanHTTP = mApp.mHTTPLink;
            mForLANScanXML = mApp.mXMLLink;

            if (mForLANScanHTTP != null)
                mForLANScanHTTP.stoppeDecouverteLAN();

            if (mForLANScanXML != null)
            {
                mForLANScanXML.stoppeDecouverteLAN();
                mForLANScanXML = null;
            }

            mHelpAdapter.setShowSearch(false);
            mHelpAdapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
        }
    }

    private void handleListClick(int position)
    {
        // The code assumes the adapter shows five header rows ahead of the product rows, so list
        // position 7 maps to mBundleArray index 2.
        if (position < 5) // L'un des headers (guide d'identification) a été cliqué
        {
            return;
        }

        // Scans are stopped first so no handler adds to mBundleArray while the selected bundle is
        // being read.
        stoppeAllScans();

        mCurrentPosition = position - 5;

        Bundle wfBundle = mBundleArray.get(mCurrentPosition);

        // récupère les données du produit trouvé
        String mSN = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.msn");
        int type = wfBundle.getInt("fr.welmevio.wfblbases.cteswfbl.type");
        int nbOut = wfBundle.getInt("fr.welmevio.wfblbases.cteswfbl.nbout");
        String vSoft = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.vsoft");
        String iHardStr = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.ihard");
        // Falls back to 'A' when the stored hardware string is empty; only its first character is
        // kept otherwise.
        char cIHard = 'A';

        if (iHardStr.length() > 0)
        {
            cIHard = iHardStr.charAt(0);
        }

        mProductName = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.name");
        String adresseIP = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.adresseip");
        String mIDStr = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.mid");
        mMAdresse = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
        boolean ininstall = wfBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall");

        if (ininstall)
        {
            // produit en mode installation : on passe la main à l'activité d'installation
            Intent installIntent = new Intent(this, InstallActivity.class);
            installIntent.putExtra("fr.welmevio.solemwf.type", type);
            installIntent.putExtra("fr.welmevio.solemwf.nbout", nbOut);
            installIntent.putExtra("fr.welmevio.solemwf.mid", mIDStr);
            installIntent.putExtra("fr.welmevio.solemwf.vsoft", vSoft);

            startActivity(installIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else // cas installation déjà faite d'ou c'est une identification classique
        {

            // Type 18 builds a WFIS and 67 a WFOL. Type 1 builds a WFMB_EU and every other value a
            // WFMB_US, so a type 9 entry, accepted under wanted type 1, ends up as WFMB_US.
            if (type == 18) // un wf is a trouv? on le cr?e et on l'identifie
            {
                mProduitTraite = new WFIS(mApp.mHTTPLink);
            }
            else
            {
                if (type == 67)
                    mProduitTraite = new WFOL(mApp.mHTTPLink);
                else
                {
                    boolean isEU = (type == 1);

                    if (isEU)
                        mProduitTraite = new WFMB_EU(mApp.mHTTPLink);
                    else
                        mProduitTraite = new WFMB_US(mApp.mHTTPLink);
                }
            }

            // Copies the scanned identity into the product and marks it as reached over the
            // network at the scanned IP address, not through the web service.
            mProduitTraite.mMD.setNbOut(nbOut);
            mProduitTraite.mMD.setVSoft(vSoft);
            mProduitTraite.mMD.setIHard(cIHard);
            mProduitTraite.mMD.setAddress(mMAdresse);
            mProduitTraite.mMD.setSN(mSN);
            mProduitTraite.mMD.setIDWeb(mIDStr);
            mProduitTraite.mCD.setByNet(true);
            mProduitTraite.mCD.setByWebSrv(false);
            mProduitTraite.mCD.setAddress(adresseIP);

            // From major software version 4 upward, identification runs asynchronously and reports
            // to mHttpHandler. The list is disabled and progress shown until
            // TraiteFinIdentification undoes both. Older versions take the scanned name and are
            // saved at once.
            if (mProduitTraite.mMD.getMajorVSoft() >= 4)
            {
                mProduitTraite.Identifie(mHttpHandler, false, "", "");
                mHelpListView.setEnabled(false);
                mApp.mInfoManager.showProgress(this);
            }
            else
            {
                mProduitTraite.mGD.setName(mProductName);
                traiteAjoutOK();
            }

        }
    }

    /**
     * Common success path: restores the list and hides progress, saves the product, then closes
     * with RESULT_OK. If saving throws, the error is reported and the activity stays open.
     */
    private void traiteAjoutOK()
    {
        try
        {
            mHelpListView.setEnabled(true);
            mApp.mInfoManager.hide();
            DataManager.saveProduct(mProduitTraite);

            setResult(RESULT_OK);
            finish();
        }
        catch (Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "traiteAjoutOK", ex, 0);
        }
    }

    /**
     * A result of 1 means success and leads to saving; any other value plays a sound with false,
     * re-enables the list and hides progress so the user can pick again.
     */
    private void TraiteFinIdentification(int result)
    {
        try
        {

            if (result == 1)
                traiteAjoutOK();
            else
            {
                mSoundPlayer.playSound(false);
                mHelpListView.setEnabled(true);
                mApp.mInfoManager.hide();
            }
        }
        catch (Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "TraiteFinIdentification", ex, 0);
        }

    }

    /**
     * Entries are keyed by MAC address. A bundle whose address is already listed replaces that
     * entry at the same index, so the row keeps its position. Otherwise the loop ends with b equal
     * to the size, and the bundle is appended and the adapter notified.
     */
    protected void updateBundleArray(Bundle advBundle)
    {
        String advMacAdr = advBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
        int b;
        for (b = 0; b < mBundleArray.size(); b++)
        {
            Bundle bundleTG = mBundleArray.get(b);
            String macAdr = bundleTG.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
            if (advMacAdr.equals(macAdr))
            {
                mBundleArray.remove(b);
                mBundleArray.add(b, advBundle);
                break;
            }
        }

        if (b >= mBundleArray.size())
        {
            // advertisement is unknown
            mBundleArray.add(advBundle);
            mHelpAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only messages with what 12 and an action of 2 are handled; the result value is forwarded
     * unchanged to TraiteFinIdentification.
     */
    protected Handler mHttpHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 12:
                    int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction");
                    int result = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");

                    if (action == 2)
                        TraiteFinIdentification(result);

                    break;
            }
        }
    };

    private void startLANCheck()
    {
        // No discovery is started at all when the wanted type is 242, so the list stays empty
        // apart from its headers.
        if (mWfType != 242)
        {
            try
            {
                startCheckmDNS();

                // The XML scan is only started when the package name contains "welmevio.solemwf". It
                // runs together with the mDNS discovery.
                if (mApp.getPackageName().contains("welmevio.solemwf"))
                {
                    // on ne teste en xml simple ip que pour une version welmevio http
                    startCheckXMLInRunnable();
                }

            }
            catch (Exception ex)
            {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts mDNS discovery only if the application holds an HTTP link; its results arrive on
     * mDecouverteHandler.
     */
    private void startCheckmDNS()
    {
        try
        {
            mForLANScanHTTP = mApp.mHTTPLink;

            if (mForLANScanHTTP != null)
            {
                mForLANScanHTTP.decouvreLAN(mDecouverteHandler);
            }
        }
        catch (

        Exception ex)
        {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Starts, or restarts after the 500 ms delay, the XML discovery. The current value of
     * mScanOnlyInstallIPXML is passed, so the rerun uses false. Results arrive on TcpScanHandler.
     */
    private void startCheckXMLInRunnable()
    {
        try
        {
            mForLANScanXML = mApp.mXMLLink;

            if (mForLANScanXML != null)
            {
                mForLANScanXML.decouvreLAN(TcpScanHandler, mScanOnlyInstallIPXML);
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Code 10 delivers the HTTP link's accumulated result list. Code 9 carries a single product in
     * msg.obj. Either way, a product in installation mode hides the search indicator.
     */
    protected Handler mDecouverteHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 10)
            {
                Boolean bWFV4Trouve = false;
                mForLANScanHTTP = mApp.mHTTPLink;
                if (mForLANScanHTTP != null)

                {
                    // Every entry of the list is offered to ajouteDansListeAffichage;
                    // updateBundleArray's MAC matching keeps a product reported twice from
                    // appearing twice.
                    ArrayList<UnWFForAdd> resultList = mForLANScanHTTP.getListeWFToAdd();

                    if (resultList.size() > 0)
                    {
                        for (UnWFForAdd wfTrouve : resultList)
                        {
                            try
                            {
                                mHandlerLock.acquire();
                            }
                            catch (InterruptedException e)
                            {
                            }

                            ajouteDansListeAffichage(wfTrouve);

                            mHandlerLock.release();

                            if (wfTrouve.mbInstallation)
                            {
                                bWFV4Trouve = true;
                            }
                        }
                    }

                    if (bWFV4Trouve)
                    {
                        mHelpAdapter.setShowSearch(false); // to notify the abort of searches
                    }
                }
            }
            else if (msg.what == 9)
            {
                UnWFForAdd wfTrouve = (UnWFForAdd) msg.obj;
                try
                {
                    mHandlerLock.acquire();
                }
                catch (InterruptedException e)
                {

                }
                if (wfTrouve.mbInstallation)
                {
                    mHelpAdapter.setShowSearch(false); // to notify the abort of searches
                }

                ajouteDansListeAffichage(wfTrouve);

                mHandlerLock.release();

            }
        }
    };

    protected Handler TcpScanHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // msg.obj, when present, is a Boolean telling whether the XML discovery should be
            // stopped now; a message without one stops it.
            Boolean stop = true;
            if (msg.obj != null)
                stop = (Boolean) msg.obj;
            if (mForLANScanXML != null && stop)
            {
                mForLANScanXML.stoppeDecouverteLAN();
            }
            Bundle resultBundle = msg.getData();
            if (!resultBundle.getBoolean("iserror"))
            {
                // A product answering in installation mode is rebuilt from the "informations"
                // bundle. Its type and output count come from the serial number, and its address
                // is the fixed installation address with an empty MID.
                if (resultBundle.getBoolean("isinstall"))
                {
                    mHelpAdapter.setShowSearch(false); // to notify the abort of searches

                    UnWFForAdd wfTrouve = new UnWFForAdd();
                    Bundle infoBundle = resultBundle.getBundle("informations");
                    wfTrouve.mMSN = infoBundle.getString("numeroserie");
                    wfTrouve.mMType = WFBLUtils.getWFMTypeFromMSN(wfTrouve.mMSN);
                    wfTrouve.mNbVoies = WFBLUtils.getWFNbOutFromMSN(wfTrouve.mMSN);
                    wfTrouve.mVSoft = infoBundle.getString("software");
                    // Appends ".0" to the reported software string, for example "4" becomes "4.0".
                    wfTrouve.mVSoft = wfTrouve.mVSoft + ".0";
                    wfTrouve.mIHard = infoBundle.getString("hardware");
                    wfTrouve.mNom = infoBundle.getString("nom");
                    wfTrouve.mAdIP = CtesWFBL.ADDRESSE_INSTALLATION;
                    wfTrouve.mMID = "";
                    // Format adresseMAC from aabbccddeeff to aa:bb:cc:dd:ee:ff
                    String adM = infoBundle.getString("adressemac");
                    // Needs a MAC string of at least twelve characters; a shorter one makes
                    // substring throw inside this handler.
                    wfTrouve.mMacAddr = String.format("%s:%s:%s:%s:%s:%s",
                                                      adM.substring(0, 2),
                                                      adM.substring(2, 4),
                                                      adM.substring(4, 6),
                                                      adM.substring(6, 8),
                                                      adM.substring(8, 10),
                                                      adM.substring(10, 12));
                    wfTrouve.mbInstallation = true;

                    try
                    {
                        mHandlerLock.acquire();
                    }
                    catch (InterruptedException e)
                    {
                    }

                    ajouteDansListeAffichage(wfTrouve);

                    mHandlerLock.release();

                }
                else
                {
                    // A normal reply hides the search indicator only on the second pass and only
                    // when this message stops the scan.
                    if (!mScanOnlyInstallIPXML && stop)
                    {
                        mHelpAdapter.setShowSearch(false); // to notify the abort of searches
                        mHelpAdapter.notifyDataSetChanged();
                    }

                    mForLANScanXML = mApp.mXMLLink;
                    if (mForLANScanXML != null)
                    {
                        ArrayList<UnWFForAdd> resultList = mForLANScanXML.getListeWFToAdd();

                        if (resultList.size() > 0)
                        {
                            for (UnWFForAdd wfTrouve : resultList)
                            {
                                try
                                {
                                    mHandlerLock.acquire();
                                }
                                catch (InterruptedException e)
                                {
                                }

                                ajouteDansListeAffichage(wfTrouve);

                                mHandlerLock.release();
                                // a product was found: no second scan pass is needed
                                mScanOnlyInstallIPXML = false;

                            }
                        }
                    }

                    // Reached on the first pass with an empty result list: the flag is cleared and
                    // the scan is rerun after 500 ms, now with false.
                    if (mScanOnlyInstallIPXML)
                    {
                        mScanOnlyInstallIPXML = false;
                        mHandlerForScanXML.postDelayed(mRunnableForScanXML, 500);
                    }
                }
            }
            else
            {
                // An error on the first pass also schedules the rerun. An error on the second pass
                // ends the search, hides the indicator and plays a sound with false.
                if (mScanOnlyInstallIPXML)
                {
                    mScanOnlyInstallIPXML = false;
                    mHandlerForScanXML.postDelayed(mRunnableForScanXML, 500);
                }
                else
                {
                    mHelpAdapter.setShowSearch(false); // to notify the abort of searches
                    mHelpAdapter.notifyDataSetChanged();

                    mSoundPlayer.playSound(false);
                }
            }
        }
    };

    /**
     * Filters a discovered product against the wanted type, then converts it to the Bundle format
     * that handleListClick reads back. Wanted type 67 accepts only 67, 18 accepts only 18, and 1
     * accepts 1 or 9. Any other wanted type accepts nothing.
     */
    private void ajouteDansListeAffichage(UnWFForAdd wfTrouve)
    {
        // on v?rifie que le module trouv? est de m?me type que celui recherch?
        int type = wfTrouve.mMType;
        boolean goodType = false;

        switch (mWfType)
        {
            case 67:
                if (type == 67)
                    goodType = true;
                break;

            case 18:
                if (type == 18)
                    goodType = true;
                break;

            case 1:
                if (type == 1 || type == 9)
                    goodType = true;
                break;

        }

        if (goodType)
        {
            try
            {
                // Stores thirteen entries. The "indfu" flag is always false, "rssi" is fixed at 1
                // and "advertised" is the current time in milliseconds.
                Bundle result = new Bundle(14);
                result.putString("fr.welmevio.wfblbases.cteswfbl.msn", wfTrouve.mMSN);
                result.putInt("fr.welmevio.wfblbases.cteswfbl.type", wfTrouve.mMType);
                result.putInt("fr.welmevio.wfblbases.cteswfbl.nbout", wfTrouve.mNbVoies);
                result.putString("fr.welmevio.wfblbases.cteswfbl.vsoft", wfTrouve.mVSoft);
                result.putString("fr.welmevio.wfblbases.cteswfbl.ihard", wfTrouve.mIHard);
                result.putString("fr.welmevio.wfblbases.cteswfbl.name", wfTrouve.mNom);
                result.putString("fr.welmevio.wfblbases.cteswfbl.adresseip", wfTrouve.mAdIP);
                result.putString("fr.welmevio.wfblbases.cteswfbl.mid", wfTrouve.mMID);
                result.putString("fr.welmevio.wfblbases.cteswfbl.madresse", wfTrouve.mMacAddr);
                result.putBoolean("fr.welmevio.wfblbases.cteswfbl.indfu", false);
                result.putBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall", wfTrouve.mbInstallation);
                result.putInt("fr.welmevio.wfblbases.cteswfbl.rssi", 1);
                result.putLong("fr.welmevio.wfblbases.cteswfbl.advertised", System.currentTimeMillis());
                // Any exception while building or inserting the bundle is swallowed, so one bad
                // entry does not stop the handlers that call this method.
                updateBundleArray(result);
            }
            catch (Exception ex)
            {
            }
        }

    }

}
