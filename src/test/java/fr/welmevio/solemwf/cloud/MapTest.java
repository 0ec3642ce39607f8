/*
 * Shows a module's place on the map screen opened from its information screen, then saves a place
 * found by name. The geocoder is shadowed by GeocoderStandIn, whose static list of places answers
 * every search, so the list is reset in setUp to hold a single place. The test saves the product
 * with an initial place, registers it in the account, opens the map, searches, picks the one
 * suggestion and confirms. It then waits for the server's module record to hold the new address
 * and latitude.
 */
package fr.welmevio.solemwf.cloud;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.http.HttpScreens;
import fr.welmevio.solemwf.activities.InfoHTTPNGActivity;
import fr.welmevio.solemwf.activities.MapActivity;
import fr.welmevio.stubs.WifiModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.stubs.cloud.CloudStandIn;
import fr.welmevio.stubs.maps.GeocoderStandIn;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A module's location on the map, found through the geocoder and saved in its account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class MapTest {
    /**
     * A loopback address that differs from those the other module test classes in this package
     * use.
     */
    private static final String IP = "127.0.88.4";

    private CloudStandIn mCloud;
    private WifiModuleStandIn mModules;

    @Before
    public void setUp() throws Exception {
        Cloud.forgetSubscribers();
        mCloud = CloudStandIn.start();
        mModules = new WifiModuleStandIn(IP, 80).start();
        // PLACES is static and outlives a test, so it is emptied before the one place this test
        // expects is added.
        GeocoderStandIn.PLACES.clear();
        GeocoderStandIn.PLACES.add(GeocoderStandIn.place("Pont des Amours, Annecy", 45.9005, 6.1430));
    }

    @After
    public void tearDown() throws Exception {
        mModules.stop();
        mCloud.stop();
        Cloud.forgetSubscribers();
    }

    @Test
    public void theModulesPlaceIsShownAndAPlaceFoundByNameIsSaved() throws Exception {
        String anne = mCloud.addUser("Anne", "Martin", "anne@example.com", "secret");
        Cloud.signedIn(mCloud, anne);
        WifiModuleState m = mModules.add(new WifiModuleState(18, 6, "12060A0B0C0003", "mid-garden", "GARDEN"));
        WFIS product = HttpScreens.saved(new WFIS(), m);
        // The initial place is set before inAccount, so the map first shows it.
        product.mGD.setLocation(GeocoderStandIn.place("Place Bellecour, Lyon", 45.7578, 4.8320));
        JSONObject inCloud = Cloud.inAccount(mCloud, anne, product);
        InfoHTTPNGActivity info = Cloud.infoScreen(product, IP);
        Screens.tapRow((ListView) info.findViewById(R.id.section1), 1);
        MapActivity map = Screens.openNext(MapActivity.class);
        TextView title = map.findViewById(R.id.locationTitle);
        TextView place = map.findViewById(R.id.locationInfo);
        // Before any search, the title is the module's name and the info line is its stored place.
        assertEquals("GARDEN", title.getText().toString());
        assertEquals("Place Bellecour, Lyon", place.getText().toString());

        AutoCompleteTextView address = map.findViewById(R.id.address);
        address.setText("annecy");
        // With one place in the geocoder list, one suggestion means the search has come back.
        Screens.waitFor(() -> address.getAdapter().getCount() == 1);
        // The listener is called directly for position 0, since the dropdown is never drawn; the
        // views passed are null.
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Until it is saved, the picked place is titled as a selected location instead of with the
        // module's name.
        assertEquals(map.getString(R.string.selectedLocation), title.getText().toString());
        map.findViewById(R.id.okButton).performClick();

        // The server's record gets the address and the coordinates; latitude is compared with a
        // 1e-9 tolerance.
        Screens.waitFor(() -> "Pont des Amours, Annecy".equals(mCloud.moduleBySerial(m.msn).optString("address")));
        assertEquals(45.9005, mCloud.moduleBySerial(m.msn).getDouble("latitude"), 1e-9);
        // Once saved, the title goes back to the module's name and the info line shows the new
        // place.
        Screens.waitFor(() -> "GARDEN".contentEquals(title.getText()) && "Pont des Amours, Annecy".contentEquals(place.getText()));
    }
}
