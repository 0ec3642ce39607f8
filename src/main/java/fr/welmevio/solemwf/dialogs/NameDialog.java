/*
 * Lets the user rename the product held by the application object and tells the owner's Handler
 * when done. onCreate fills the field with the current name, picks a maximum length from the
 * product type and installs the owner activity's name filter. OK writes the text straight into the
 * product and posts NAME_OK without data, so the owner has to read the new name from the product.
 * Cancel posts NAME_CANCEL without touching the product. Both paths then hide the soft keyboard.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.wfblshared.Product;

public class NameDialog extends AlertDialog {

    private EditText mNameEditText;
    private AutoCompleteTextView mSiteAutoTextView;
    /**
     * The owner activity supplies the length limit field and the input filter used on the name;
     * mApp is taken from its Application.
     */
    private BaseActivity mOwnerActivity;
    private App mApp;
    private Handler mOwnerHandler;

    public final static int NAME_OK = 0x4E414B, NAME_CANCEL = 0x4E4141;

    public NameDialog(BaseActivity ownerActivity, Handler ownerHandler) {
        super(ownerActivity);
        mOwnerActivity = ownerActivity;
        mOwnerHandler = ownerHandler;
        mApp = (App) mOwnerActivity.getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(mOwnerActivity).inflate(R.layout.name_dialog, null);

        setIcon(0);
        setTitle(R.string.ChangerNom);
        setView(view);

        view.setPadding(0, 25, 0, 25);

        setButton(BUTTON_POSITIVE, mOwnerActivity.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NameDialog.this.onClickOk();
                    }
                });

        setButton(BUTTON_NEGATIVE, mOwnerActivity.getResources().getString(R.string.annuler),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NameDialog.this.onClickCancel();
                    }
                });

        setCancelable(false);

        mNameEditText = view.findViewById(R.id.nameEditText);

        mNameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mNameEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        mNameEditText.setText(mApp.getOrgProduct().mGD.getName());

        // Puts the cursor after the existing name so that typing adds to its end.
        mNameEditText.setSelection(mNameEditText.length());

        // Types 250 and 242, and any type that Product.isBluetooth accepts, get a 15-character
        // limit; all other types get 32.
        if (mApp.getOrgProduct().mMD.getType() == 250 ||
                mApp.getOrgProduct().mMD.getType() == 242) {
            mOwnerActivity.mMaxLenghtInputFilter = 15;
        } else if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType())) {
            mOwnerActivity.mMaxLenghtInputFilter = 15;
        } else {
            mOwnerActivity.mMaxLenghtInputFilter = 32;
        }

        // The limit is stored on the owner activity before its filter is attached, and this array
        // replaces any filters the field already had.
        mNameEditText.setFilters(new InputFilter[]{mOwnerActivity.mNameInputFilter});

        mNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Asks for the soft keyboard to be shown while the name field has focus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is disabled whenever an edit leaves the field empty and is enabled again as
                // soon as it holds any character.
                Button okButton = getButton(DialogInterface.BUTTON_POSITIVE);
                String nom = mNameEditText.getText().toString();

                if (nom.length() == 0) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        });

        // The buttons exist only after the dialog has been built here, so getButton and the colour
        // changes must follow this call.
        super.onCreate(savedInstanceState);

        Button nbutton = getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mOwnerActivity, R.color.welmevio_green));

        Button pbutton = getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mOwnerActivity, R.color.welmevio_green));
    }

    private void onClickOk() {
        Message parmMsg = Message.obtain(mOwnerHandler);

        // The new name goes into the shared product before the message is posted, so the owner's
        // Handler already sees it when it runs.
        mApp.getOrgProduct().mGD.setName(mNameEditText.getText().toString());

        parmMsg.what = NAME_OK;
        parmMsg.sendToTarget();

        hideKeyboard();
    }

    private void onClickCancel() {
        Message parmMsg = Message.obtain(mOwnerHandler);

        parmMsg.what = NAME_CANCEL;
        parmMsg.sendToTarget();

        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // nothing to hide when no view has focus
        View focused = getCurrentFocus();
        if (focused != null) {
            // The focused view's window token identifies whose keyboard to hide; HIDE_NOT_ALWAYS
            // leaves a keyboard that was opened with SHOW_FORCED.
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
