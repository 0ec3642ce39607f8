/*
 * Shows a scan-driven list of nearby modules: two fixed guide rows, then one row per module kept
 * in mBundleArray and drawn by HelpBlAdapter. MaitreAction_ScanGeneral posts its findings to
 * mScanHandler, which runs on the thread that created the activity. New modules are added or
 * replaced by address, known ones only get their signal level refreshed, and each finished scan
 * period starts another while the screen is resumed. Scanning runs from onResume to onPause and
 * stops before a module is opened; tapping a row either starts the update screen or
 * BleInstallActivity.
 */
package fr.welmevio.solemwf.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.HelpBlAdapter;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.ArrayList;

/**
 * Recherche des modules Bluetooth du type demandé. Un module est installé par BleInstallActivity,
 * un module en mode DFU est mis à jour. Résultat pour WelcomeActivity (4846) : RESULT_OK quand un
 * module a été installé, 1 quand le Bluetooth est coupé.
 */
public class HelpBlActivity extends BaseActivity
{
    private static final int SCAN_DURATION = 15000;

    /**
     * Bundle keys shared with the scanner's messages; the address under MADRESSE identifies a
     * module when repeated advertisements are merged.
     */
    private static final String MADRESSE = "fr.welmevio.wfblbases.cteswfbl.madresse";
    private static final String RSSI = "fr.welmevio.wfblbases.cteswfbl.rssi";

    private ListView mHelpListView;

    private int mBlType;
    private int mClientCode;
    private MaitreAction_ScanGeneral mScanner;

    private ArrayList<Bundle> mBundleArray;
    private HelpBlAdapter mHelpAdapter;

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

        TextView mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.guide);

        mBlType = getIntent().getIntExtra("fr.welmevio.solemwf.type", 0);
        // Without an explicit client code, the one derived from this application's package name is
        // used.
        mClientCode = getIntent().getIntExtra("fr.welmevio.solemwf.clientCode", App.getClientID(getPackageName()));

        mHelpListView = findViewById(R.id.helpListView);

        mBundleArray = new ArrayList<>(2);
        mHelpAdapter = new HelpBlAdapter(this, R.layout.help_listitem, mBundleArray);
        // 0xE2 avec le code client 8 est le choix "0xe22" de WelcomeActivity
        mHelpAdapter.setBlType(WFBLUtils.DonneLibelleManufacturerType((mBlType == 226 && mClientCode == 8) ? 0xe22 : mBlType));
        mHelpListView.setAdapter(mHelpAdapter);

        mHelpListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                handleListClick(position);
            }
        });

        // The scanner is created once here; scanning itself starts in onResume.
        mScanner = new MaitreAction_ScanGeneral(this, mScanHandler, mBlType, SCAN_DURATION, mClientCode);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The list is emptied on every resume, so modules that stopped advertising while the
        // screen was hidden do not stay listed.
        mBundleArray.clear();
        mHelpAdapter.notifyDataSetChanged();

        startScan();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mScanner.stopBLEScanDevices();
    }

    @Override
    protected void onDestroy()
    {
        mScanner.stopBLEScanDevices();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Module installé : WelcomeActivity se termine aussi
        if (requestCode == BleInstallActivity.BLEINSTALL_ACTIVITY && resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void startScan()
    {
        if (!mScanner.startBLEScanDevices())
        {
            // Bluetooth coupé : WelcomeActivity redemande son activation
            setResult(1);
            finish();
        }
    }

    private void handleListClick(int position)
    {
        // Les 2 premières lignes sont le guide, le module i est à la ligne i + 2
        if (position < 2 || position - 2 >= mBundleArray.size())
        {
            return;
        }

        // The scan is stopped before another screen is opened, so no results arrive while it is
        // shown.
        mScanner.stopBLEScanDevices();

        Bundle bleBundle = mBundleArray.get(position - 2);
        String name = bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.name");
        int type = bleBundle.getInt("fr.welmevio.wfblbases.cteswfbl.type");
        BluetoothDevice device = bleBundle.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");

        if (bleBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu"))
        {
            launchBleDfuActivity(name, bleBundle.getString(MADRESSE), type, device);
        }
        else
        {
            Intent installIntent = new Intent(this, BleInstallActivity.class);
            installIntent.putExtra("fr.welmevio.solemwf.bledevice", device);
            installIntent.putExtra("fr.welmevio.solemwf.blename", name);
            installIntent.putExtra("fr.welmevio.solemwf.bltype", type);
            installIntent.putExtra("fr.welmevio.solemwf.clientCode", mClientCode);
            // reprise d'un produit connu : transmise telle quelle si l'appelant l'a fournie
            installIntent.putExtra("fr.welmevio.solemwf.recovery", getIntent().getStringExtra("fr.welmevio.solemwf.recovery"));
            installIntent.putExtra("fr.welmevio.solemwf.id", getIntent().getStringExtra("fr.welmevio.solemwf.id"));
            startActivityForResult(installIntent, BleInstallActivity.BLEINSTALL_ACTIVITY);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Looks up the advertised address in the list and replaces the whole bundle in place, keeping
     * its row, or appends it when no entry matches. The address must not be null, because equals
     * is called on it.
     */
    protected void updateBundleArray(Bundle advBundle)
    {
        String advMacAdr = advBundle.getString(MADRESSE);
        int b;
        // The loop leaves b equal to the list size only when no entry matched, which is what the
        // test below relies on.
        for (b = 0; b < mBundleArray.size(); b++)
        {
            if (advMacAdr.equals(mBundleArray.get(b).getString(MADRESSE)))
            {
                mBundleArray.set(b, advBundle);
                break;
            }
        }
        if (b >= mBundleArray.size())
        {
            mBundleArray.add(advBundle);
        }
        mHelpAdapter.notifyDataSetChanged();
    }

    protected Handler mScanHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // nouveau module
                case 1:
                    updateBundleArray(msg.getData());
                    break;

                // module déjà listé : seul le niveau de réception est mis à jour
                case 2:
                    String advMacAdr = msg.getData().getString(MADRESSE);
                    int rssi = msg.getData().getInt(RSSI);
                    for (Bundle bundle : mBundleArray)
                    {
                        // The stored value is replaced and the list redrawn only when the level
                        // computed by GeneralData.RssiRawToLevel changes, so small variations
                        // within one level cause no redraw.
                        if (bundle.getString(MADRESSE).equals(advMacAdr)
                                && GeneralData.RssiRawToLevel(bundle.getInt(RSSI)) != GeneralData.RssiRawToLevel(rssi))
                        {
                            bundle.putInt(RSSI, rssi);
                            mHelpAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // fin de la durée du scan : on relance tant que l'écran est affiché
                case 53:
                    // After onPause no new scan period starts; the next onResume restarts
                    // scanning.
                    if (isResumed)
                        startScan();
                    break;
            }
        }
    };
}
