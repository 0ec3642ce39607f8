/*
 * Logs a user in through two chained requests and stores the result. attemptLogin checks that both
 * fields are filled, then sends a token request with a Basic Authorization header and
 * password-grant parameters. On success the "token_type access_token" string authorizes a second
 * request whose JSON reply is saved as "user", together with the token and the set of known email
 * addresses, and a "login" UserEvent is posted on EventBus. The forgot-password dialog follows the
 * same pattern, using a client-credentials token for a request that carries the email.
 * showProgress disables both buttons and shows the app's progress indicator while requests run.
 */
package fr.welmevio.solemwf.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.PersonalActivity;
import fr.welmevio.solemwf.com.UserEvent;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import static fr.welmevio.solemwf.activities.MainActivity.mApp;

public class LoginFragment extends Fragment {

    // email addresses already used to log in
    private static ArrayList<String> adressesConnues;
    /**
     * This field and the other view fields are bound in onCreateView and wired with listeners in
     * onActivityCreated.
     */
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private TextInputLayout emailWrapper;
    private TextInputLayout passwordWrapper;
    private Button mSignInButton, mRegisterButton;
    private LinearLayout mEmailLoginForm;
    /**
     * Static, so it holds the activity of the latest onActivityCreated; every callback below reads
     * it.
     */
    private static MainActivity mActivity; // data source for context - activity
    private ImageView emailImageView, passwordImageView;
    private TextView forgotTextView;

    public LoginFragment() {
        // requires an empty constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (MainActivity) getActivity();

        // restore addresses which were typed earlier
        Set<String> mySet = mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE).getStringSet("adressesConnues", null);
        // Rebuilt from the stored set on each onActivityCreated; a null set, meaning no login has
        // been saved yet, leaves the list empty.
        adressesConnues = new ArrayList<>();
        if (mySet != null) {
            for (String s : mySet) {
                adressesConnues.add(s);
            }
        }

        // set the background image as per the screen size
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills size in pixels, and width and height become the target size when decoding
        // the background bitmap.
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Looked up in the activity's views, not in this fragment's inflated layout.
        ImageView mBackgroundImageView = (ImageView) mActivity.findViewById(R.id.background_imageView);
        mBackgroundImageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.login_background, width, height));
        mActivity.getWindow().setSoftInputMode(3);

        // green tinting for the email and password images
        emailImageView.getDrawable().mutate();
        // The drawable is mutated before tinting so the color filter applies to this view's
        // drawable only, not to the state shared with other users of the same resource.
        emailImageView.getDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
        passwordImageView.getDrawable().mutate();
        passwordImageView.getDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        // add an adapter to the email for autocomplete options
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_dropdown_item_1line, adressesConnues);
        // The adapter offers the addresses that were stored by successful logins as suggestions in
        // the email field.
        mEmailView.setAdapter(adapter);

        // set listener for sign in button
        mSignInButton.setOnClickListener(new OnClickListener() {
            // hide keypad after clicking on sign in, checks the credentials for login.
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager)
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                // getCurrentFocus can be null when no view has focus; the check keeps
                // getWindowToken from being called on null.
                if (mActivity.getCurrentFocus() != null)
                    inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                attemptLogin();
            }
        });

        mRegisterButton.setOnClickListener(new OnClickListener() {
            // go to the personal account creation
            @Override
            public void onClick(View view) {
                onClickNoAccount();
            }
        });

        forgotTextView.setOnClickListener(new OnClickListener() {
            // display forgotten password dialog
            @Override
            public void onClick(View view) {
                showForgotDialog();
            }
        });
    }

    // forgot password dialog builder
    private void showForgotDialog() {
        // Inflated with no parent, because the dialog supplies the container through setView.
        final View addView = mActivity.getLayoutInflater().inflate(R.layout.forgotpassword_dialog, null);
        final EditText mailEditText = (EditText) addView
                .findViewById(R.id.email);
        mailEditText.setFocusable(true);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        alert.setTitle(R.string.forgotenPassword);
        mailEditText.setSelection(0);
        alert.setView(addView);
        alert.setNegativeButton(R.string.annuler,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mailEditText
                                .getWindowToken(), 0);
                    }
                });

        alert.setPositiveButton(R.string.iForgotMyPassword,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        String newName = mailEditText.getText().toString();
                        // Empty input sends nothing but still hides the keyboard.
                        if (newName.length() > 0) {
                           sendPasswordForgotRequest(mailEditText.getText().toString());
                        }
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
                    }
                });

        // AlertDialog creates its buttons only once shown, so every getButton call comes after
        // show().
        final AlertDialog aDlg = alert.show();
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        final Button okBtn = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // Starts disabled because the field is empty; the watcher below enables it when the text
        // is non-empty and disables it again when the text is cleared.
        okBtn.setEnabled(false);

        mailEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Button okButton = aDlg
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                String newName = mailEditText.getText().toString();
                if (newName.length() == 0) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
        Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mActivity, R.color.redcolor));

    }

    // send the forgot password request to the server
    private void sendPasswordForgotRequest(final String value) {
        // The indicator stays up across both chained requests; every success and error path below
        // ends with showProgress(false).
        showProgress(true);

        final WebRequest tokenReq = WebConstants.createWebRequest(mActivity, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply carrying an "err" key is treated like a failed request, even when the
                // response itself arrives through the success listener.
                if (response.opt("err") != null) {
                    showProgress(false);
                    mApp.mInfoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                } else {
                    String tokenRecup = "";
                    try {
                        // For example, token_type "Bearer" and access_token "abc" give "Bearer
                        // abc"; if either key is missing the token stays empty and the second
                        // request is still sent.
                        tokenRecup = response.getString("token_type") + " " + response.getString("access_token");
                    } catch (JSONException e) {
                        // do nothing
                    }
                    String tokenToSave = tokenRecup;
                    // Passes 23 to createWebRequest, and runs only after the first request has
                    // succeeded.
                    final WebRequest request = WebConstants.createWebRequest(mActivity, 23, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showProgress(false);
                            showSuccessPopup();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showProgress(false);
                            mApp.mInfoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", tokenToSave);
                    request.addHeaders(headers);
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // The address typed in the dialog is sent in the request body.
                        jsonObj.put("email", value);
                    } catch (JSONException e) {
                        // do nothing
                    }
                    request.addParams(jsonObj);
                    mApp.addToRequestQueue(request);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                mApp.mInfoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
            }
        });


        HashMap<String, String> headers = new HashMap<>();
        try {
            // Builds the header as "Basic " followed by the Base64 of the resource string's UTF-8
            // bytes; NO_WRAP keeps the encoding on one line, since a header value cannot contain
            // line breaks.
            headers.put("Authorization", "Basic " + Base64.encodeToString(getResources().getString(R.string.codeUtf8_prod).getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        tokenReq.addHeaders(headers);
        JSONObject jsonObj = new JSONObject();
        try {
            // A client-credentials grant obtains a token without any user's password, which the
            // forgot-password call needs because the user is not logged in.
            jsonObj.put("grant_type", "client_credentials");
            jsonObj.put("scope", "*");
        } catch (JSONException e) {
            // do nothing
        }
        tokenReq.addParams(jsonObj);
        mApp.addToRequestQueue(tokenReq);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        mEmailLoginForm = (LinearLayout) view.findViewById(R.id.email_login_form);
        // An alpha of 204 out of 255 leaves the form background about 80% opaque over the
        // background image.
        mEmailLoginForm.getBackground().setAlpha(204);
        emailImageView = (ImageView) view.findViewById(R.id.email_imageView);
        passwordImageView = (ImageView) view.findViewById(R.id.password_imageView);
        mEmailView = (AutoCompleteTextView) view.findViewById(R.id.email);
        mPasswordView = (EditText) view.findViewById(R.id.password);
        emailWrapper = (TextInputLayout) view.findViewById(R.id.emailWrapper);
        passwordWrapper = (TextInputLayout) view.findViewById(R.id.passwordWrapper);
        mSignInButton = (Button) view.findViewById(R.id.sign_in_button);
        mRegisterButton = (Button) view.findViewById(R.id.register_button);
        forgotTextView = (TextView) view.findViewById(R.id.forgotTextView);
        return view;
    }

    // to ensure hiding the progress bar on the login screen.
    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the buttons and hides the indicator when the fragment comes back, for example
        // after returning from PersonalActivity.
        showProgress(false);
    }

    // validate the form and log in
    public void attemptLogin() {
        // Reset errors.
        emailWrapper.setError(null);
        passwordWrapper.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // cancel marks a failed check, and focusView records the field that should receive focus.
        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            passwordWrapper.setError(getString(R.string.errorRequiredField));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that an email address was entered.
        if (TextUtils.isEmpty(email)) {
            // The email is checked after the password, so when both are empty focusView ends on
            // the email field, which is the first field in the form.
            emailWrapper.setError(getString(R.string.errorRequiredField));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and send the login request.
            showProgress(true);

            // Passes 1 to createWebRequest, the same value used for the token request in
            // sendPasswordForgotRequest.
            final WebRequest tokenReq = WebConstants.createWebRequest(mActivity, 1, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.opt("err") != null) {
                        showProgress(false);
                        mApp.mInfoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                    } else {
                        String tokenRecup = "";
                        try {
                            tokenRecup = response.getString("token_type") + " " + response.getString("access_token");
                        } catch (JSONException e) {
                            // do nothing
                        }
                        String tokenToSave = tokenRecup;
                        // Passes 6 to createWebRequest; it is authorized with the token obtained
                        // above, and its reply becomes the stored "user".
                        WebRequest request = WebConstants.createWebRequest(mActivity, 6, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    showProgress(false);
                                    mApp.mInfoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                } else {
                                    SharedPreferences sharedprefs = mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedprefs.edit();
                                    editor.putString("user", response.toString());
                                    // The HashSet removes repeats, so logging in twice with the
                                    // same address stores it once, although the in-memory list
                                    // holds it twice until the next onActivityCreated.
                                    adressesConnues.add(email);
                                    Set<String> set = new HashSet<>();
                                    set.addAll(adressesConnues);
                                    editor.putStringSet("adressesConnues", set);
                                    // The token is saved only here, after both requests succeed;
                                    // LibrariesFragment treats a non-empty "token" as logged in.
                                    editor.putString("token", tokenToSave);
                                    editor.commit();
                                    // Hides the indicator directly and then posts the login event.
                                    mApp.mInfoManager.hide();
                                    notifieUser();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showProgress(false);
                                mApp.mInfoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Authorization", tokenToSave);
                        request.addHeaders(headers);
                        mApp.addToRequestQueue(request);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showProgress(false);
                    // A ServerError with status 500 shows the wrong-credentials message and any
                    // other status shows the connection message; a ServerError without a
                    // networkResponse shows no popup at all.
                    if (error instanceof ServerError) {
                        if (error.networkResponse != null) {
                            switch (error.networkResponse.statusCode) {
                                case 500:
                                    mApp.mInfoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorWrongLoginPasswordCombo));
                                    break;
                                default:
                                    mApp.mInfoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        }
                    } else {
                        mApp.mInfoManager.showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                    }
                }
            });

            HashMap<String, String> headers = new HashMap<>();
            try {
                // Same Basic header as in sendPasswordForgotRequest, read here through the
                // activity's resources.
                headers.put("Authorization", "Basic " + Base64.encodeToString(mActivity.getResources().getString(R.string.codeUtf8_prod).getBytes("UTF-8"), Base64.NO_WRAP));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
            tokenReq.addHeaders(headers);
            JSONObject jsonObj = new JSONObject();
            try {
                // Password grant: the typed email is sent as username along with the password to
                // obtain the user's token.
                jsonObj.put("grant_type", "password");
                jsonObj.put("username", email);
                jsonObj.put("password", password);
            } catch (JSONException e) {
                // do nothing
            }
            tokenReq.addParams(jsonObj);
            mApp.addToRequestQueue(tokenReq);
        }
    }


    // show progress bar. also enables and disables view on the fragment accordingly.
    public void showProgress(boolean show) {
        // Both buttons are dimmed to half opacity and disabled while a request runs, so they
        // cannot be pressed again.
        mSignInButton.setEnabled(!show);
        mRegisterButton.setEnabled(!show);
        mSignInButton.setAlpha(show ? 0.5f : 1);
        mRegisterButton.setAlpha(show ? 0.5f : 1);
        if (show)
            mApp.mInfoManager.showProgress(mActivity);
        else
            mApp.mInfoManager.hide();
    }

    // notify login event
    public static void notifieUser() {
        // Static and uses no fragment state; it posts on the default EventBus for any subscriber.
        EventBus.getDefault().post(new UserEvent("login"));
    }

    // go to personal activity for account creation
    public void onClickNoAccount() {
        Intent myIntent = new Intent(mActivity, PersonalActivity.class);
        // The same value 3 is sent as the "requestType" extra and used as the request code.
        myIntent.putExtra("requestType", 3);
        startActivityForResult(myIntent, 3);
        mActivity.overridePendingTransition(R.anim.slide_in,
                R.anim.slide_out);
    }

    // notify success of forgot password request to the user
    private void showSuccessPopup() {
        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
        // Not cancelable, so the message is closed only through the OK button.
        adb.setCancelable(false);
        adb.setTitle(R.string.motdepasse);
        adb.setMessage(R.string.forgottenPasswordRequestSent);
        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alert = adb.show();
        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
    }
}
