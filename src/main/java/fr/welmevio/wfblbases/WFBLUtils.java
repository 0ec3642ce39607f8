/*
 * Static helpers for the product code. They map numeric product type codes to short labels and
 * back, and read a type code and an output count from the first four characters of a serial
 * string. They also build notification Bundles under fixed keys, unpack unsigned bytes, reverse
 * the bit order of a weekday mask, check Wi-Fi state, and convert between GMT timestamp strings
 * and milliseconds. The methods hold no state and work independently, though getAllProductLabels
 * and getWFMTypeFromMSN return values drawn from the same set of type codes that
 * DonneLibelleManufacturerType recognises.
 */
package fr.welmevio.wfblbases;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WFBLUtils
{
    /**
     * Several codes share a label (1 and 9 both give "WF-MB", 242 and 250 both give "WF-IP"), and
     * any code not listed returns the empty string.
     */
    public static String DonneLibelleManufacturerType(int mType)
    {
        String mLibelle = "";

        switch (mType)
        {
            case 1:
            case 9:
                mLibelle = "WF-MB";
                break;
            case 242:
            case 250:
                mLibelle = "WF-IP";
                break;
            case 18:
                mLibelle = "WF-IS";
                break;
            case 67:
                mLibelle = "WF-OL";
                break;
            case 82:
                mLibelle = "BL-NR";
                break;
            case 34:
                mLibelle = "BL-IS";
                break;
            case 226:
                mLibelle = "BL-IP";
                break;
            case 66:
                mLibelle = "BL-OL";
                break;
            case 3618:
                mLibelle = "BL-IP2";
                break;
        }

        return mLibelle;
    }

    /**
     * Reverse lookup where a shared label yields the first code ("WF-MB" gives 1, "WF-IP" gives
     * 242), so 9 and 250 never come back; an unknown label gives 0, and a null label throws from
     * equals.
     */
    public static int DonneTypeFromLibelle(String mLibelle)
    {
        int mType = 0;

        if (mLibelle.equals("WF-MB"))
            mType = 1;
        else if (mLibelle.equals("WF-IS"))
            mType = 18;
        else if (mLibelle.equals("WF-OL"))
            mType = 67;
        else if (mLibelle.equals("WF-IP"))
            mType = 242;
        else if (mLibelle.equals("BL-NR"))
            mType = 82;
        else if (mLibelle.equals("BL-IP"))
            mType = 226;
        else if (mLibelle.equals("BL-IP2"))
            mType = 3618;
        else if (mLibelle.equals("BL-IS"))
            mType = 34;
        else if (mLibelle.equals("BL-OL"))
            mType = 66;

        return mType;
    }

    /**
     * The nine labels come out in the order of the codes passed here, BL-IP first and WF-OL last,
     * so a change to this order changes any list built from it.
     */
    public static String[] getAllProductLabels()
    {
        String[] mItems = new String[9];

        mItems[0] = WFBLUtils.DonneLibelleManufacturerType(226);
        mItems[1] = WFBLUtils.DonneLibelleManufacturerType(3618);
        mItems[2] = WFBLUtils.DonneLibelleManufacturerType(82);
        mItems[3] = WFBLUtils.DonneLibelleManufacturerType(34);
        mItems[4] = WFBLUtils.DonneLibelleManufacturerType(66);
        mItems[5] = WFBLUtils.DonneLibelleManufacturerType(242);
        mItems[6] = WFBLUtils.DonneLibelleManufacturerType(1);
        mItems[7] = WFBLUtils.DonneLibelleManufacturerType(18);
        mItems[8] = WFBLUtils.DonneLibelleManufacturerType(67);

        return mItems;
    }

    /**
     * Two steps: the first two characters pick an index 0 to 5, then the index picks a type code.
     * Each prefix is the hexadecimal form of its code, for example "F2" gives 242 and "43" gives
     * 67. A serial shorter than two characters throws StringIndexOutOfBoundsException.
     */
    public static int getWFMTypeFromMSN(String mSN)
    {
        int iRlt = -1;
        String szType = mSN.substring(0, 2);

        switch (szType)
        {
            case "01":
                iRlt = 0;
                break;
            case "09":
                iRlt = 1;
                break;
            case "12":
                iRlt = 2;
                break;
            case "F2":
                iRlt = 3;
                break;
            case "FA":
                iRlt = 4;
                break;
            case "43":
                iRlt = 5;
                break;
        }

        // The prefix match is case-sensitive, so "fa" gets no index, stays at -1 and lands in the
        // default branch.
        switch (iRlt)
        {
            case 0:
                iRlt = 1;
                break;
            case 1:
                iRlt = 9;
                break;
            case 2:
                iRlt = 18;
                break;
            case 3:
                iRlt = 242;
                break;
            case 4:
                iRlt = 250;
                break;
            case 5:
                iRlt = 67;
                break;
            // Unknown prefix: WF-IS by default
            default:
                iRlt = 18;
                break;
        }

        return iRlt;
    }

    /**
     * Characters 2 and 3 are read as decimal, not hexadecimal: "F206..." gives 6, and non-digits
     * throw NumberFormatException.
     */
    public static int getWFNbOutFromMSN(String mSN)
    {
        return Integer.parseInt(mSN.substring(2, 4));
    }

    // WF-IP (EU/US), BL-IP and BL-NR run on battery
    public static boolean isBattery(int mType)
    {
        return (mType == 242) || (mType == 250) || (mType == 226) || (mType == 82);
    }

    /**
     * A null serial is stored as the empty string, so the msn key is present in every Bundle built
     * by this variant; the initial capacity of 4 is only a sizing hint for the five entries.
     */
    public static Bundle BundleNotification(int urlAction, boolean bGET, int resultat, int parametre, String mSN)
    {
        Bundle RC = new Bundle(4);

        RC.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction", urlAction);
        RC.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", bGET);
        RC.putInt("fr.welmevio.wfblbases.cteswfbl.resultat", resultat);
        RC.putInt("fr.welmevio.wfblbases.cteswfbl.parametre", parametre);
        if (mSN != null)
            RC.putString("fr.welmevio.wfblbases.cteswfbl.msn", mSN);
        else
            RC.putString("fr.welmevio.wfblbases.cteswfbl.msn", "");

        return RC;
    }

    /**
     * This variant stores the device under the bledevice key and sets no msn key, so a reader must
     * know which variant built the Bundle.
     */
    public static Bundle BundleNotification(int urlAction, boolean bGET, int resultat, int parametre, BluetoothDevice mDevice)
    {
        Bundle RC = new Bundle(4);

        RC.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction", urlAction);
        RC.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction", bGET);
        RC.putInt("fr.welmevio.wfblbases.cteswfbl.resultat", resultat);
        RC.putInt("fr.welmevio.wfblbases.cteswfbl.parametre", parametre);
        RC.putParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice", mDevice);

        return RC;
    }

    /**
     * @param val
     * @return La valeur en byte dans un int non signée (0 à 255).
     */
    public static int ByteValue(byte val)
    {
        int ret = val;

        // Widening a byte to int copies the sign bit, so (byte) 0x80 starts as -128; the mask
        // keeps the low 8 bits and gives 128.
        ret &= 0xff;

        return ret;
    }

    /**
     * Joins two bytes as an unsigned 16-bit value with data1 as the high byte: 0x01 and 0xFF give
     * 256 + 255 = 511. Without the masks, a negative byte would sign-extend and (byte) 0xFF would
     * add -1.
     */
    public static int Int2byte(byte data1, byte data2)
    {
        int util1 = data1;
        int result;

        util1 = (util1 & 0xff) << 8;
        int util2 = data2;
        util2 = util2 & 0xff;

        result = util1 + util2;

        return result;
    }

    /**
     * Mirrors bits 7..1 into bits 0..6 (bit 7 becomes 1, bit 1 becomes 64) and ignores bit 0: 0x82
     * gives 1 + 64 = 65. The result stays within 0 to 127, so the byte never goes negative.
     */
    public static byte week71to07(int week)
    {
        byte r = 0;

        if ((week & 0x80) == 0x80) r = 1;
        if ((week & 0x40) == 0x40) r = (byte) (r + 2);
        if ((week & 0x20) == 0x20) r = (byte) (r + 4);
        if ((week & 0x10) == 0x10) r = (byte) (r + 8);
        if ((week & 0x8) == 0x8) r = (byte) (r + 16);
        if ((week & 0x4) == 0x4) r = (byte) (r + 32);
        if ((week & 0x2) == 0x2) r = (byte) (r + 64);

        return r;
    }

    /**
     * Reverse of week71to07: bits 0..6 move to bits 7..1 and bit 7 of the input is ignored, so
     * week71to07(ByteValue(week07to71(1))) returns 1.
     */
    public static byte week07to71(int week)
    {
        byte r = 0;

        // (byte) 128 holds -128, and the later additions stay within signed byte range (0x41 gives
        // -128 + 2 = -126); ByteValue reads it back as 130.
        if ((week & 0x1) == 0x1) r = (byte) 128;
        if ((week & 0x2) == 0x2) r = (byte) (r + 64);
        if ((week & 0x4) == 0x4) r = (byte) (r + 32);
        if ((week & 0x8) == 0x8) r = (byte) (r + 16);
        if ((week & 0x10) == 0x10) r = (byte) (r + 8);
        if ((week & 0x20) == 0x20) r = (byte) (r + 4);
        if ((week & 0x40) == 0x40) r = (byte) (r + 2);

        return r;
    }

    public static boolean isWifiConnected(Context usrContext)
    {
        ConnectivityManager connManager = (ConnectivityManager) usrContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Only the Wi-Fi network is checked, so a device on mobile data alone reports false.
        return mWifi.isConnected();
    }

    /**
     * Expects UTC text with milliseconds and a literal Z, the same pattern getTimeRepresentation
     * writes. Unparseable text returns 0, so in a "take the later time" comparison a bad string
     * never wins.
     */
    public static long getDateMillis(String date)
    {
        // A new formatter on each call means no SimpleDateFormat instance, which keeps mutable
        // state, is shared between threads.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // The quoted 'Z' is matched as plain text, not read as a zone, so without this line the
        // device's own zone would shift the parsed value.
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date mDate = new Date();
        try
        {
            mDate = inputFormat.parse(date);
        }
        catch (ParseException e)
        {
            return 0;
        }

        return mDate.getTime();
    }

    public static String getTimeRepresentation()
    {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Output round-trips through getDateMillis to the millisecond.
        return sdf.format(Calendar.getInstance().getTime());
    }

    public static String getRepresentation(long timeMillis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(timeMillis);
        // The text shows the instant in the device's default zone and locale, as a medium date
        // with a short time.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());
        return df.format(calendar.getTime());
    }
}
