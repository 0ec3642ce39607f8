/*
 * Lets the user choose a map location for the current product and save it onto that product. Three
 * candidate locations compete: productLocation is rebuilt from what the product already stores,
 * selectedLocation comes from a search suggestion or a long-press, and myLocation is the
 * reverse-geocoded device position. updateSelectedLocation shows the first non-null one in that
 * order and shows the OK button only for an unsaved choice. Typing starts a GetLocations geocoder
 * search that refills the autocomplete list, while long-presses and device fixes start
 * GetLocationFromMap reverse lookups. The map arrives asynchronously in onMapReady, which settles
 * permission and GPS before initMap registers the map listeners.
 */
package fr.welmevio.solemwf.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.GeneralData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the map-ready callback in onCreate and, from initMap, as the long-click,
 * my-location-change and my-location-button listener, so all four callbacks run on the main thread
 * against the same fields.
 */
public class MapActivity extends WFBLActivity implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Null until onMapReady assigns it; the OK-button and suggestion-click handlers dereference
     * it, so they rely on the map having been delivered first.
     */
    private GoogleMap mMap;
    /**
     * Holds the one marker currently drawn; every redraw calls mMap.clear() before adding a new
     * one, and the my-location button sets it back to null.
     */
    private Marker marker;
    private Button okButton;
    /**
     * Unsaved choice from a search suggestion or a long-press reverse lookup; it outranks
     * myLocation both in the panel and when OK is pressed.
     */
    private Address selectedLocation;
    /**
     * Non-null means the panel shows the product's saved location and OK stays hidden; any new
     * choice sets it to null so OK reappears.
     */
    private Address productLocation;
    private TextView locationTitle;
    private TextView locationInfo;
    private AutoCompleteTextView address;
    /**
     * Built on the same list object as adresses, so changes to adresses followed by
     * notifyDataSetChanged are what the dropdown shows.
     */
    private CustomArrayAdapter mAdapter;
    /**
     * Shared result list: GetLocations refills it and the suggestion click reads it by position.
     */
    private ArrayList<Address> adresses;
    /**
     * Only the latest address search is kept; each keystroke cancels the previous task so late
     * results from older text are not shown.
     */
    private GetLocations mGetLocations;
    private SupportMapFragment mapFragment;
    /**
     * Separate slots for long-press and device-fix lookups, so a new fix does not cancel a pending
     * long-press lookup or the reverse.
     */
    private GetLocationFromMap mGetLocationFromMap;
    private GetLocationFromMap mGetMyLocationFromMap;
    /**
     * First reverse-geocoded address of the latest device fix; it is also handed to GetLocations
     * to bias the search area.
     */
    private Address myLocation;

    /**
     * Request code for the system location-settings screen; onActivityResult matches it and calls
     * initMap.
     */
    static final int GPS_REQ = 5555;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // Toolbar
        Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's navigation icon behaves like the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Entete
        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.location);

        // Inherited setup from WFBLActivity, called before any of this screen's own views are
        // wired.
        initRunnableStatusDetect();

        // Must exist before the adapter is built and before the first text change, since both read
        // it.
        adresses = new ArrayList<Address>();

        locationTitle = (TextView)findViewById(R.id.locationTitle);
        locationInfo = (TextView)findViewById(R.id.locationInfo);

        okButton = (Button)findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden and disabled at once so a second tap cannot save again while the update
                // runs; updateSelectedLocation decides visibility again afterwards.
                okButton.setEnabled(false);
                okButton.setVisibility(View.GONE);
                // selectedLocation wins over myLocation; if both are null nothing is saved and the
                // button simply stays hidden.
                if (selectedLocation != null){
                    // The location is saved locally first, so it stays stored even when the remote
                    // update below fails.
                    mApp.getOrgProduct().mGD.setLocation(selectedLocation);
                    DataManager.saveProduct(mApp.getOrgProduct());

                    // The remote update runs only when the product reports itself compatible and a
                    // non-empty "token" is stored under the app key; a missing token reads as ""
                    // and falls to the local-only branch.
                    if (mApp.getOrgProduct().isIJCCompatible() && !mThisActivity.getSharedPreferences(mApp.getKey(),   MODE_PRIVATE).getString("token", "").isEmpty()) {
                        mApp.mInfoManager.showProgress(mThisActivity);
                        // The first Runnable runs on success, the second on failure; only success
                        // redraws the marker from the product's saved data.
                        updateIJCLocation(mApp.getOrgProduct(), new Runnable() {
                            @Override
                            public void run() {
                                mApp.mInfoManager.showPopupCheck(mThisActivity, "");

                                // Rebuilt from the product rather than reusing selectedLocation,
                                // so the marker and label show what was actually stored; a
                                // non-null productLocation then makes updateSelectedLocation show
                                // the product name and hide OK.
                                productLocation = new Address(Locale.getDefault());
                                productLocation.setAddressLine(0, mApp.getOrgProduct().mGD.getLocationLabel());
                                productLocation.setLatitude(mApp.getOrgProduct().mGD.getLatitude());
                                productLocation.setLongitude(mApp.getOrgProduct().mGD.getLongitude());
                                mMap.clear();
                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);

                                updateSelectedLocation();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            }
                        });

                    } else {
                        // Same redraw as the success path, without the remote step.
                        productLocation = new Address(Locale.getDefault());
                        productLocation.setAddressLine(0, mApp.getOrgProduct().mGD.getLocationLabel());
                        productLocation.setLatitude(mApp.getOrgProduct().mGD.getLatitude());
                        productLocation.setLongitude(mApp.getOrgProduct().mGD.getLongitude());
                        mMap.clear();
                        marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);

                        updateSelectedLocation();
                    }
                }else if (myLocation != null){
                    mApp.getOrgProduct().mGD.setLocation(myLocation);
                    DataManager.saveProduct(mApp.getOrgProduct());

                    if (mApp.getOrgProduct().isIJCCompatible() && !mThisActivity.getSharedPreferences(mApp.getKey(),   MODE_PRIVATE).getString("token", "").isEmpty()) {
                        mApp.mInfoManager.showProgress(mThisActivity);
                        updateIJCLocation(mApp.getOrgProduct(), new Runnable() {
                            @Override
                            public void run() {
                                mApp.mInfoManager.showPopupCheck(mThisActivity, "");

                                productLocation = new Address(Locale.getDefault());
                                productLocation.setAddressLine(0, mApp.getOrgProduct().mGD.getLocationLabel());
                                productLocation.setLatitude(mApp.getOrgProduct().mGD.getLatitude());
                                productLocation.setLongitude(mApp.getOrgProduct().mGD.getLongitude());
                                mMap.clear();
                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);

                                updateSelectedLocation();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                mApp.mInfoManager.showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            }
                        });
                    } else {
                        productLocation = new Address(Locale.getDefault());
                        productLocation.setAddressLine(0, mApp.getOrgProduct().mGD.getLocationLabel());
                        productLocation.setLatitude(mApp.getOrgProduct().mGD.getLatitude());
                        productLocation.setLongitude(mApp.getOrgProduct().mGD.getLongitude());
                        mMap.clear();
                        marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);

                        updateSelectedLocation();
                    }
                }
            }
        });

        address = (AutoCompleteTextView)findViewById(R.id.address);

        // Keeps the keyboard closed when the screen opens, even though the address field is
        // present.
        mThisActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (mGetLocations != null){
                    // A cancelled AsyncTask does not reach onPostExecute, so the older search
                    // cannot overwrite the newer results.
                    mGetLocations.cancel(true);
                    mGetLocations = null;
                }
                mGetLocations = new GetLocations();
                // myLocation is passed as it is at this keystroke; the task reads that argument
                // rather than the field.
                mGetLocations.execute(address.getText().toString(), myLocation);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position i indexes adresses directly because the adapter reads that same
                // list; the setText here fires the text watcher, so another search starts for the
                // chosen line.
                address.setText(adresses.get(i).getAddressLine(0));
                selectedLocation = adresses.get(i);
                // Dropping productLocation makes the pick count as unsaved, so
                // updateSelectedLocation shows OK.
                productLocation = null;
                mMap.clear();
                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude())).draggable(false));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), 15), 1500, null);
                updateSelectedLocation();
                // Closes the keyboard after a pick so the map and the panel are visible.
                InputMethodManager imm=(InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
            }
        });

        // Seeds productLocation from the product's saved data so the panel shows it at once; the
        // marker is drawn later in initMap, once the map exists.
        if (mApp.getOrgProduct().mGD.isLocationSet()){

            productLocation = new Address(Locale.getDefault());
            productLocation.setAddressLine(0, mApp.getOrgProduct().mGD.getLocationLabel());
            productLocation.setLatitude(mApp.getOrgProduct().mGD.getLatitude());
            productLocation.setLongitude(mApp.getOrgProduct().mGD.getLongitude());
            updateSelectedLocation();
        }

        // The adapter receives the same list object as adresses rather than a copy, which is what
        // lets GetLocations update the dropdown in place.
        mAdapter = new CustomArrayAdapter(mThisActivity, R.layout.dropdown_item_2lines, adresses);
        address.setAdapter(mAdapter);

        // The map fragment is added in code into the R.id.map container; getMapAsync delivers the
        // GoogleMap later through onMapReady.
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map, mapFragment);
        fragmentTransaction.commit();

        mapFragment.getMapAsync(this);
    }

    /**
     * Chooses what the panel shows in fixed priority: saved product, then selected, then device,
     * else blank. For example, after a long-press resolves, productLocation is null and
     * selectedLocation is set, so the title becomes the selected-location string and OK is shown.
     */
    private void updateSelectedLocation() {
        if (productLocation != null){
            locationTitle.setText(mApp.getOrgProduct().mGD.getName());
            locationInfo.setText(mApp.getOrgProduct().mGD.getLocationLabel());
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        } else if (selectedLocation != null){
            locationTitle.setText(getString(R.string.selectedLocation));
            locationInfo.setText(GeneralData.getLocationString(selectedLocation));
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        } else if (myLocation != null){
            locationTitle.setText(getString(R.string.myLocation));
            locationInfo.setText(GeneralData.getLocationString(myLocation));
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        } else {
            locationTitle.setText("");
            locationInfo.setText("");
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the map, then settles permission and GPS before initMap; the two permission-request
     * paths resume in onRequestPermissionsResult under request code 123.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted

            if (mLocationManager == null || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                initMap();
            }else{
                // Asks to turn on location: "no" initialises the map right away, "yes" opens the
                // settings screen and initialisation waits for onActivityResult.
                AlertDialog.Builder adb=new AlertDialog.Builder(mThisActivity);
                adb.setMessage(getResources().getString(R.string.locationRequest));
                adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initMap();
                    }
                });
                adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent enableLocationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mThisActivity.startActivityForResult(enableLocationIntent, GPS_REQ);
                    }
                });
                AlertDialog alert=adb.show();
                // Not cancelable, so the dialog can only be left through one of its two buttons,
                // each of which leads to initMap.
                alert.setCancelable(false);
                Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.welmevio_green));
                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.welmevio_green));
            }

        } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

            // The rationale is shown first, and its OK button makes the same request with code 123
            // that the else branch makes directly.
            new AlertDialog.Builder(mThisActivity)
                    .setMessage(R.string.geolocationPermissionInfo)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(mThisActivity,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    123);
                        }
                    })
                    .create()
                    .show();

        } else {
            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(mThisActivity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    123);
        }
    }

    /**
     * Re-checks the permission itself instead of reading grantResults; when granted it repeats
     * onMapReady's GPS prompt, and when denied it still calls initMap, which then skips the
     * my-location features.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    if (mLocationManager == null || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        initMap();
                    }else{
                        AlertDialog.Builder adb=new AlertDialog.Builder(mThisActivity);
                        adb.setMessage(getResources().getString(R.string.locationRequest));
                        adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                initMap();
                            }
                        });
                        adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent enableLocationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mThisActivity.startActivityForResult(enableLocationIntent, GPS_REQ);
                            }
                        });
                        AlertDialog alert=adb.show();
                        alert.setCancelable(false);
                        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        nbutton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.welmevio_green));
                        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        pbutton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.welmevio_green));
                    }

                } else {
                    initMap();
                }
                return;
            }
        }
    }

    /**
     * initMap runs whatever resultCode the settings screen returns, because the user may come back
     * without turning GPS on and initMap only depends on the permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        switch (requestCode) {
            case GPS_REQ:{
                initMap();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The permission check guards setMyLocationEnabled, which throws a SecurityException without
     * location permission; long-press selection and the saved-location marker are set up either
     * way.
     */
    private void initMap() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.setOnMyLocationChangeListener(this);
            mMap.setOnMyLocationButtonClickListener(this);
        }

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnMapLongClickListener(this);

        // Draws the saved product location seeded in onCreate, which could not be drawn before the
        // map existed.
        if (productLocation != null){
            mMap.clear();
            marker = mMap.addMarker(new MarkerOptions().position(new LatLng(productLocation.getLatitude(), productLocation.getLongitude())));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(productLocation.getLatitude(), productLocation.getLongitude()), 15), 1500, null);
        }
    }

    /**
     * Ignored while the user has a selection; otherwise each fix is reverse-geocoded with the
     * "geo" tag so the result lands in myLocation.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (selectedLocation == null) {
            // The camera moves to the device only while nothing else is shown, in practice the
            // first fix before any address resolves.
            if (myLocation == null && productLocation == null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15), 1500, null);
            }
            if (mGetMyLocationFromMap != null) {
                mGetMyLocationFromMap.cancel(true);
                mGetMyLocationFromMap = null;
            }
            mGetMyLocationFromMap = new GetLocationFromMap();
            mGetMyLocationFromMap.execute(location, "geo");
        }
    }

    /**
     * Returning true consumes the click, so the map's own camera move is skipped and the animation
     * here replaces it; with no resolved myLocation the button does nothing.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        if (myLocation != null){
            // Clearing the text also starts an empty search, which clears the suggestion list.
            address.setText("");
            mMap.clear();
            marker = null;
            selectedLocation = null;
            productLocation = null;
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15), 1500, null);
            updateSelectedLocation();
        }
        return true;
    }

    /**
     * Arguments are a Location and a tag string; "geo" writes the result to myLocation, any other
     * tag writes selectedLocation, and onPostExecute refreshes the panel on the main thread.
     */
    private class GetLocationFromMap extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... search){
            Location location = (Location)search[0];
            boolean geo = ((String)search[1]).equals("geo");
            List<Address> addressList = new ArrayList<>();
            Geocoder geocoder = new Geocoder(mThisActivity);
            try {
                // Up to five candidates; an IOException leaves the list empty, which clears the
                // target field below.
                addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!addressList.isEmpty()){
                for (Address address : addressList){
                    if (address.getMaxAddressLineIndex() >= 0){
                        if (geo) {
                            myLocation = address;
                        }else {
                            selectedLocation = address;
                        }
                        break;
                    }
                }
            }else{
                if (geo) {
                    myLocation = null;
                }else {
                    selectedLocation = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void n){
            updateSelectedLocation();
        }
    }

    /**
     * The marker and camera respond at once, but selectedLocation keeps its previous value until
     * the reverse lookup finishes and refreshes the panel.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        mMap.clear();
        // Clearing the text empties the suggestion list through the text watcher's empty search.
        address.setText("");
        productLocation = null;
        marker = mMap.addMarker(new MarkerOptions().position(latLng));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15), 1500, null);
        // A Location is built only to carry the pressed coordinates into GetLocationFromMap, which
        // reads nothing else from it.
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        if (mGetLocationFromMap != null) {
            mGetLocationFromMap.cancel(true);
            mGetLocationFromMap = null;
        }
        mGetLocationFromMap = new GetLocationFromMap();
        mGetLocationFromMap.execute(location, "");
    }

    /**
     * Arguments are the query text and an Address or null; each task owns its addressList, filled
     * in the background and read in onPostExecute.
     */
    private class GetLocations extends AsyncTask<Object, Void, Void> {
        /**
         * Starts empty, so an empty query, a failed lookup or a cancelled task all produce an
         * empty suggestion list.
         */
        List<Address> addressList = new ArrayList<>();

        @Override
        protected Void doInBackground(Object... search){
            String location = (String)search[0];
            Address myLocation = (Address)search[1];
            if (!location.isEmpty()){
                Geocoder geocoder = new Geocoder(mThisActivity);
                if (myLocation != null){
                    try {
                        // Limits up to five matches to a box one degree either way of the device
                        // address; at latitude 48.5 and longitude 2.3 the box spans 47.5 to 49.5
                        // and 1.3 to 3.3.
                        addressList = geocoder.getFromLocationName(location, 5, myLocation.getLatitude() - 1, myLocation.getLongitude() - 1, myLocation.getLatitude() + 1, myLocation.getLongitude() + 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        addressList = geocoder.getFromLocationName(location, 5);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void n){
            // onPostExecute already runs on the main thread, so this Runnable executes
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adresses.clear();
                    for (Address address : addressList){
                        if (address.getMaxAddressLineIndex() >= 0){
                            adresses.add(address);
                        }
                    }
                    // adresses is the adapter's own list, so this notification is what redraws the
                    // dropdown.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The super constructor gets no list, so getCount, getItem and getItemId are overridden to
     * read mLocations, the activity's adresses list, directly.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Address> {
        private int layoutResourceId;
        private Context mContext;
        private ArrayList<Address> mLocations;

        public CustomArrayAdapter(Context context, int resource, ArrayList<Address> locations) {
            super(context, resource);
            mContext = context;
            mLocations = locations;
            layoutResourceId = resource;
        }

        @Override
        public int getCount() {
            return mLocations.size();
        }

        @Override
        public Address getItem(int position) {
            return mLocations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, matching how the suggestion click indexes adresses.
            return position;
        }

        /**
         * Caches a row's two TextViews in its tag, so recycled rows skip findViewById.
         */
        private class Holder{
            TextView tvTitle;
            TextView tvInfo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;

            // A new row is inflated only when no recycled view is offered; otherwise the cached
            // holder is reused.
            if (row == null) {
                LayoutInflater inflater = mThisActivity.getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new Holder();
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
                holder.tvInfo = (TextView) row.findViewById(R.id.tvInfo);
                row.setTag(holder);
            }else{
                holder = (Holder)row.getTag();
            }

            holder.tvTitle.setText(mLocations.get(position).getAddressLine(0));
            holder.tvInfo.setText(GeneralData.getLocationStringWithoutFirst(mLocations.get(position)));

            return row;
        }

        // Results come from the geocoder task, so the filter passes nothing through
        @Override
        public Filter getFilter() {
            // AutoCompleteTextView runs this filter as the text changes; because publishResults
            // leaves the list untouched, the dropdown always shows what GetLocations last stored.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                }
            };
        }
    }
}
