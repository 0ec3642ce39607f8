/*
 * Shows the file names passed in the ListOfFiles extra, filtered to ".bin" names, and lets the
 * user open folders (entries ending in "/") and step back up. The request code set by
 * OtafuActivity on the App object decides which names are accepted. It also decides which result
 * extra carries the chosen path. mTitreStr holds the current folder, and the returned paths are
 * built as that folder followed by the file name.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.OtafuUtils;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.OtafuListAdapter;

import java.util.ArrayList;

/**
 * Activity page represents the list of folder and files in the sdcard.
 */

public class OtafuListActivity extends AppCompatActivity {

    private ArrayList<String> mFiles;
    private ListView mList;
    /**
     * Always ends with "/" so a file name can be appended directly; starts at "/sdcard/".
     */
    private String mTitreStr;
    private boolean customTitleSupported;
    private OtafuListAdapter adapter;
    private TextView tvTitleText;
    private OtafuListActivity mActivity;
    /**
     * 1 for the app pair, 2 for wlan, 3 for the web image, as set by OtafuActivity before starting
     * this screen.
     */
    private int requestcode;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.otafu_listview);
        mActivity = this;
        mList = findViewById(R.id.listotafu);

        mFiles = getIntent().getStringArrayListExtra("ListOfFiles");
        requestcode = ((App) this.getApplication()).getOtafuRequestCode();
        // All three codes apply the same ".bin" filter. Only this first listing is filtered;
        // listings loaded later by folder clicks or back come straight from getFiles.
        if (requestcode == 1) {
            mFiles = OtafuUtils.filterFilesWithExtension(mFiles, ".bin");
        } else if (requestcode == 2) {
            mFiles = OtafuUtils.filterFilesWithExtension(mFiles, ".bin");
        } else if (requestcode == 3) {
            mFiles = OtafuUtils.filterFilesWithExtension(mFiles, ".bin");
        }
        tvTitleText = (TextView) findViewById(R.id.titleText);
        adapter = new OtafuListAdapter(this, mFiles);

        mTitreStr = "/sdcard/";
        setTitle(mTitreStr);
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String item = (String) mList.getAdapter().getItem(position); // Name
                // Entries ending with "/" are folders
                if (item.contains("/")) {
                    Log.i("", "Folder clicked");
                    // Opening "fw/" from "/sdcard/" makes the current folder "/sdcard/fw/".
                    mTitreStr = mTitreStr + item;
                    mActivity.setTitle(mTitreStr);
                    mFiles = OtafuUtils.getFiles(mTitreStr);
                    adapter = new OtafuListAdapter(mActivity, mFiles);
                    mList.setAdapter(adapter);
                } else {
                    onItemSelected(item, view);
                }
                Log.i("", "Item clicked");
            }
        });

    }

    @Override
    public void onBackPressed() {
        // At "/sdcard/" the screen finishes. Below it, the parent folder becomes current and is
        // listed again; here the path goes into tvTitleText rather than the window title.
        String temp = OtafuUtils.getParentPath(mTitreStr);
        if (mTitreStr.equals("/sdcard/"))
            finish();
        mTitreStr = temp;
        mFiles = OtafuUtils.getFiles(temp);
        tvTitleText.setText(temp);
        adapter = new OtafuListAdapter(this, mFiles);
        mList.setAdapter(adapter);
    }

    /**
     * This method update the relevant selected binaries into the resultant intent.
     * @param item - Selected binaries.
     * @param v - View.
     */
    public void onItemSelected(String item, View v) {
        // Returns without a result when the name does not suit the request code, leaving this
        // screen open.
        String tempFilePath = "";

        String temp = mTitreStr;
        Intent resultIntent = new Intent();
        String WlanFilePath, WebImageFilePath;
        if (requestcode == 1) {
            // For "x_app1.bin" in "/sdcard/fw/", app1 becomes "/sdcard/fw/x_app1.bin". The partner
            // "x_app2.bin" is looked up in the same folder, and app2 gets the folder plus whatever
            // the check returns, or stays empty if that value is empty.
            if (item.contains("app1") && item.endsWith(".bin")) {
                String app2FilePath;
                app2FilePath = OtafuUtils.checkFileExistsWithPath(
                        OtafuUtils.replaceString(item, "app1", "app2"), temp);
                if (OtafuUtils.isNotNullOREmpty(app2FilePath)) {
                    tempFilePath = tempFilePath + temp + app2FilePath;
                }
                temp = temp + item;
            } else {
                OtafuUtils.showToast(this, "Please select the right binaries");
                return;
            }
            resultIntent.putExtra(CtesHTTPWF.APP1FILE_IDENTIFIER, temp);
            resultIntent.putExtra(CtesHTTPWF.APP2FILE_IDENTIFIER, tempFilePath);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else if (requestcode == 2) {
            // Wlan images must have "wlan", "WFW" or "wfw" in the name and end with ".bin".
            if (item.contains("wlan") || item.contains("WFW")
                    || item.contains("wfw")) {
                if (item.endsWith(".bin")) {
                    WlanFilePath = item;
                    WlanFilePath = OtafuUtils.checkFileExistsWithPath(WlanFilePath, temp);
                    if (OtafuUtils.isNotNullOREmpty(WlanFilePath)) {
                        tempFilePath = tempFilePath + temp
                                + WlanFilePath;
                    }
                } else {
                    OtafuUtils.showToast(this, "Please select the right binaries");
                    return;
                }

            } else {
                OtafuUtils.showToast(this, "Please select the right binaries");
                return;
            }

            resultIntent.putExtra(CtesHTTPWF.WLANFILE_IDENTIFIER, tempFilePath);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else if (requestcode == 3) {

            // Any ".bin" name is accepted for the web image.
            if (item.endsWith(".bin")) {
                if (item.endsWith(".bin")) {
                    WebImageFilePath = item;
                    WebImageFilePath = OtafuUtils.checkFileExistsWithPath(WebImageFilePath, temp);
                    if (OtafuUtils.isNotNullOREmpty(WebImageFilePath)) {
                        tempFilePath = tempFilePath + temp
                                + WebImageFilePath;
                    }
                } else {
                    OtafuUtils.showToast(this, "Please select the right binaries");
                    return;
                }

            } else {
                OtafuUtils.showToast(this, "Please select the right binaries");
                return;
            }

            resultIntent.putExtra(CtesHTTPWF.WEBPACKAGE_IDENTIFIER, tempFilePath);

            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            OtafuUtils.showToast(this, "Please select the right binaries");
            return;
        }
    }
}
