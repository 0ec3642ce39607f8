/*
 * Shows a form for a person's name, address, postal code, email and password, prefilled from a
 * JSON object passed in the launching intent, and sends it to the server when the validate button
 * is tapped. The integer extra "requestType" chooses what validation does: 3 chains a
 * client-credentials token, customer creation, a password login and a user fetch; 4 creates a
 * customer with the stored token and then sends a follow-up request linking it to the stored
 * user's id; 20 sends the edited user; any other value cancels. Shared preferences under the app
 * key hold the token, the signed-in user and the set of known email addresses.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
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

/**
 * Every server call goes through WebConstants.createWebRequest and mApp.addToRequestQueue, so the
 * listeners run later, after attemptValidate has returned and the progress indicator is already
 * showing.
 */
public class PersonalActivity extends BaseActivity {

    public static final int PERSONAL_ACTIVITY = 16962;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etAddress;
    private EditText etCity;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etPostalCode;
    /**
     * Loaded from preferences in onCreate and written back with the new email after a successful
     * signup; it is static, so it is shared by every instance of this activity.
     */
    private static ArrayList<String> adressesConnues;
    /**
     * Holds the user being edited; onCreate fills it from the "personal" extra and attemptValidate
     * overwrites its fields with the form values before sending it.
     */
    private JSONObject personalUser;
    /**
     * Copied from the "requestType" intent extra; it selects the branch in attemptValidate and,
     * when 20, makes the password optional.
     */
    private int requestType;
    private TextView mEnteteTextView;
    private Button mValidateButton;

    /**
     * Builds the toolbar, the validate button, the known-address list and the form, then prefills
     * the fields when the incoming user has an id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow behaves exactly like the system back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.personalInformation);

        mValidateButton = (Button) findViewById(R.id.validate_button);
        mValidateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before validating so that error popups and progress are
                // not covered by it.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // check if no view has focus:
                View focused = getCurrentFocus();
                // getCurrentFocus returns null when no view has focus, and there is then no window
                // token to pass.
                if (focused != null) {
                    inputManager.hideSoftInputFromWindow(
                            focused.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS
                    );
                }
                attemptValidate();
            }
        });



        // Remplissage de la liste des adresses
        Set<String> dataSet = mThisActivity.
                getSharedPreferences(BaseActivity.mApp.getKey(), 0)
                .getStringSet("adressesConnues", null);
        // Rebuilt from scratch on each creation; if the preference has never been written,
        // getStringSet returns the null default and the list stays empty.
        adressesConnues = new ArrayList<>();
        if(dataSet!=null){
            // The stored value is a set, so the list order follows the set's iteration order and
            // holds no duplicates.
            for (String s : dataSet) {
                adressesConnues.add(s);
            }
        }
        TextView title = (TextView) findViewById(R.id.title);
        // The welcome string is a format pattern whose placeholder receives the app name.
        title.setText(String.format(getString(R.string.welcomeToTheWelmevioApp), getString(R.string.app_name)));

        etFirstName = (EditText) findViewById(R.id.register_form_first_name);
        etLastName = (EditText) findViewById(R.id.register_form_last_name);
        etAddress = (EditText) findViewById(R.id.register_form_address);
        etCity = (EditText) findViewById(R.id.register_form_city);
        etPostalCode = (EditText) findViewById(R.id.register_form_postal_code);
        etEmail = (EditText) findViewById(R.id.register_form_email);
        etPassword = (EditText) findViewById(R.id.register_form_password);

        Drawable d = ((ImageView) findViewById(R.id.form_imageView_1)).getDrawable();
        // mutate gives this view its own drawable state, so the green color filter does not tint
        // other views that share the same drawable resource.
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
        d = ((ImageView) findViewById(R.id.form_imageView_2)).getDrawable();
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
        d = ((ImageView) findViewById(R.id.form_imageView_3)).getDrawable();
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
        d = ((ImageView) findViewById(R.id.form_imageView_4)).getDrawable();
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        // Keeps the keyboard closed when the screen opens, even if a text field takes initial
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Defaults to 0 when the extra is missing, which reaches the default branch in
        // attemptValidate and cancels.
        requestType = getIntent().getExtras().getInt("requestType", 0);
        String perso = getIntent().getExtras().getString("personal", "");
        // An empty or absent "personal" extra means a new user, so an empty JSON object is used
        // and every field starts blank.
        if (perso.isEmpty()) {
            personalUser = new JSONObject();
        } else {
            try {
                personalUser = new JSONObject(perso);
            } catch (JSONException e) {
            }
        }
        // A missing "id" key leaves id as the empty string, which is treated the same as a new
        // user.
        String id = "";
        try {
            id = personalUser.getString("id");
        } catch (JSONException e) {
        }
        // With an existing id the welcome block is hidden and each field is filled on its own, so
        // one missing key leaves only that field blank.
        if (!id.isEmpty()) {
            findViewById(R.id.welcome_layout).setVisibility(View.GONE);
            try {
                etFirstName.setText(personalUser.getString("firstName"));
            } catch (JSONException e) {
            }
            try {
                etLastName.setText(personalUser.getString("lastName"));
            } catch (JSONException e) {
            }
            try {
                etAddress.setText(personalUser.getString("addressLine1"));
            } catch (JSONException e) {
            }
            try {
                etCity.setText(personalUser.getString("city"));
            } catch (JSONException e) {
            }
            try {
                etPostalCode.setText(personalUser.getString("postalCode"));
            } catch (JSONException e) {
            }
            try {
                // Email is locked for an existing user, so it can be shown but not edited; if the
                // key is missing the field stays editable.
                etEmail.setText(personalUser.getString("email"));
                etEmail.setFocusable(false);
                etEmail.setClickable(false);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Validates the required fields, copies the form into personalUser and then starts the request
     * chain chosen by requestType; all results arrive asynchronously in Volley listeners.
     */
    public void attemptValidate() {

        // Réinitialisation des erreurs.
        etFirstName.setError(null);
        // Clearing every error first removes any markers left by a previous failed attempt before
        // the fields are checked again.
        etLastName.setError(null);
        etAddress.setError(null);
        etCity.setError(null);
        etPostalCode.setError(null);
        etEmail.setError(null);
        etPassword.setError(null);

        // The checks below run from the bottom field upward and each failure overwrites focusView,
        // so the topmost invalid field gets focus; for example, with first name and email both
        // empty, focusView ends on first name.
        boolean cancel = false;
        View focusView = null;

        // On vérifie si le champ mot de passe est rentré
        if (TextUtils.isEmpty(etPassword.getText().toString())&&requestType!=20) {
            // Password is required except for request type 20, where an empty password means the
            // current one is kept.
            etPassword.setError(getString(R.string.errorRequiredField));
            focusView = etPassword;
            cancel = true;
        }

        // On vérifie si le champ adresse mail est rentré
        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            etEmail.setError(getString(R.string.errorRequiredField));
            focusView = etEmail;
            cancel = true;
        }
        // On vérifie si le champ nom est rentré
        if (TextUtils.isEmpty(etLastName.getText().toString())) {
            etLastName.setError(getString(R.string.errorRequiredField));
            focusView = etLastName;
            cancel = true;
        }
        // On vérifie si le champ prénom est rentré
        if (TextUtils.isEmpty(etFirstName.getText().toString())) {
            etFirstName.setError(getString(R.string.errorRequiredField));
            focusView = etFirstName;
            cancel = true;
        }


        // When cancel is true at least one check has set focusView, so it is never null here.
        if (cancel) {
            // Cancel Arg && focus on first view with error.
            focusView.requestFocus();
        } else {
            // Pas d'erreurs, on procede à l'inscription et à la connexion.
            String savedId = "";
            // savedId is read before the form values are copied in.
            try {
                savedId = personalUser.getString("id");
            } catch (JSONException e) {
            }
            // Each put is wrapped separately so that a failure on one key does not skip the
            // remaining keys.
            try {
                personalUser.put("firstName", etFirstName.getText().toString());
            } catch (JSONException e) {
            }
            try {
                personalUser.put("lastName", etLastName.getText().toString());
            } catch (JSONException e) {
            }
            try {
                personalUser.put("addressLine1", etAddress.getText().toString());
            } catch (JSONException e) {
            }
            try {
                personalUser.put("city", etCity.getText().toString());
            } catch (JSONException e) {
            }
            try {
                personalUser.put("postalCode", etPostalCode.getText().toString());
            } catch (JSONException e) {
            }
            try {
                personalUser.put("email", etEmail.getText().toString());
            } catch (JSONException e) {
            }

            // An empty password removes the key entirely, so an update (type 20) sends no password
            // field rather than an empty one.
            if (!etPassword.getText().toString().isEmpty()) {
                try {
                    personalUser.put("password", etPassword.getText().toString());
                } catch (JSONException e) {
                }
            } else {
                personalUser.remove("password");
            }
            // Types 3, 4 and 20 each start a server chain and show progress; any other value ends
            // the activity with RESULT_CANCELED without contacting the server.
            switch (this.requestType) {
                case 3: {
                    // Step one of signup: request type 1 is sent with a Basic header and a
                    // client_credentials body, and its response supplies the token used for
                    // customer creation.
                    final WebRequest request = WebConstants.createWebRequest(mThisActivity, 1, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response carries an "err" key when the server reports a failure;
                            // any such error is shown as the connectivity popup.
                            if (response.opt("err") != null) {
                                mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            } else {
                                String tokenRecup = "";
                                try {
                                    // Builds the Authorization value as type, space, token; for
                                    // example token_type "Bearer" and access_token "abc" give
                                    // "Bearer abc". If either key is missing the value stays
                                    // empty.
                                    tokenRecup = response.getString("token_type") + " " + response.getString("access_token");
                                } catch (JSONException e) {
                                }
                                // Step two: request type 3 creates the customer with the form
                                // data, authorized by the client token from step one.
                                WebRequest request2 = WebConstants.createWebRequest(mThisActivity, 3, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (response.opt("err") != null) {
                                            JSONObject error = response.optJSONObject("err");
                                            // A "model_validation_error" code is reported as the
                                            // email already being in use, with the entered email
                                            // inserted into the message; any other error code gets
                                            // the generic connectivity popup.
                                            if (error.opt("code") != null && error.opt("code").equals("model_validation_error")) {
                                                try {
                                                    mApp.mInfoManager.showPopupCross(mThisActivity, String.format(mThisActivity.getString(R.string.errorEmailAlreadyInUse), personalUser.getString("email")));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                            }
                                        } else {
                                            // Step three: once the customer exists, request type 1
                                            // is sent again with a password grant to log the new
                                            // account in with the entered email and password.
                                            WebRequest request3 = WebConstants.createWebRequest(mThisActivity, 1, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    if (response.opt("err") != null) {
                                                        // The account already exists at this point, so a
                                                        // failed login still ends in the success dialog; the
                                                        // stored user and token are then left unchanged.
                                                        showSuccessPopup();
                                                    } else {
                                                        String tokenRecup = "";
                                                        try {
                                                            tokenRecup = response.getString("token_type") + " " + response.getString("access_token");
                                                        } catch (JSONException e) {
                                                        }
                                                        // Copied into a final local so the nested listener
                                                        // can put it in the header and save it to
                                                        // preferences.
                                                        final String tokenToSave3 = tokenRecup;
                                                        final SharedPreferences sharedprefs = mThisActivity.getSharedPreferences(BaseActivity.mApp.getKey(), 0);
                                                        // Step four: request type 6 is sent with the user
                                                        // token, and its response is stored as the signed-in
                                                        // user.
                                                        WebRequest request = WebConstants.createWebRequest(mThisActivity, 6, new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject response) {
                                                                if (response.opt("err") != null) {
                                                                    showSuccessPopup();
                                                                } else {
                                                                    try {
                                                                        // Saves the user JSON, the token and the known
                                                                        // addresses together in one editor, so a later
                                                                        // screen finds all three or none.
                                                                        SharedPreferences.Editor editor = sharedprefs.edit();
                                                                        editor.putString("user", response.toString());
                                                                        // The email is appended to the static list and the
                                                                        // list is copied into a HashSet before saving, so an
                                                                        // email already known is stored only once.
                                                                        adressesConnues.add(personalUser.getString("email"));
                                                                        Set<String> set = new HashSet<>();
                                                                        set.addAll(adressesConnues);
                                                                        editor.putStringSet("adressesConnues", set);
                                                                        editor.putString("token", tokenToSave3);
                                                                        // commit writes synchronously, so the values are on
                                                                        // disk before the success dialog posts the login
                                                                        // event.
                                                                        editor.commit();
                                                                        showSuccessPopup();
                                                                    } catch (JSONException e) {
                                                                    }
                                                                }
                                                            }
                                                        }, new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // A network failure while fetching the user still
                                                                // shows success, since the account was created in
                                                                // step two.
                                                                showSuccessPopup();
                                                            }
                                                        });
                                                        HashMap<String, String> headers = new HashMap<>();
                                                        headers.put("Authorization", tokenToSave3);
                                                        request.addHeaders(headers);
                                                        mApp.addToRequestQueue(request);
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    showSuccessPopup();
                                                }
                                            });
                                            // The login uses the same Basic credentials as step
                                            // one, taken from a string resource; NO_WRAP keeps the
                                            // encoded value on one line, as a header value needs.
                                            HashMap<String, String> headers3 = new HashMap<>();
                                            try {
                                                headers3.put("Authorization", "Basic " + Base64.encodeToString((mThisActivity.getResources().getString(R.string.codeUtf8_prod)).
                                                        getBytes("UTF-8"), Base64.NO_WRAP));
                                            } catch (UnsupportedEncodingException e) {
                                            }
                                            request3.addHeaders(headers3);
                                            JSONObject objectToSend2 = new JSONObject();
                                            try {
                                                objectToSend2.put("grant_type", "password");
                                                // Username and password are read from the form again
                                                // rather than from personalUser; they hold the same
                                                // values here.
                                                objectToSend2.put("username", etEmail.getText().toString());
                                                objectToSend2.put("password", etPassword.getText().toString());
                                            } catch (JSONException e) {
                                            }
                                            request3.addParams(objectToSend2);
                                            mApp.addToRequestQueue(request3);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A transport failure during customer creation is shown
                                        // with the same popup as a server-side error.
                                        mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                    }
                                });
                                // This header and body set-up runs inside step one's success
                                // listener, after the token is known; request2 is queued only from
                                // here.
                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("Authorization", tokenRecup);
                                request2.addHeaders(headers);
                                // The server expects the user object nested under a "customer"
                                // key.
                                JSONObject objectToSend = new JSONObject();
                                try {
                                    objectToSend.put("customer", personalUser);
                                } catch (JSONException e) {
                                }
                                request2.addParams(objectToSend);
                                mApp.addToRequestQueue(request2);

                                // Progress is shown again after queueing request2;
                                // showSuccessPopup or the error popups are what hide or replace
                                // it.
                                mApp.mInfoManager.showProgress(mThisActivity);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                    // Same Basic header as the login step, built from the string resource and
                    // encoded as UTF-8 bytes.
                    HashMap<String, String> headers = new HashMap<>();
                    try {
                        headers.put("Authorization", "Basic " + Base64.encodeToString((this.getResources().getString(R.string.codeUtf8_prod)).
                                getBytes("UTF-8"), Base64.NO_WRAP));
                    } catch (UnsupportedEncodingException e) {
                    }
                    request.addHeaders(headers);
                    JSONObject objectToSend = new JSONObject();
                    try {
                        // client_credentials with scope "*" asks for an application token rather
                        // than a user token, which lets step two create an account before anyone
                        // is logged in.
                        objectToSend.put("grant_type", "client_credentials");
                        objectToSend.put("scope", "*");
                    } catch (JSONException e) {
                    }
                    request.addParams(objectToSend);
                    mApp.addToRequestQueue(request);

                    // Progress appears as soon as the first request is queued, before any listener
                    // runs.
                    mApp.mInfoManager.showProgress(this.mThisActivity);

                    break;
                }
                case 4: {
                    // Creates a customer using the token of the user already signed in, read from
                    // preferences.
                    final WebRequest request = WebConstants.createWebRequest(mThisActivity, 3, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The error handling matches step two of signup: a validation error
                            // means the email is taken, anything else is reported as connectivity.
                            if (response.opt("err") != null) {
                                JSONObject error = response.optJSONObject("err");
                                if (error.opt("code") != null && error.opt("code").equals("model_validation_error")) {
                                    try {
                                        mApp.mInfoManager.showPopupCross(mThisActivity, String.format(mThisActivity.getString(R.string.errorEmailAlreadyInUse), personalUser.getString("email")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                }
                            } else {
                                try {
                                    // On success, request type 4 is sent with the new customer's
                                    // id from the creation response and the signed-in user's id as
                                    // professionalId.
                                    WebRequest request = WebConstants.createWebRequest(mThisActivity, 4, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            if (response.opt("err") != null) {
                                                mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                            } else {
                                                // RESULT_OK is returned to the caller only after
                                                // this second request succeeds; any earlier failure
                                                // keeps the activity open with a popup.
                                                setResult(Activity.RESULT_OK);
                                                finish();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                                        }
                                    });
                                    HashMap<String, String> headers = new HashMap<>();
                                    // An empty string is sent as the Authorization value when no
                                    // token has been saved.
                                    String tokenRecup = mThisActivity.getSharedPreferences(BaseActivity.mApp.getKey(), 0).getString("token", "");
                                    headers.put("Authorization", tokenRecup);
                                    request.addHeaders(headers);
                                    JSONObject objectToSend = new JSONObject();
                                    // The stored "user" preference must hold a JSON object with an
                                    // "id"; if it cannot be parsed, the outer catch skips this
                                    // request and no progress is shown for it.
                                    String myId = new JSONObject(mThisActivity.getSharedPreferences(BaseActivity.mApp.getKey(), 0).getString("user", "")).getString("id");
                                    try {
                                        objectToSend.put("customerId", response.getString("id"));
                                        objectToSend.put("professionalId", myId);
                                    } catch (JSONException e) {
                                    }
                                    request.addParams(objectToSend);
                                    mApp.addToRequestQueue(request);

                                    mApp.mInfoManager.showProgress(mThisActivity);
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                    HashMap<String, String> headers = new HashMap<>();
                    // Reads the saved user token at tap time, so a token stored by a previous
                    // signup in this app is reused here.
                    String tokenRecup = mThisActivity.getSharedPreferences(BaseActivity.mApp.getKey(), 0).getString("token", "");
                    headers.put("Authorization", tokenRecup);
                    request.addHeaders(headers);
                    JSONObject objectToSend = new JSONObject();
                    // The whole personalUser object, including any id it came with, is sent under
                    // "customer".
                    try {
                        objectToSend.put("customer", personalUser);
                    } catch (JSONException e) {
                    }
                    request.addParams(objectToSend);
                    mApp.addToRequestQueue(request);

                    mApp.mInfoManager.showProgress(mThisActivity);


                    break;
                }
                case 20: {
                    // Sends the edited user under a "user" key with request type 20, authorized by
                    // the stored token.
                    final WebRequest request = WebConstants.createWebRequest(mThisActivity, 20, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.opt("err") != null) {
                                mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            } else {
                                // The server response is taken as the updated user object.
                                JSONObject newUser = response;
                                try {
                                    SharedPreferences sharedprefs = mThisActivity.getSharedPreferences(BaseActivity.mApp.getKey(), 0);
                                    JSONObject savedUser = new JSONObject(sharedprefs.getString("user", ""));
                                    // The stored user is replaced only when the edited user has
                                    // the same id, so editing another account leaves the signed-in
                                    // user's saved record unchanged.
                                    if (savedUser.get("id").equals(newUser.get("id"))) {
                                        SharedPreferences.Editor editor = sharedprefs.edit();
                                        editor.putString("user", newUser.toString());
                                        editor.commit();
                                    }
                                    // The updated user JSON is returned to the caller as the
                                    // "user" extra; the activity stays open and only a check popup
                                    // is shown.
                                    setResult(Activity.RESULT_OK, new Intent().putExtra("user", newUser.toString()));
                                    mApp.mInfoManager.showPopupCheck(mThisActivity, "");
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                    HashMap<String, String> headers = new HashMap<>();
                    // Same stored-token lookup as type 4; the update is sent whether or not a
                    // token exists.
                    String tokenRecup = mThisActivity.getSharedPreferences(BaseActivity.mApp.getKey(), 0).getString("token", "");
                    headers.put("Authorization", tokenRecup);
                    request.addHeaders(headers);
                    JSONObject objectToSend = new JSONObject();
                    try {
                        // When the password field was left empty the key was removed above, so the
                        // request carries no password.
                        objectToSend.put("user", personalUser);
                    } catch (JSONException e) {
                    }
                    request.addParams(objectToSend);
                    mApp.addToRequestQueue(request);

                    mApp.mInfoManager.showProgress(mThisActivity);
                    break;
                }
                default: {
                    // Any request type other than 3, 4 or 20 closes the screen without sending
                    // anything, with RESULT_CANCELED.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Ends every signup path after customer creation: hides progress, announces a login on the
     * event bus and shows a dialog whose OK button returns RESULT_OK and finishes.
     */
    private void showSuccessPopup() {
        mApp.mInfoManager.hide();
        // Posting the "login" event lets subscribers elsewhere react even when the login or user
        // fetch failed, since this method is also called on those paths.
        EventBus.getDefault().post(new UserEvent("login"));
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot dismiss it; the only way out is OK,
        // which also sets the result.
        adb.setCancelable(false);
        adb.setTitle(R.string.accountCreatedSuccessfullyTitle);
        adb.setMessage(R.string.accountCreatedSuccessfullyMessage);
        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // getButton returns the button only once the dialog has been shown, so the text color is
        // applied after show.
        AlertDialog popup = adb.show();
        Button pbutton = popup.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

}
