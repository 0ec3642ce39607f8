// Stand-in for the geocoding service behind android.location.Geocoder (the phone's location
// provider and its servers, which can't be had): a Robolectric shadow that finds places by name
// and by position in a list the test gives it. Use with @Config(shadows = GeocoderStandIn.class).
package fr.welmevio.stubs.maps;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderStandIn {

    /** The places the service knows; tests add to it and clear it. */
    public static final List<Address> PLACES = new ArrayList<>();

    /** A place whose first address line is its label. */
    public static Address place(String label, double latitude, double longitude) {
        Address a = new Address(Locale.FRANCE);
        a.setAddressLine(0, label);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return a;
    }

    @Implementation
    protected static boolean isPresent() {
        // Always true here, whereas Android reports whether a geocoder backend is installed.
        return true;
    }

    /** The places whose label holds the name; the search box, if any, is only a preference. */
    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        // The bounding-box arguments are ignored and never range-checked; Android throws
        // IllegalArgumentException when one is out of range.
        List<Address> found = new ArrayList<>();
        synchronized (PLACES) {
            for (Address a : PLACES) {
                if (found.size() < maxResults && a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                    found.add(a);
                }
            }
        }
        return found;
    }

    /** The places within about a kilometre of the point. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        synchronized (PLACES) {
            for (Address a : PLACES) {
                // Coordinates are not range-checked here, unlike Android, which throws
                // IllegalArgumentException.
                if (found.size() < maxResults && Math.abs(a.getLatitude() - latitude) < 0.01 && Math.abs(a.getLongitude() - longitude) < 0.01) {
                    found.add(a);
                }
            }
        }
        return found;
    }
}
