/*
 * Lets the user tick which firmware images to upload (the app1/app2 pair, a wlan image, a web
 * image), pick each one from /sdcard through OtafuListActivity, and send them to the node in one
 * multipart POST. Each browse button stores a request code (1, 2 or 3) on the App object and also
 * passes it to startActivityForResult. onActivityResult then writes the returned path into the
 * matching field. The update button runs validateInputsAndSubmit, which collects part names and
 * paths in order. firmwareUpdate turns the paths into File objects, and doMultipartPost sends them
 * to an otafu URL built from the product's address and id. A 401 reply opens a credentials prompt
 * and sends the same parts again with the typed user and password.
 */
package fr.welmevio.solemwf.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.httplink.gainspancommonlib.nw.MultiPartRequest;
import fr.welmevio.httplink.gainspancommonlib.nw.RestResult;
import fr.welmevio.httplink.gainspancommonlib.nw.RestTaskCallback;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.OtafuCredentialsCallback;
import fr.welmevio.solemwf.OtafuUtils;
import fr.welmevio.solemwf.R;
import fr.welmevio.wfblshared.Product;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This activity page represents the screen, that allow user to select the
 * binaries(app1, app2, wlan binaries, web image binaries) and update them.
 */

public class OtafuActivity extends AppCompatActivity {

    private Context mContext;
    private TextView mEnteteTextView;
    /**
     * Reassigned on each wlan browse click before its folder is listed.
     */
    private File mFile = new File("/sdcard");
    private EditText mEditTextApp1;
    private EditText mEditTextApp2;
    private EditText mEditTextWlan;
    private EditText mEditTextWebImage;
    private CheckBox mCheckBoxApp1;
    private CheckBox mCheckBoxRestoreBackup;
    private CheckBox mCheckBoxWlan;
    private CheckBox mCheckBoxWebUpload;
    private Button btnBrowseAppBins;
    private Button btnBrowseWebPageImage;
    private Button btnBrowseWlan;
    private Button updateButton;
    /**
     * Static, so one value is shared by every instance of this screen. When it is not empty it
     * pre-fills the app1 field, and it is always sent to the list screen as the TitleText extra.
     */
    private static String titleText = "";
    private AlertDialog alertDialog;
    private ProgressDialog mProgressDialog;
    // Alert Dialog object
    private AlertDialog mAlertDialogServices;
    /**
     * Taken from the App object in onCreate; doMultipartPost reads the node address and id from
     * it.
     */
    private Product mProduct = null;
    private App mApp;
    /**
     * Set to true by validateInputsAndSubmit when the wlan box is ticked, even if the submit later
     * stops on a missing path.
     */
    public boolean mWLanChecked = false;
    /**
     * Unlike the other two flags, set only after the web image path has passed its check.
     */
    public boolean mWebImageChecked = false;
    public boolean mApp1Checked = false;

    // TextViews
    private TextView tvApp1;
    private TextView tvApp2;
    private TextView tvWlan;
    private TextView tvWebImage;

    @SuppressLint({"ClickableViewAccessibility", "SdCardPath"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.otafu_activity);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // setSupportActionBar must come first, or the support action bar would be null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText("OTAFU");

        mApp = (App) this.getApplication();
        mProduct = mApp.getOrgProduct();

        // Must run before any of the listeners and hide calls below, because every view field
        // stays null until initGUI has looked it up.
        initGUI();
        // The app1 listener is attached only further down, so ticking the box here does not fire
        // it, and the app views keep their layout visibility.
        mCheckBoxApp1.setChecked(true);

        // The wlan and web rows start hidden; their checkbox listeners show them once the matching
        // box is ticked.
        OtafuUtils.hide(mEditTextWebImage, btnBrowseWebPageImage, tvWebImage);
        OtafuUtils.hide(mEditTextWlan, btnBrowseWlan, tvWlan);

        // A non-empty shared titleText is restored into the app1 path field.
        if (!titleText.equals("")) {
            mEditTextApp1.setText(titleText);
        }

        /**
         * Method is used to make wlan editText, Button and TextView visible based on the check box selection.
         * @param buttonView - View of checkbox.
         * @param isChecked  - true or false.
         */
        mCheckBoxWlan
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Toggling the box only shows or hides the row; any path already typed
                        // stays in the field.
                        if (isChecked) {
                            OtafuUtils.show(mEditTextWlan,
                                    btnBrowseWlan, tvWlan);
                        } else {
                            OtafuUtils.hide(mEditTextWlan,
                                    btnBrowseWlan, tvWlan);
                        }
                    }
                });

        /**
         * Method is used to make webImages editText, Button and TextView visible based on the check box selection.
         * @param buttonView - View of checkbox.
         * @param isChecked  - true or false.
         */
        mCheckBoxWebUpload
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            OtafuUtils.show(mEditTextWebImage,
                                    btnBrowseWebPageImage, tvWebImage);
                        } else {
                            OtafuUtils.hide(mEditTextWebImage,
                                    btnBrowseWebPageImage, tvWebImage);

                        }
                    }
                });

        /**
         * Method is used to make App editText, Button and TextView visible based on the check box selection.
         * @param buttonView - View of checkbox.
         * @param isChecked  - true or false.
         */
        mCheckBoxApp1
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            OtafuUtils.show(mEditTextApp1, mEditTextApp2,
                                    btnBrowseAppBins, tvApp1, tvApp2);
                        } else {
                            OtafuUtils.hide(mEditTextApp1, mEditTextApp2,
                                    btnBrowseAppBins, tvApp1, tvApp2);
                        }
                    }
                });

        /**
         * This listener is used to launch the next activity to choose the list of available
         * files in the particular directory, if the webupload checkBox is selected.
         */
        btnBrowseWebPageImage
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Browsing is refused with a toast while the web box is unticked, even
                        // though the row is then hidden.
                        if (mCheckBoxWebUpload.isChecked()) {
                            // Names found under /sdcard are passed to the list screen, which
                            // filters them and handles folder navigation itself.
                            ArrayList<String> list = OtafuUtils.getFiles("/sdcard");
                            Intent intent = new Intent(v.getContext(),
                                    OtafuListActivity.class);
                            intent.putStringArrayListExtra("ListOfFiles", list);
                            intent.putExtra("TitleText", titleText);
                            intent.putExtra("Type", "WebImage");
                            // The code is also stored on App because OtafuListActivity reads it
                            // from there, not from the intent. It must match the code given to
                            // startActivityForResult so the result lands in the right field.
                            mApp.setOtafuRequestCode(3);
                            startActivityForResult(intent, 3);
                        } else {
                            OtafuUtils.showToast(mContext,
                                    getString(R.string.ErrorToastTextWebImage));
                        }
                    }
                });

        /** This listener is used to update the binaries which are selected.*/
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateInputsAndSubmit();
            }
        });

        /** This listener is used to launch the next activity to choose the list of available
         * files in the particular directory. */
        btnBrowseAppBins.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Code 1 selects the app pair, and onActivityResult fills both app1 and app2 from
                // its result.
                if (OtafuUtils.isChecked(mCheckBoxApp1)) {
                    ArrayList<String> list = OtafuUtils.getFiles("/sdcard");
                    Intent intent = new Intent(v.getContext(),
                            OtafuListActivity.class);
                    intent.putStringArrayListExtra("ListOfFiles", list);
                    intent.putExtra("TitleText", titleText);
                    mApp.setOtafuRequestCode(1);
                    startActivityForResult(intent, 1);
                } else {
                    OtafuUtils.showToast(mContext,
                            "Please select the app binaries");
                }
            }
        });

        /**  This listener is used to launch the next activity to choose the list of available
         * files in the particular directory. */
        btnBrowseWlan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mCheckBoxWlan.isChecked()) {
                    // Unlike the other two browse buttons, this one builds the listing itself. If
                    // /sdcard is not a directory the click does nothing.
                    mFile = new File("/sdcard");
                    if (mFile.isDirectory()) {
                        // listFiles can return null if the directory cannot be read, in which case
                        // the click does nothing.
                        File[] file = mFile.listFiles();
                        if (file == null) {
                            return;
                        }
                        ArrayList<String> list = new ArrayList<String>();

                        for (File file1 : file) {
                            // Folder names get a trailing "/" (a folder fw becomes "fw/"), which
                            // the list screen uses to tell folders from files.
                            StringBuilder sb = new StringBuilder(file1.getName());
                            if (file1.isDirectory())
                                sb.append("/");
                            list.add(sb.toString());

                        }
                        Intent intent = new Intent(v.getContext(),
                                OtafuListActivity.class);
                        intent.putStringArrayListExtra("ListOfFiles", list);
                        intent.putExtra("TitleText", titleText);
                        mApp.setOtafuRequestCode(2);
                        startActivityForResult(intent, 2);
                    }
                } else {
                    OtafuUtils.showToast(mContext,
                            "Please select the Wlan Binary");
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * This method is used to retrieve the selected binaries from the next Activity.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cases match the codes set by the browse buttons. Any result other than RESULT_OK
        // leaves the field unchanged, so backing out of the list keeps the previous path.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String strFileApp1 = data
                            .getStringExtra(CtesHTTPWF.APP1FILE_IDENTIFIER);
                    String strFileApp2 = data
                            .getStringExtra(CtesHTTPWF.APP2FILE_IDENTIFIER);
                    mEditTextApp1.setText(strFileApp1);
                    // The app2 path may come back empty when no matching app2 file was found next
                    // to the chosen app1 file.
                    mEditTextApp2.setText(strFileApp2);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    String fileWlan = data
                            .getStringExtra(CtesHTTPWF.WLANFILE_IDENTIFIER);
                    mEditTextWlan.setText(fileWlan);
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    String webPackage = data
                            .getStringExtra(CtesHTTPWF.WEBPACKAGE_IDENTIFIER);
                    mEditTextWebImage.setText(webPackage);
                }
                break;

        }
    }

    /**
     * Method is used to initialize all the components of the xml.
     */
    private void initGUI() {
        // TextView
        tvApp1 = findViewById(R.id.textViewApp1);
        tvApp2 = findViewById(R.id.textViewApp2);
        tvWlan = findViewById(R.id.textViewWlan);
        tvWebImage = findViewById(R.id.textViewWebUpload);

        // CheckBox Views
        mCheckBoxApp1 = findViewById(R.id.cbIrrigation);
        mCheckBoxRestoreBackup = findViewById(R.id.checkBoxRestoreBackup);
        mCheckBoxWlan = findViewById(R.id.checkBoxWLan);
        mCheckBoxWebUpload = findViewById(R.id.checkBoxWeb);

        // EditText Views
        mEditTextApp1 = findViewById(R.id.editTextPathApp1);
        mEditTextApp2 = findViewById(R.id.editTextPathApp2);
        mEditTextWebImage = findViewById(R.id.editTextPathWebUpload);
        mEditTextWlan = findViewById(R.id.editTextPathWlan);

        // Buttons
        btnBrowseAppBins = findViewById(R.id.buttonSelct);
        btnBrowseWebPageImage = findViewById(R.id.buttonSelectWeb);
        btnBrowseWlan = findViewById(R.id.buttonSelectWLan);
        updateButton = findViewById(R.id.buttonUpLoad);
    }

    /**
     * This method is used to do the multipart post to update the binaries.
     * @param multipart - Mapped file names and path.
     */
    private void doMultipartPost(final Map<String, File> multipart, String mUser, String mPassword) {

        // Shown before the request is built and dismissed again in each callback path below.
        mProgressDialog = ProgressDialog.show(OtafuActivity.this, "File Update", "Updating");
        String strPostUrl = null;
        String midStr = null, adStr = null;

        adStr = mProduct.mCD.getAddress();

        midStr = mProduct.mMD.getIDWeb();

        strPostUrl = ("http://" + adStr
                + "/v1/module/" + midStr + "/otafu");

        // The request starts without credentials; a 401 response leads to the credentials prompt
        // below, and the request is sent again with the ones typed there.
        MultiPartRequest multipartPost = new MultiPartRequest(strPostUrl,
                multipart, new RestTaskCallback() {
            @Override
            public void onPreRestCall() {
            }

            @Override
            public void onTaskComplete(RestResult result) {
                OtafuUtils.dismissProgressDialog(mProgressDialog);
                // Only a 200 reply shows a status dialog; any other code delivered here just
                // closes the progress dialog.
                if (result.getResponseCode() == 200) {
                    String body = result.getResponseBody();
                    String fwupdateMessage = body;
                    try {
                        // If the message cannot be extracted, the raw response body is shown
                        // instead.
                        fwupdateMessage = OtafuUtils.extractMessage(body);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    OtafuUtils
                            .showAlertDialog(OtafuActivity.this, "Status", fwupdateMessage);
                }
            }

            @Override
            public void onTaskFailure(int responseCode) {
                super.onTaskFailure(responseCode);
                OtafuUtils.dismissProgressDialog(mProgressDialog);
                // 401: the node asks for credentials
                if (401 == responseCode) {
                    // On confirmation the same multipart map is posted again with the typed
                    // credentials, which opens a new progress dialog. A further 401 leads back
                    // here and prompts again.
                    OtafuUtils.showCredentialsDialog(mContext, new OtafuCredentialsCallback() {
                        @Override
                        public void onCredentialsObtained(String user, String password) {
                            doMultipartPost(multipart, user, password);
                        }

                        @Override
                        public void onBackKeyPressed() {
                            // Backing out of the prompt ends the attempt without sending anything.
                            OtafuUtils.dismissProgressDialog(mProgressDialog);
                        }
                    });
                } else {
                    super.onTaskFailure(responseCode);
                    OtafuUtils.dismissProgressDialog(mProgressDialog);
                    StringBuilder displayMessage = new StringBuilder("There was a problem communicating with the node.");
                    displayMessage.append(". Please try again later.");
                    OtafuUtils.showFailureDialog(OtafuActivity.this, displayMessage.toString(), false);
                }
            }

            @Override
            public void onTaskFailure(Throwable executionException) {
                OtafuUtils.dismissProgressDialog(mProgressDialog);
                // A socket error shows its own message after "Connection Error."; any other
                // exception shows a generic failure text.
                if (executionException instanceof SocketException) {
                    OtafuUtils
                            .showAlertDialog(
                                    OtafuActivity.this,
                                    "Status",
                                    String.format(
                                            "Connection Error.\n %s",
                                            executionException.getMessage()));
                } else {
                    OtafuUtils
                            .showAlertDialog(OtafuActivity.this, "Status",
                                    "Firmware Update Failed");
                }
            }
        }, mUser, mPassword);
        // The request runs asynchronously, and its outcome arrives only through the callbacks
        // above.
        multipartPost.execute();
    }

    /**
     * This method is used to map each selected binary path to its file and
     * to do the multipart post to update the available binaries.
     * @param partsMap-Input file path.
     */
    private void firmwareUpdate(Map<String, String> partsMap) {

        try {
            // LinkedHashMap keeps insertion order, so the parts are sent as app1, app2, wlan,
            // webimage, as far as each was added.
            Map<String, File> multipart = new LinkedHashMap<String, File>();
            // Only File objects are built here; whether each path exists is not checked at this
            // point.
            for (Map.Entry<String, String> entry : partsMap.entrySet()) {
                String location = entry.getKey();
                File file = new File(entry.getValue());
                multipart.put(location, file);
            }
            // The first attempt carries no credentials.
            doMultipartPost(multipart, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The validateInputsAndSubmit() method get the input file paths from the editText. And load the respected input values
     * into the multipart request key-value map.
     */
    protected void validateInputsAndSubmit() {

        String strApp1FilePath, strApp2FilePath, strWebImageFilePath, strWLanFilePath;
        // The keys put into this map become the part names of the upload.
        Map<String, String> partsMap = new LinkedHashMap<>();
        strApp1FilePath = mEditTextApp1.getText().toString();
        strApp2FilePath = mEditTextApp2.getText().toString();
        strWLanFilePath = mEditTextWlan.getText().toString();
        strWebImageFilePath = mEditTextWebImage.getText().toString();

        // With no box ticked, only a toast appears and nothing is sent.
        if (!mCheckBoxWebUpload.isChecked() && !mCheckBoxApp1.isChecked()
                && !mCheckBoxWlan.isChecked()) {
            OtafuUtils.showToast(this, getString(R.string.nothingSelected));
        } else {
            try {
                // Each ticked section needs its paths, and the first missing one stops the whole
                // submit with a toast. For example, with app1 and wlan ticked and the wlan field
                // empty, app1 and app2 are already in the map, but the method returns before
                // anything is posted.
                if (OtafuUtils.isChecked(mCheckBoxApp1)) {
                    mApp1Checked = true;
                    // Both app1 and app2 paths are required together; one without the other is
                    // rejected.
                    if (!OtafuUtils.isNotNullOREmpty(strApp1FilePath,
                            strApp2FilePath)) {
                        OtafuUtils.showToast(mContext,
                                getString(R.string.bothApp1App2));
                        return;
                    } else {
                        partsMap.put("app1", strApp1FilePath);
                        partsMap.put("app2", strApp2FilePath);
                    }
                }
                if (OtafuUtils.isChecked(mCheckBoxWlan)) {
                    mWLanChecked = true;
                    if (!OtafuUtils.isNotNullOREmpty(strWLanFilePath)) {
                        OtafuUtils.showToast(mContext,
                                getString(R.string.chooseWlan));
                        return;
                    } else {
                        partsMap.put("wlan", strWLanFilePath);
                    }
                }
                if (OtafuUtils.isChecked(mCheckBoxWebUpload)) {
                    if (!OtafuUtils.isNotNullOREmpty(strWebImageFilePath)) {
                        OtafuUtils.showToast(mContext,
                                getString(R.string.chooseWebPageImage));
                        return;
                    } else {
                        mWebImageChecked = true;
                        partsMap.put("webimage", strWebImageFilePath);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Reached only when every ticked section passed its check, so the map is never empty
            // here.
            firmwareUpdate(partsMap);

        }
    }
}
