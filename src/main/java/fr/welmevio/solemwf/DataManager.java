/*
 * Stores irrigation controllers and their side lists as JSON text files in the app's private
 * storage, and turns legacy Device records into Product objects. Product files are named from a
 * two-letter header, a kind letter derived from the manufacturer type, and the serial number, with
 * separate Current, Backups and DFU name schemes. Most saves delete the old file first, and for
 * Bluetooth types any file sharing the serial minus its last four characters is removed too.
 * Legacy "WI" files are read by loadDevice through the private Device, Module, TapNose and Automat
 * classes, mapped by deviceToProduct and written again under the "WJ" header by
 * convertAllFileV3toV4. Side files hold serial/SSID/IP triples, a blacklist seeded from a bundled
 * resource, and the site list. Read failures are swallowed and give null or empty results, and an
 * unreadable product file is deleted.
 */
package fr.welmevio.solemwf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every member is static. loadDevice and convertAllFileV3toV4 are instance methods because
 * they create Automat, Module and TapNose, which are non-static inner classes and need an
 * enclosing DataManager.
 */
public class DataManager {

    /**
     * Equal to FILE_LETTER_END_V3, so the names built by nameByKind(String) carry the "WI" header
     * that convertAllFileV3toV4 looks for.
     */
    private static String FILE_CURRENT_LETTER = "I";    //!< Suffixe pour les noms des fichiers utilises par l'application courante
    private static String FILE_LETTER_END_V3 = "I";
    /**
     * Second character of current product and backup names. getAllProductsInOrder and
     * updateSitesFromProducts only read files whose first two characters are "W" plus this letter.
     */
    private static String FILE_LETTER_START_V4 = "J";

    /**
     * JSON file holding three parallel arrays SN, SSID and IP, written by snSsidIpWrite and read
     * by snSsidIpLoadAll.
     */
    private static String KNOWN_IP_FILENAME = "snssidip.txt";
    private static String KNOWN_SITE_FILENAME = "sitegid.txt";
    private static String BLACKLIST_FILENAME = "blacklist.txt";
    private static String GROUPS_FILENAME = "groups.txt";

    /**
     * Deletes the saved Current file of a product. The first two serial characters are parsed as
     * hexadecimal to get the manufacturer type. For Bluetooth types, every file whose name starts
     * with "Current" plus the serial minus its last four characters is removed, so serials that
     * differ only there are dropped together. Other types delete only the exact name.
     */
    public static void dropCurrent(String serNo) {
        boolean bluetooth;
        int mType = Integer.parseInt(serNo.substring(0, 2),16);
        bluetooth = Product.isBluetooth(mType);

        if(bluetooth){
            // With a 14-character serial the name is 7 + 14 + 4 = 25 characters. Cutting 8 removes
            // ".txt" and the last four serial characters, which leaves "Current" plus the first
            // ten.
            String fileName = String.format("Current%s.txt", serNo);
            // ignore les 4 derniers caracteres du numero de serie
            fileName = fileName.substring(0, fileName.length() - 8);

            // The exact suffix of the stored name is not known here, so the private file list is
            // scanned with a startsWith test.
            String[] fileList = App.context().fileList();
            for (int i = 0; i < fileList.length; i++) {
                if(fileList[i].startsWith(fileName)){
                    File f = App.context().getFileStreamPath(fileList[i]);
                    if(f.exists())
                        f.delete();
                }
            }
        }else {

            File file = App.context().getFileStreamPath(String.format("Current%s.txt", serNo));
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Builds the legacy name "WI" + kind letter + serial + ".txt" from the serial text alone: a
     * leading "0" gives B, a "43" prefix gives R, "52" gives N, and anything else gives I. The
     * tests run in that order. A 14-character serial gives a 21-character name, which is the
     * length convertAllFileV3toV4 filters on.
     */
    private static String nameByKind(String serNo) {
        String h = "W" + FILE_CURRENT_LETTER;
        String hdr;
        if (serNo.substring(0, 1).equalsIgnoreCase("0"))
            hdr = h + "B";
        else if(serNo.substring(0, 2).equalsIgnoreCase("43"))
            hdr = h + "R";
        else if(serNo.substring(0, 2).equalsIgnoreCase("52"))
            hdr = h + "N";
        else
            hdr = h + "I";
        return String.format("%s%s.txt", hdr, serNo);
    }

    /**
     * Name of a full Product snapshot kept for DFU, "DFU_Product_<type>_<address>.txt". Unlike
     * dfuFileName, this uses the address unchanged, colons included.
     */
    private static String dfuName(int type, String adresse) {
        String h = "DFU_Product_";
        return String.format("%s%s.txt", h, type+"_"+adresse);
    }

    /**
     * Reads a legacy record through nameByKind(String) and rebuilds the matching class from its
     * DeviceKind field: Automat, Module or TapNose, or a plain Device for any other kind. Automat,
     * Module and TapNose are built with arrays sized from serial characters 2-3 before their data
     * is decoded. Returns null when the file is missing or its text is not a JSON object with
     * DeviceKind and SerialNo.
     */
    public Device loadDevice(String serNo) {
        Device theDevice = null;
        try {
            FileInputStream fis = App.context().openFileInput(nameByKind(serNo));
            // The buffer is sized from available(), and one read fills it. The whole file text is
            // then parsed as a single JSON object. Every loader in this class uses this pattern.
            byte[] buf = new byte[fis.available()];
            fis.read(buf, 0, fis.available());
            fis.close();

            String s = new String(buf);
            JSONObject jo = new JSONObject(s);
            int kind = jo.getInt("DeviceKind");
            if (kind == Device.DEVICE_AUTO) {
                // Passing true sizes the wire list from the serial, and jsonDecodeAutomat then
                // fills the existing wires by index.
                Automat auto = new Automat(jo.getString("SerialNo"), true);
                auto.jsonDecodeAutomat(jo, auto.getWires());
                theDevice = auto;
            } else if (kind == Device.DEVICE_MODULE) {
                Module mod = new Module(jo.getString("SerialNo"), true);
                // jsonDecodeModule clears the lists passed here and rebuilds them from the file,
                // so their final sizes follow the JSON arrays.
                mod.jsonDecodeModule(jo, mod.getValves(), mod.getPrograms());
                theDevice = mod;
            } else if (kind == Device.DEVICE_TAPNOSE) {
                TapNose tap = new TapNose(jo.getString("SerialNo"), true);
                tap.jsonDecode(jo, tap.getValves(), tap.getPrograms());
                theDevice = tap;
            } else {
                theDevice = new Device();
                theDevice.jsonDecode(jo);
                // This runs after jsonDecode, which may have read another kind value, so the plain
                // Device always ends up as DEVICE_BORNE.
                theDevice.setDeviceKind(Device.DEVICE_BORNE);
            }
        } catch (IOException | JSONException e) {
        }
        return theDevice;
    }

    /**
     * Writes the bundle to KNOWN_IP_FILENAME. Each key is a 14-character serial followed by an
     * SSID, and each value is an IP string. They are stored as three arrays whose entries line up
     * by index, which snSsidIpLoadAll relies on to rebuild the keys. The file is overwritten. An
     * I/O failure is ignored, while a JSON error is rethrown unchecked.
     */
    private static void snSsidIpWrite(Bundle ssiBundle) {
        int nbItems = ssiBundle.size();
        String[] snTable = new String[nbItems];
        String[] ssidTable = new String[nbItems];
        String[] ipTable = new String[nbItems];
        String[] keyTable = new String[nbItems];

        // toArray fills keyTable in the bundle's iteration order, and that same index then
        // addresses the serial, SSID and IP tables.
        ssiBundle.keySet().toArray(keyTable);
        // cle = numero de serie (14 caracteres) suivi du SSID
        for (int n = 0; n < nbItems; n++) {
            // Every key must be at least 14 characters long or substring throws. A key made of a
            // 14-character serial plus "Garden" splits into that serial and "Garden".
            snTable[n] = keyTable[n].substring(0, 14);
            ssidTable[n] = keyTable[n].substring(14);
            ipTable[n] = ssiBundle.getString(keyTable[n]);
        }

        JSONObject jo = new JSONObject();
        try {
            JSONArray jn = new JSONArray();
            for (int n = 0; n < nbItems; n++)
                jn.put(snTable[n]);
            jo.put("SN", jn);

            JSONArray js = new JSONArray();
            for (int s = 0; s < nbItems; s++)
                js.put(ssidTable[s]);
            jo.put("SSID", js);

            JSONArray ji = new JSONArray();
            for (int i = 0; i < nbItems; i++)
                ji.put(ipTable[i]);
            jo.put("IP", ji);

            FileOutputStream fos = App.context().openFileOutput(KNOWN_IP_FILENAME, Context.MODE_PRIVATE);
            String jsonString = jo.toString();
            fos.write(jsonString.getBytes());
            fos.flush();
            fos.close();
        } catch (JSONException je) {
            throw new RuntimeException(je);
        } catch (IOException e) {
        }
    }

    /**
     * Returns the stored serial+SSID to IP map, keeping only entries whose SSID (the key text
     * after the 14th character) equals ssidToLoad, ignoring case. A null or empty ssidToLoad
     * returns every entry.
     */
    public static Bundle snSsidIpLoad(String ssidToLoad) {
        Bundle ssiBundle = snSsidIpLoadAll();
        if (ssidToLoad != null && ssidToLoad.length() > 0) {
            // The loop runs over a copy so that entries can be removed from ssiBundle while it
            // iterates.
            Bundle tmpBundle = new Bundle(ssiBundle);
            for (String key : tmpBundle.keySet()) {
                String ssid = key.substring(14);
                if (!ssid.equalsIgnoreCase(ssidToLoad))
                    ssiBundle.remove(key);
            }
        }
        return ssiBundle;
    }

    /**
     * Rebuilds the map from the three parallel arrays. The entry count comes from the SN array, so
     * the SSID and IP arrays must be at least that long. A missing file, a read error or malformed
     * JSON gives an empty bundle, because ssiBundle is replaced only after all three arrays have
     * been read.
     */
    private static Bundle snSsidIpLoadAll() {
        Bundle ssiBundle = new Bundle(1);
        File file = App.context().getFileStreamPath(KNOWN_IP_FILENAME);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] buf = new byte[fis.available()];
                fis.read(buf, 0, fis.available());
                fis.close();

                String jsonString = new String(buf);
                JSONObject jo = new JSONObject(jsonString);

                JSONArray jn = jo.getJSONArray("SN");
                int nbItems = jn.length();
                String[] snTable = new String[nbItems];
                for (int n = 0; n < nbItems; n++)
                    snTable[n] = jn.getString(n);

                JSONArray js = jo.getJSONArray("SSID");
                String[] ssidTable = new String[nbItems];
                for (int s = 0; s < nbItems; s++)
                    ssidTable[s] = js.getString(s);

                JSONArray ji = jo.getJSONArray("IP");
                String[] ipTable = new String[nbItems];
                for (int i = 0; i < nbItems; i++)
                    ipTable[i] = ji.getString(i);

                ssiBundle = new Bundle(nbItems);
                for (int b = 0; b < nbItems; b++) {
                    // Concatenating restores the original key layout: the 14-character serial,
                    // then the SSID.
                    String snssid = snTable[b] + ssidTable[b];
                    ssiBundle.putString(snssid, ipTable[b]);
                }
            } catch (IOException | JSONException e) {
            }
        }
        return ssiBundle;
    }

    /**
     * Removes every entry whose SSID matches ssidToDrop, ignoring case, and rewrites the file. A
     * null or empty argument removes nothing but still rewrites the full map.
     */
    public static void snSsidIpDropSsid(String ssidToDrop) {
        Bundle ssiBundle = snSsidIpLoad(null);
        if (ssidToDrop != null && ssidToDrop.length() > 0) {
            Bundle tmpBundle = new Bundle(ssiBundle);
            for (String key : tmpBundle.keySet()) {
                String ssid = key.substring(14);
                if (ssid.equalsIgnoreCase(ssidToDrop))
                    ssiBundle.remove(key);
            }
        }
        snSsidIpWrite(ssiBundle);
    }

    /**
     * Removes one exact serial+SSID key, matched case-sensitively, and rewrites the file even when
     * the key was absent.
     */
    public static void snSsidIpDropKey(String snSsid) {
        Bundle ssiBundle = snSsidIpLoadAll();
        if (ssiBundle.containsKey(snSsid))
            ssiBundle.remove(snSsid);
        snSsidIpWrite(ssiBundle);
    }

    /**
     * Marker file name "DFU_<type>_<mac>.txt", with the colons removed from the MAC text. This
     * differs from the snapshot name built by dfuName.
     */
    private static String dfuFileName(int type, String macAdr){
        String dateSn = type+"_"+macAdr.replace(":","");
        return String.format("DFU_%s.txt",dateSn);
    }

    /**
     * Creates or overwrites the marker file with the three bytes "DFU". isDfuFileExist only checks
     * that the file exists. Write errors are ignored.
     */
    public static void createDfuFile(int type, String macAdr){
        try {
            String data = "DFU";
            String fileName = dfuFileName(type, macAdr);

            FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.flush();
            fos.close();

        } catch (IOException e) {}
    }

    /**
     * Deletes the marker if it is present; a missing file does nothing.
     */
    public static void dropDfuFile(int type, String macAdr){
        String fileName = dfuFileName(type, macAdr);
        File file = App.context().getFileStreamPath(fileName);
        if(file.exists())
            file.delete();
    }

    public static boolean isDfuFileExist(int type, String macAdr){
        String fileName = dfuFileName(type, macAdr);
        File file = App.context().getFileStreamPath(fileName);
        return file.exists();
    }

    /**
     * Checks for the full snapshot written by saveDfuProduct, not for the marker file; the two use
     * different name schemes.
     */
    public static boolean isDfuProductFileExist(int type, String macAdr){
        String fileName = dfuName(type, macAdr);
        File file = App.context().getFileStreamPath(fileName);
        return file.exists();
    }

    /**
     * Migrates legacy records. Each private file whose name is exactly 21 characters and starts
     * with "WI" has characters 3 to 16 taken as the serial. The record is then loaded with
     * loadDevice, converted with deviceToProduct and stored by saveProduct under the "WJ" scheme.
     * A name such as "WIB" + 14-character serial + ".txt" is 3 + 14 + 4 = 21 characters, which is
     * why only that length is considered.
     */
    public void convertAllFileV3toV4(){
        String header = "W"+FILE_LETTER_END_V3;
        String[] fileList = App.context().fileList();
        for(int i = 0; i < fileList.length ; i++){
            if(fileList[i].length() == 21 ){
                String hd = fileList[i].substring(0,2);
                String sn = fileList[i].substring(3,17);
                if(hd.equals(header)) {
                    Device device = loadDevice(sn);
                    Product product = deviceToProduct(device);
                    saveProduct(product);
                    // The old file is deleted only after saveProduct has run, so it goes once the
                    // converted copy has been written.
                    File f = App.context().getFileStreamPath(fileList[i]);
                    if(f.exists())
                        f.delete();
                }
            }
        }
    }

    /**
     * Time window in minutes from midnight, used for the eight misting entries. A bound of -1
     * means unset. Unlike Slot, it has no day mask.
     */
    private class StartEnd {
        public static final int MAXSTARTEND = 8;

        private int mFromTime;  //!< du 0 (minuit) a 1439 (23h59)
        /**
         * Same range as mFromTime. An end at or before the start means the window crosses
         * midnight; see getDuration.
         */
        private int mUptoTime;

        public StartEnd() {
            doReset();
        }

        public void doReset() {
            mFromTime = -1;
            mUptoTime = -1;
        }

        /**
         * The window counts as unset when either bound is -1, even if the other holds a time.
         */
        public boolean isReset() {
            return (mFromTime == -1) || (mUptoTime == -1);
        }

        /**
         * Stores the pair only when both bounds are in 0..1439; otherwise both are cleared to -1,
         * so a half-valid pair is never kept. For example, setTime(600, 1440) leaves -1/-1.
         */
        public void setTime(int from, int upto) {
            if (0 <= from && from < 24 * 60 && 0 <= upto && upto < 24 * 60) {
                mFromTime = from;
                mUptoTime = upto;
            } else {    // efface l'ancien
                mFromTime = -1;
                mUptoTime = -1;
            }
        }

        /**
         * Returns both bounds through one-element arrays supplied by the caller; each array needs
         * at least one slot.
         */
        public void getTime(int[] from, int[] upto) {
            from[0] = mFromTime;
            upto[0] = mUptoTime;
        }

        public int getFromTime() {
            return mFromTime;
        }

        public int getUptoTime() {
            return mUptoTime;
        }

        public void setFromTime(int time) {
            mFromTime = time;
        }

        public void setUptoTime(int time) {
            mUptoTime = time;
        }

        /**
         * Length in minutes. An end at or before the start wraps past midnight: from 1380 to 60
         * gives 1440 - (1380 - 60) = 120, and equal bounds give a full 1440. An unset start gives
         * 0.
         */
        public int getDuration() {
            int d;

            if (mFromTime < 0) {
                d = 0;
            } else if (mFromTime < mUptoTime) {
                d = mUptoTime - mFromTime;
            } else {
                d = (24 * 60) - (mFromTime - mUptoTime);
            }
            return d;
        }

        /**
         * The copy goes through setTime, so an out-of-range pair arrives in the destination as
         * -1/-1.
         */
        public void copyFieldsToStartEnd(StartEnd dstStartEnd) {
            dstStartEnd.setTime(mFromTime, mUptoTime);
        }

        /**
         * True when either bound differs from those of dstStartEnd.
         */
        public boolean isDifferent(StartEnd dstStartEnd) {
            int tFrom[] = new int[1];
            int tUpto[] = new int[1];

            dstStartEnd.getTime(tFrom, tUpto);
            if (tFrom[0] != mFromTime || tUpto[0] != mUptoTime)
                return true;
            return false;
        }

        /**
         * Writes both bounds into a new object; a JSON error is rethrown unchecked.
         */
        public JSONObject jsonEncode() {
            JSONObject jo = new JSONObject();

            try {
                jo.put("FromTime", mFromTime);
                jo.put("UptoTime", mUptoTime);
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
            return jo;
        }

        /**
         * Reads both bounds without the range check of setTime. A missing key is rethrown
         * unchecked.
         */
        public void jsonDecode(JSONObject jo) {
            try {
                mFromTime = jo.getInt("FromTime");
                mUptoTime = jo.getInt("UptoTime");
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
        }

    };

    /**
     * Copies the name, program index and duration of each valve into the station at the same
     * index. The loop follows the valve count, so irrigationStations must hold at least that many
     * non-null entries.
     */
    public static void valvesToIrrigationStations(ArrayList<Valve> valves , IrrigationStation[] irrigationStations){
        for(int i = 0; i < valves.size(); i++){
            irrigationStations[i].setName(valves.get(i).getName());
            irrigationStations[i].setPgm(valves.get(i).getPgm());
            irrigationStations[i].setDuration(valves.get(i).getDuration());
        }
    }

    /**
     * Copies the cycle data and water budget of each legacy program into the IrrigationProgram at
     * the same index. The target array must be at least as long as programs.
     */
    public static void programsToIrrigationPrograms(ArrayList<Program> programs, IrrigationProgram[] irrigationPrograms){
        for(int i = 0 ; i < programs.size(); i++){
            irrigationPrograms[i].setDayTitles(programs.get(i).getDayTitles());
            irrigationPrograms[i].setCycleTypes(programs.get(i).getCycleTypes());
            irrigationPrograms[i].setCycleTitles(programs.get(i).getCycleTitles());
            irrigationPrograms[i].setCycle(programs.get(i).getCycle());
            irrigationPrograms[i].setWeekDays(programs.get(i).getWeekDays());
            irrigationPrograms[i].setSynchroDay(programs.get(i).getSynchroDay());
            irrigationPrograms[i].setPeriodLength(programs.get(i).getPeriodLength());
            irrigationPrograms[i].setWaterBudget(programs.get(i).getWaterBudget());
            // Start times are written into the target's own array, one per slot it has.
            // getStartTimeAtIndex returns -1 for any index of 8 or more.
            for(int j = 0; j < irrigationPrograms[i].getStartTimes().length ; j++){
                irrigationPrograms[i].getStartTimes()[j] = programs.get(i).getStartTimeAtIndex(j);
            }
        }
    }

    /**
     * Maps a legacy Device onto a new Product. The first two serial characters, parsed as
     * hexadecimal, pick the Product class through giveProductWithManufacturerType; for example
     * "F2" = 242 gives WFIP_EU. An unknown type returns null without filling anything. Exact class
     * checks decide whether the device is handled as a module or as an automat, and only the
     * matching sections are filled. A plain Device gets only the common identity, connection and
     * date fields.
     */
    public static Product deviceToProduct(Device device){
        Module oldModule = null;
        Automat oldAutomat = null;

        int manufacturerType = Integer.parseInt(device.getTypeFromSerialNo(),16);
        Product product = giveProductWithManufacturerType(manufacturerType);

        if(product != null){
            // getClass().equals is an exact match, so TapNose has to be listed separately even
            // though it extends Module.
            if(device.getClass().equals(Module.class)
                    || device.getClass().equals(TapNose.class))
                oldModule = (Module) device;
            else if(device.getClass().equals(Automat.class))
                oldAutomat = (Automat)device;

            // The output count is the number of wires or valves in the legacy record. A plain
            // Device leaves it unset.
            if(oldAutomat != null)
                product.mMD.setNbOut(oldAutomat.getWires().size());
            else if(oldModule != null)
                product.mMD.setNbOut(oldModule.getValves().size());

            product.mMD.setVSoft(device.getSoft());
            product.mMD.setAddress(device.getMacAddress());
            product.mMD.setSN(device.getSerialNo());

            product.mGD.setName(device.getName());
            if(oldAutomat != null)
                product.mGD.setBatterie(oldAutomat.getBatterie());
            else if(oldModule != null)
                product.mGD.setBatterie(oldModule.getBatterie());
            product.mGD.setSsidInstall(device.getSsidInstall());
            product.mGD.setParentSN(device.getParentSN());
            product.mGD.setBluetoothKey(device.getBluetoothKey());
            if(oldAutomat != null)
                product.mGD.setRssi(oldAutomat.getRssi());
            else if(oldModule != null)
                product.mGD.setRssi(oldModule.getRssi());

            product.mCD.setAddress(device.getIpAddress());
            product.mCD.setIsQueried(device.isQueried());
            product.mCD.setStatusDate(device.getStatusDate());
            product.mCD.setLastVersionAskedForUpdate(device.getLastVersionAskedForUpdate());

            if(oldModule != null){
                product.mISD.setOffState(oldModule.getOffState());
                product.mISD.setEncoursPgm(oldModule.getEncoursPgm());
                product.mISD.setEncoursStation(oldModule.getEncoursStation());
                product.mISD.setDureeRestante(oldModule.getDureeRestante());
                product.mISD.setSensorAlert(oldModule.hasSensorAlert());
            }

            if(oldModule != null) {
                valvesToIrrigationStations(oldModule.getValves(), product.mID.mStations);
                programsToIrrigationPrograms(oldModule.getPrograms(), product.mID.mPrograms);
            }

            if(oldAutomat != null) {
                // Each line the product defines is filled from the automat wire at the same index,
                // slot by slot. The automat therefore needs at least as many wires as there are
                // lines, and each wire at least as many slots as the line.
                for (int i = 0; i < product.mRD.mLines.length; i++) {
                    product.mRD.mLines[i].setName(oldAutomat.getWires().get(i).getName());
                    product.mRD.mLines[i].setRandom(oldAutomat.getWires().get(i).isRandom());
                    for (int j = 0; j < product.mRD.mLines[i].mSlots.length; j++) {
                        product.mRD.mLines[i].mSlots[j].setTime(oldAutomat.getWires().get(i).getSlot(j).getFromTime(), oldAutomat.getWires().get(i).getSlot(j).getToTime());
                        product.mRD.mLines[i].mSlots[j].setDays(oldAutomat.getWires().get(i).getSlot(j).getDays());
                    }
                }

                // Live state is copied for the first four wires only. The origin is set to 0
                // because Wire holds no such value.
                for (int i = 0; i < 4; i++) {
                    product.mRSD.mLineState[i] = oldAutomat.getWires().get(i).getState();
                    product.mRSD.mTimeLeft[i] = oldAutomat.getWires().get(i).getTimeLeft();
                    product.mRSD.mOrigine[i] = 0;
                    product.mRSD.mONTime[i] = oldAutomat.getWires().get(i).getOnDuration();

                }
            }

            // Misting data is copied only for products reporting type 82, and the module is read
            // as a TapNose to reach its Misting. Each product start/end slot receives the legacy
            // window at the same index through setTime.
            if(product.mMD.getType() == 82) {
                Misting misting = ((TapNose)oldModule).getMisting();
                product.mMiD.setMisting(misting.isMisting());
                product.mMiD.setSpan(misting.getSpan());
                product.mMiD.setInterval(misting.getInterval());
                product.mMiD.setRunningDays(misting.getRunningDays());
                product.mMiD.setMistingState(misting.getMistingState());
                for(int i = 0; i < product.mMiD.mStartEnds.length; i++ ) {
                    StartEnd s = misting.getStartEnd(i);
                    product.mMiD.mStartEnds[i].setTime(s.getFromTime(), s.getUptoTime());
                }
            }
        }
        return product;
    }

    /**
     * Writes the product's JSON to "Current<SN>.txt" after dropCurrent has removed earlier copies;
     * for Bluetooth types this covers every file sharing the serial minus its last four
     * characters. The encoder is chosen by exact class, and the last branch handles BLOL. Write
     * errors are ignored.
     */
    public static void saveCurrent(Product product){
        String mSN = product.mMD.getSN();
        dropCurrent(mSN);

        JSONObject jo = new JSONObject();
        String fileName = String.format("Current%s.txt",mSN);
        if(product.getClass().equals(WFIS.class)){
            WFIS wfis = (WFIS)product;
            wfis.jsonEncode(jo);
        }else if(product.getClass().equals(WFIP_EU.class)) {
            WFIP_EU wfip = (WFIP_EU)product;
            wfip.jsonEncode(jo);
        }else if(product.getClass().equals(WFIP_US.class)) {
            WFIP_US wfip = (WFIP_US)product;
            wfip.jsonEncode(jo);
        }else if(product.getClass().equals(WFMB_EU.class)) {
            WFMB_EU wfmb = (WFMB_EU)product;
            wfmb.jsonEncode(jo);
        }else if(product.getClass().equals(WFMB_US.class)){
            WFMB_US wfmb = (WFMB_US)product;
            wfmb.jsonEncode(jo);
        }else if(product.getClass().equals(BLIS.class)) {
            BLIS blis = (BLIS)product;
            blis.jsonEncode(jo);
        }else if(product.getClass().equals(BLIP.class)) {
            BLIP blip = (BLIP)product;
            blip.jsonEncode(jo);
        }else if(product.getClass().equals(BLNR.class)) {
            BLNR blnr = (BLNR)product;
            blnr.jsonEncode(jo);
        }else if(product.getClass().equals(WFOL.class)) {
            WFOL wfol = (WFOL)product;
            wfol.jsonEncode(jo);
        }else {
            BLOL blol = (BLOL)product;
            blol.jsonEncode(jo);
        }
        try {
            FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(jo.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Replaces the blacklist file with the given JSON. Because the file is deleted before the
     * write, a failed write leaves no file, and the next getBlacklist then seeds it again from the
     * bundled resource.
     */
    public static void saveBlacklist(JSONObject json){
        File file = App.context().getFileStreamPath(BLACKLIST_FILENAME);
        if (file.exists())
            file.delete();

        try {
            FileOutputStream fos = App.context().openFileOutput(file.getName(), Context.MODE_PRIVATE);
            fos.write(json.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the serials listed in the "values" array of the blacklist JSON. The stored file is
     * read when it exists. Otherwise the bundled "/res/raw/blacklist.txt" is read from the class
     * path and saved, so later calls read the file. A missing array, or any read or parse failure,
     * gives an empty list.
     */
    public static ArrayList<String> getBlacklist(){
        File file = App.context().getFileStreamPath(BLACKLIST_FILENAME);
        JSONObject jo = new JSONObject();
        if (file.exists() ) {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] buf = new byte[fis.available()];
                fis.read(buf, 0, fis.available());
                fis.close();

                String jsonString = new String(buf);
                jo = new JSONObject(jsonString);

            } catch (IOException | JSONException e) {
            }
        }else{
            try {
                InputStream is = DataManager.class.getResourceAsStream("/res/raw/blacklist.txt");
                byte[] buf = new byte[is.available()];
                is.read(buf, 0, is.available());
                is.close();
                String jsonString = new String(buf);
                jo = new JSONObject(jsonString);
                saveBlacklist(jo);

            } catch (IOException | JSONException e) {
            }

        }

        ArrayList<String> blacklist = new ArrayList<>();
        JSONArray ja = jo.optJSONArray("values");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++){
                blacklist.add(ja.optString(i));
            }
        }

        return blacklist;
    }

    /**
     * Reads the blacklist again on every call and looks for an exact, case-sensitive match. sn
     * must not be null.
     */
    public static boolean checkBlacklisted(String sn){
        ArrayList<String> blacklist = getBlacklist();
        boolean isBlacklisted = false;
        for(int i = 0; i < blacklist.size(); i++){
            if(sn.equals(blacklist.get(i))){
                isBlacklisted = true;
                break;
            }
        }

        return isBlacklisted;
    }

    /**
     * Stores the product under the name built by nameByKind(int, String). dropProduct runs first,
     * so an older file for the same product is removed instead of left beside the new one; for
     * Bluetooth types this includes files whose serial differs only in its last four characters.
     * The product encodes itself, and write errors are ignored.
     */
    public static void saveProduct(Product theProduct) {
        String fileName = nameByKind(theProduct.mMD.getType(), theProduct.mMD.getSN());

        dropProduct(theProduct);

        JSONObject jo = new JSONObject();

        theProduct.jsonEncode(jo);

        try {
            FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(jo.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Stores a JSON object built by the caller under "Backups" plus the product file name.
     * Existing backups are dropped first using the same serial-prefix rule as dropProduct.
     */
    public static void saveProductBackups(Product product, JSONObject jo) {
        String fileName = nameBackupsByKind(product.mMD.getType(), product.mMD.getSN());

        dropProductBackups(product);

        try {
            FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(jo.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Writes a full product snapshot keyed by type and address instead of serial, replacing any
     * earlier one.
     */
    public static void saveDfuProduct(Product theProduct){
        String fileName = dfuName(theProduct.mMD.getType(), theProduct.mMD.getAddress());

        dropDfuProduct(theProduct);

        JSONObject jo = new JSONObject();

        theProduct.jsonEncode(jo);

        try {
            FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(jo.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Deletes every private file whose name starts with the product's file name. For other types
     * the prefix is the full name with its ".txt".
     */
    public static void dropProduct(Product theProduct) {
        String fileName = nameByKind(theProduct.mMD.getType(), theProduct.mMD.getSN());
        boolean bluetooth;
        bluetooth = Product.isBluetooth(theProduct.mMD.getType());

        // For a Bluetooth type with a 14-character serial, the prefix becomes the three header
        // letters plus the first ten serial characters. Every file for a serial with the same
        // first ten characters is then removed.
        if(bluetooth){
            // ignore les 4 derniers caracteres du numero de serie
            fileName = fileName.substring(0, fileName.length() - 8);
        }

        String[] fileList = App.context().fileList();
        for (int i = 0; i < fileList.length; i++) {
            if(fileList[i].startsWith(fileName)){
                File f = App.context().getFileStreamPath(fileList[i]);
                if(f.exists())
                    f.delete();
            }
        }
    }

    /**
     * Same rule as dropProduct, applied to the "Backups" name. That prefix starts with "Backups",
     * so the product files themselves are never matched.
     */
    public static void dropProductBackups(Product theProduct) {
        String fileName = nameBackupsByKind(theProduct.mMD.getType(), theProduct.mMD.getSN());
        boolean bluetooth;
        bluetooth = Product.isBluetooth(theProduct.mMD.getType());

        if(bluetooth){
            // ignore les 4 derniers caracteres du numero de serie
            fileName = fileName.substring(0, fileName.length() - 8);
        }

        String[] fileList = App.context().fileList();
        for (int i = 0; i < fileList.length; i++) {
            if(fileList[i].startsWith(fileName)){
                File f = App.context().getFileStreamPath(fileList[i]);
                if(f.exists())
                    f.delete();
            }
        }
    }

    /**
     * Deletes the single snapshot for this type and address if it is present.
     */
    public static void dropDfuProduct(Product theProduct){
        String fileName = dfuName(theProduct.mMD.getType(), theProduct.mMD.getAddress());
        File f = App.context().getFileStreamPath(fileName);

        if(f.exists())
            f.delete();
    }

    /**
     * Builds the name "WJ" + kind letter + serial + ".txt" from the numeric manufacturer type: 1
     * or 9 give B, 66 or 67 give R, 82 gives N, and all others give I. This agrees with the legacy
     * serial tests for "43" (0x43 = 67) and "52" (0x52 = 82), and the legacy leading "0" test
     * covers the prefixes "01" and "09".
     */
    private static String nameByKind(int mType, String sn) {
        String h = "W" + FILE_LETTER_START_V4;
        String hdr;
        if (mType == 1 || mType == 9) {
            hdr = h + "B";
        } else if (mType == 66 || mType == 67) {
            hdr = h + "R";
        } else if (mType == 82) {
            hdr = h + "N";
        }else
            hdr = h + "I";

        return String.format("%s%s.txt", hdr, sn);
    }

    /**
     * Same kind letter as nameByKind(int, String), with "Backups" in front, for example
     * "BackupsWJR" + serial + ".txt".
     */
    private static String nameBackupsByKind(int mType, String sn) {
        String h = "W" + FILE_LETTER_START_V4;
        String hdr;
        if (mType == 1 || mType == 9) {
            hdr = h + "B";
        } else if (mType == 66 || mType == 67) {
            hdr = h + "R";
        } else if (mType == 82) {
            hdr = h + "N";
        }else
            hdr = h + "I";

        return String.format("Backups%s%s.txt", hdr, sn);
    }

    /**
     * Creates an empty Product subclass for a numeric manufacturer type, which is the hexadecimal
     * value of the serial's first two characters. It returns null for any type not listed, and
     * deviceToProduct passes that null on.
     */
    private static Product giveProductWithManufacturerType(int type){
        Product product = null;
        switch (type){
            case 1 :
                product = new WFMB_EU();
                break;
            case 9 :
                product = new WFMB_US();
                break;
            case 18:
                product = new WFIS();
                break;
            case 34:
                product = new BLIS();
                break;
            case 66:
                product = new BLOL();
                break;
            case 67:
                product = new WFOL();
                break;
            case 82:
                product = new BLNR();
                break;
            case 226:
                product = new BLIP();
                break;
            case 242:
                product = new WFIP_EU();
                break;
            case 250:
                product = new WFIP_US();
                break;
        }

        return product;
    }

    /**
     * Scans stored products (21-character names starting with the "WJ" header) and appends a Site
     * for each product that has both a web site name and a web GID not yet in sites. The list is
     * changed in place; saveAllSites has to be called to store it. Unreadable product files are
     * deleted by loadProductFromFileName along the way.
     */
    public static void updateSitesFromProducts(SiteList sites){
        String header = "W"+FILE_LETTER_START_V4;
        String[] fileList = App.context().fileList();
        for(int i = 0; i < fileList.length ; i++){
            if(fileList[i].length() == 21 ){
                String hd = fileList[i].substring(0,2);
                if(hd.equals(header)) {
                    Product product = loadProductFromFileName(fileList[i]);
                    if(product != null) {
                        String name = product.mGD.getWebSite();
                        String webGID = product.mGD.getWebGID();
                        if (!name.isEmpty() && !webGID.isEmpty()) {
                            // Checking the GID first keeps one site per GID when several products
                            // share it, and the first product scanned supplies the name.
                            boolean isGIDExist = sites.isGIDExist(webGID);
                            if (!isGIDExist)
                                sites.mList.add(new Site(name, webGID));
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads every stored product and returns them in three groups taken from a list sorted by
     * serial in descending, case-insensitive order. First come products that are neither battery
     * nor Bluetooth types, then battery products, then Bluetooth products. A battery product is
     * placed right after a type 1 or 9 parent whose mMBTA contains its serial. Products without a
     * serial are skipped.
     */
    public static ArrayList<Product> getAllProductsInOrder(){
        String header = "W"+FILE_LETTER_START_V4;
        ArrayList<Product> products = new ArrayList<Product>();
        ArrayList<Product> productsInOrder = new ArrayList<Product>();
        String[] fileList = App.context().fileList();
        for(int i = 0; i < fileList.length ; i++){
            if(fileList[i].length() == 21 ){
                String hd = fileList[i].substring(0,2);
                if(hd.equals(header)) {
                    Product product = loadProductFromFileName(fileList[i]);
                    if(product != null && product.mMD != null && product.mMD.getSN() != null)
                        products.add(product);
                }
            }
        }

        // p2 is compared with p1, which sorts in descending order. If a serial were null,
        // compareToIgnoreCase would throw and the catch would return 1.
        Collections.sort(products, new Comparator<Product>(){
            public int compare(Product p1, Product p2) {
                int i = 1;
                try{
                    i = p2.mMD.getSN().compareToIgnoreCase(p1.mMD.getSN());
                }catch(NullPointerException e){

                }
                return i;
            }
        });

        for(Product p: products){
            if (!WFBLUtils.isBattery(p.mMD.getType()) && !Product.isBluetooth(p.mMD.getType())){
                productsInOrder.add(p);
            }
        }

        for(Product p: products) {
            //si ce produit est compris dans parent on cherche son index et on l'insert juste après
            if (WFBLUtils.isBattery(p.mMD.getType()) && !Product.isBluetooth(p.mMD.getType())) {
                // The parent search runs from the end of the list down, and inserting at i + 1
                // only moves entries after i, so the indexes still to be visited stay valid. The
                // child is reloaded from its file and given the parent's serial. A child with no
                // parent found is appended after everything placed so far.
                boolean added = false;
                for(int i = productsInOrder.size()-1; i >=  0; i --) {
                    Product parent = productsInOrder.get(i);
                    if ((parent.mMD.getType() == 1 || parent.mMD.getType() == 9)
                            && parent.mMBTA.containsSN(p.mMD.getSN())) {
                        //on recharge le Product depuis son fichier
                        Product temp = loadProduct(p.mMD.getType(), p.mMD.getSN());
                        temp.mGD.setParentSN(parent.mMD.getSN());
                        productsInOrder.add(i + 1, temp);
                        added = true;
                    }
                }
                if(!added){
                    productsInOrder.add(p);
                }
            }
        }

        // Bluetooth products come last, in sorted order, whatever their battery status.
        for(Product p: products){
            if(Product.isBluetooth(p.mMD.getType())){
                productsInOrder.add(p);
            }
        }

        return productsInOrder;
    }

    /**
     * Reads the "WJ" file for this type and serial. Returns null, and deletes the file, when it
     * cannot be decoded.
     */
    public static Product loadProduct(int type, String sn) {
        String fileName = nameByKind(type, sn);

        return loadProductFromFileName(fileName);
    }

    /**
     * Returns the stored backup JSON, or an empty object when no backup can be read.
     */
    public static JSONObject loadProductBackups(Product product) {
        String fileName = nameBackupsByKind(product.mMD.getType(), product.mMD.getSN());

        return loadProductBackupsFromFileName(fileName);
    }

    /**
     * Uses the same reader as product files, so an unreadable snapshot is deleted as well.
     */
    public static Product loadDfuProduct(int type, String adresse) {
        String fileName = dfuName(type,adresse);

        return loadProductFromFileName(fileName);
    }

    /**
     * Reads a file and decodes it with initFromJSON. When nothing comes back, because the file is
     * missing, the JSON is bad or decoding threw, the file is deleted if it exists. A damaged
     * record therefore disappears on the first failed load.
     */
    static Product loadProductFromFileName(String fileName) {
        Product currentProduct = null;
        try {
            FileInputStream fis = App.context().openFileInput(fileName);
            byte[] buf = new byte[fis.available()];
            fis.read(buf, 0, fis.available());
            fis.close();

            String s = new String(buf);
            JSONObject jo = new JSONObject(s);
            currentProduct = initFromJSON(jo);
        } catch (IOException | JSONException e) {
        }

        if(currentProduct == null){
            File f = App.context().getFileStreamPath(fileName);
            if(f.exists())
                f.delete();
        }

        return currentProduct;
    }

    /**
     * Returns the parsed JSON, or a new empty object on any read or parse failure. Unlike the
     * product loader, this deletes nothing.
     */
    static JSONObject loadProductBackupsFromFileName(String fileName) {
        JSONObject jo = new JSONObject();
        try {
            FileInputStream fis = App.context().openFileInput(fileName);
            byte[] buf = new byte[fis.available()];
            fis.read(buf, 0, fis.available());
            fis.close();

            String s = new String(buf);
            jo = new JSONObject(s);
        } catch (IOException | JSONException e) {
        }

        return jo;
    }

    /**
     * Chooses the Product subclass from the "mtype" field and lets it decode itself. Any type not
     * listed, 66 included, falls through to BLOL. Every exception, including a missing "mtype" or
     * one raised while decoding, gives null.
     */
    private static Product initFromJSON(JSONObject jo){
        int mType;
        Product currentProduct = null;
        try {
            mType = jo.getInt("mtype");
            if (mType == 18){
                WFIS wfis = new WFIS();
                wfis.jsonDecode(jo);
                currentProduct = wfis;
            }else if(mType == 242) {
                WFIP_EU wfip = new WFIP_EU();
                wfip.jsonDecode(jo);
                currentProduct = wfip;
            }else if(mType == 250){
                WFIP_US wfip = new WFIP_US();
                wfip.jsonDecode(jo);
                currentProduct = wfip;
            }else if(mType == 1) {
                WFMB_EU wfmb = new WFMB_EU();
                wfmb.jsonDecode(jo);
                currentProduct = wfmb;
            }else if(mType == 9) {
                WFMB_US wfmb = new WFMB_US();
                wfmb.jsonDecode(jo);
                currentProduct = wfmb;
            }else if(mType == 34) {
                BLIS blis = new BLIS();
                blis.jsonDecode(jo);
                currentProduct = blis;
            }else if(mType == 226) {
                BLIP blip = new BLIP();
                blip.jsonDecode(jo);
                currentProduct = blip;
            }else if(mType == 82){
                BLNR blnr = new BLNR();
                blnr.jsonDecode(jo);
                currentProduct = blnr;
            }else if(mType == 67){
                WFOL wfol = new WFOL();
                wfol.jsonDecode(jo);
                currentProduct = wfol;
            }else {
                BLOL blol = new BLOL();
                blol.jsonDecode(jo);
                currentProduct = blol;
            }
        } catch (Exception e) {
        }
        return currentProduct;
    }

    /**
     * Reads "Current<SN>.txt" for the exact serial, with no prefix matching. Returns null if the
     * file is absent or unreadable and, unlike loadProductFromFileName, leaves a bad file in
     * place.
     */
    public static Product loadCurrentProduct(String mSN){
        Product currentProduct = null;
        String fileName = String.format("Current%s.txt",mSN);
        File file = App.context().getFileStreamPath(fileName);
        if (file.exists()) {
            try {
                FileInputStream fis = App.context().openFileInput(fileName);
                byte[] buf = new byte[fis.available()];
                fis.read(buf, 0, fis.available());
                fis.close();

                String s = new String(buf);
                JSONObject jo = new JSONObject(s);
                currentProduct = initFromJSON(jo);

            } catch (IOException | JSONException e) {
            }
        }

        return currentProduct;
    }

    /**
     * Returns the saved site list, or an empty SiteList when the file is absent or cannot be
     * parsed.
     */
    public static SiteList getAllSites() {
        SiteList siteList = new SiteList();
        File file = App.context().getFileStreamPath(KNOWN_SITE_FILENAME);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] buf = new byte[fis.available()];
                fis.read(buf, 0, fis.available());
                fis.close();

                String jsonString = new String(buf);

                JSONObject jo = new JSONObject(jsonString);
                siteList.jsonDecode(jo);

            } catch (IOException | JSONException e) {
            }
        }

        return siteList;
    }

    /**
     * Deletes the sites file, then writes the list's JSON under the same name, so a failed write
     * leaves no sites file.
     */
    public static void saveAllSites(SiteList sites) {
        File file = App.context().getFileStreamPath(KNOWN_SITE_FILENAME);
        if (file.exists())
            file.delete();

        try {
            JSONObject jo = new JSONObject();
            sites.jsonEncode(jo);

            FileOutputStream fos = App.context().openFileOutput(file.getName(), Context.MODE_PRIVATE);
            fos.write(jo.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Builds a Product from a module object in the IJC form. The "manufacturerType" string is
     * parsed as hexadecimal; for example "12" gives 18 and a WFIS. A missing field leaves the type
     * at 0, and any unlisted type returns null. Unlike initFromJSON, type 66 is matched here
     * explicitly rather than used as a default.
     */
    public static Product convertIJCModuleToProduct(JSONObject module){
        Product product = null;
        int mType = 0;
        try {
            mType = Integer.parseInt(module.getString("manufacturerType"),16);
        }catch(JSONException e){

        }
        if (mType == 18){
            WFIS wfis = new WFIS();
            wfis.jsonIJCDecode(module);
            product = wfis;
        }else if(mType == 242) {
            WFIP_EU wfip = new WFIP_EU();
            wfip.jsonIJCDecode(module);
            product = wfip;
        }else if(mType == 250){
            WFIP_US wfip = new WFIP_US();
            wfip.jsonIJCDecode(module);
            product = wfip;
        }else if(mType == 1) {
            WFMB_EU wfmb = new WFMB_EU();
            wfmb.jsonIJCDecode(module);
            product = wfmb;
        }else if(mType == 9) {
            WFMB_US wfmb = new WFMB_US();
            wfmb.jsonIJCDecode(module);
            product = wfmb;
        }else if(mType == 34) {
            BLIS blis = new BLIS();
            blis.jsonIJCDecode(module);
            product = blis;
        }else if(mType == 226) {
            BLIP blip = new BLIP();
            blip.jsonIJCDecode(module);
            product = blip;
        }else if(mType == 82) {
            BLNR blnr = new BLNR();
            blnr.jsonIJCDecode(module);
            product = blnr;
        }else if(mType == 67) {
            WFOL wfol = new WFOL();
            wfol.jsonIJCDecode(module);
            product = wfol;
        }else if(mType == 66) {
            BLOL blol = new BLOL();
            blol.jsonIJCDecode(module);
            product = blol;
        }

        return product;
    }

    /**
     * Encodes the product in the IJC form into a new JSON object.
     */
    public static JSONObject convertProductToIJCModule(Product product){
        JSONObject jo = new JSONObject();
        product.jsonIJCEncode(jo);

        return jo;
    }

    /**
     * Replaces the product's serial with numeroserie only when both are 14 characters and
     * different, share their first ten characters, and carry the same two final pairs in swapped
     * order, with the product's first pair not "00". Example: a product ending "1234" and a
     * numeroserie ending "3412" that share the first ten characters. "12" is not "00", "12" equals
     * the numeroserie's last pair and "34" its first pair, so the serial is replaced. In every
     * other case it stays as it is.
     */
    public static void checkClientIdInSN(Product product, String numeroserie){
        String currentSN = product.mMD.getSN();
        if (!currentSN.equals(numeroserie) && currentSN.length() == 14 && numeroserie.length() == 14) {
            if (currentSN.substring(0,currentSN.length()-4).equals(numeroserie.substring(0,numeroserie.length()-4))) {
                if (!currentSN.substring(currentSN.length()-4, currentSN.length()-2).equals("00") &&
                        currentSN.substring(currentSN.length() - 4, currentSN.length() - 2).equals(numeroserie.substring(numeroserie.length() - 2)) &&
                        currentSN.substring(currentSN.length()-2).equals(numeroserie.substring(numeroserie.length()-4,numeroserie.length()-2))){
                    product.mMD.setSN(numeroserie);
                }
            }
        }
    }

    /**
     * Module with a single program plus a Misting block. Its JSON is the module JSON with the
     * misting fields and the last asked version added to the same object.
     */
    private class TapNose extends Module{
        private Misting mMisting = new Misting();

        public Misting getMisting() {
            return mMisting;
        }

        public TapNose(String theSN, boolean createArrays){
            // One program instead of the three used by the two-argument Module constructor.
            super(theSN, createArrays, 1);
            setDeviceKind(DEVICE_TAPNOSE);
        }

        /**
         * Creates a TapNose with arrays sized from the same serial, then copies the module fields,
         * the status and the misting data, state included.
         */
        @Override
        public TapNose buildCopy() {
            TapNose newTapNose = new TapNose(getSerialNo(), true);

            copyFieldsTo(newTapNose);
            mMisting.copyFieldsToMisting(newTapNose.getMisting(), true);

            return newTapNose;
        }

        /**
         * Applies a status bundle. An "etat" of off or on sets that state, and any other text sets
         * auto. "batterie" is parsed as an integer and kept only in 0..5. "modebrumisation" sets
         * the misting flag and defaults to true when absent. A null bundle changes nothing.
         */
        public void setMistingStatus(Bundle statusBundle){
            Misting misting = getMisting();
            if(statusBundle != null) {
                String etat = statusBundle.getString("etat");
                String batterie = statusBundle.getString("batterie");

                if (etat != null) {
                    if (etat.equalsIgnoreCase("off"))
                        misting.setMistingState(Misting.EMISTINGSTATEOFF);
                    else if (etat.equalsIgnoreCase("on"))
                        misting.setMistingState(Misting.EMISTINGSTATEON);
                    else
                        misting.setMistingState(Misting.EMISTINGSTATEAUTO);
                }
                if (batterie != null)
                    setBatterie(Integer.parseInt(batterie));

                misting.setMisting(statusBundle.getBoolean("modebrumisation",true));
            }
        }

        /**
         * Misting and the module part hold separate fields, so each reset only touches its own
         * data.
         */
        @Override
        public void resetAll() {
            Misting misting = getMisting();

            misting.resetAll();
            super.resetAll();
        }

       /**
        * Copies the module fields and status, then the misting data including its ON/OFF/AUTO
        * state. dstTapNose needs at least as many valves and programs as this one.
        */
       public void copyFieldsTo(TapNose dstTapNose){
            super.copyFieldsTo(dstTapNose);
            mMisting.copyFieldsToMisting(dstTapNose.getMisting(), true);
            copyStatusToModule(dstTapNose);
        }

        /**
         * Builds on Module.jsonEncode and adds the misting keys and the last asked version to the
         * same object.
         */
        public JSONObject jsonEncode() {
            JSONObject jo = super.jsonEncode();
            mMisting.jsonEncode(jo);
            jsonEncodeLastVersionAskedForUpdate(jo);

            return jo;
        }

        /**
         * Decodes the module part into the given lists, then the misting keys and the last asked
         * version from the same object.
         */
        public void jsonDecode(JSONObject jo, ArrayList<Valve> valves , ArrayList<Program> programs) {
            super.jsonDecodeModule(jo, valves, programs);

            mMisting.jsonDecode(jo);
            jsonDecodeLastVersionAskedForUpdate(jo);
        }
    }

    /**
     * Misting schedule: an on/off flag, a spray span, a minimum interval, a running-day mask,
     * eight start/end windows and an ON/OFF/AUTO state.
     */
    private class Misting{
        /**
         * Initial capacity only; the constructor adds the eight entries itself.
         */
        public static final int MAXSTARTEND = 8;

        public static final int EMISTINGSTATEON = 0x01;
        public static final int EMISTINGSTATEOFF = 0x02;
        public static final int EMISTINGSTATEAUTO = 0x03;
        public static final int MINSPAN = 5;
        /**
         * Defaults set by resetAll. setSpan and setInterval do not enforce them as minimums.
         */
        public static final int MININTERVAL = 30;

        private boolean mMisting;
        private int mSpan;      // duree d'arrosage unitaire
        private int mInterval;  // duree mini entre 2 fonctionnements
        private int mRunningDays;   // identique aux programmes d'irrigation
        /**
         * One of the three EMISTINGSTATE values, OFF after a reset.
         */
        private int mMistingState;
        /**
         * The copy, compare and decode loops all run over the size of this list, which is eight
         * once the constructor has run.
         */
        private ArrayList<StartEnd> mStartEnds = new ArrayList<>(MAXSTARTEND);

        public Misting(){
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());

            doReset();
        }

        /**
         * Clears the on/off flag, then the settings; resetAll alone keeps the flag.
         */
        public void doReset() {
            mMisting = false;
            resetAll();
        }

        public void resetAll() {
            mSpan = Misting.MINSPAN;
            mInterval = Misting.MININTERVAL;
            // 0x7F sets the seven low bits, one per day, so misting is allowed every day.
            mRunningDays = 0x7F;
            mMistingState = EMISTINGSTATEOFF;
            for (StartEnd s : mStartEnds)
                s.doReset();
        }

        public void setMisting(boolean misting) {
            mMisting = misting;
        }

        public boolean isMisting() {
            return mMisting;
        }

        public ArrayList<StartEnd> getStartEndList() {
            return mStartEnds;
        }

        /**
         * Returns null for ranks past the end of the list.
         */
        public StartEnd getStartEnd(int rank){
            return (rank < mStartEnds.size()) ? mStartEnds.get(rank) : null;
        }

        /**
         * Only values 1 to 3 are stored; anything else leaves the state unchanged.
         */
        public void setMistingState(int state){
            if(EMISTINGSTATEON <= state && state <= EMISTINGSTATEAUTO)
                mMistingState = state;
        }

        public int getMistingState(){
            return mMistingState;
        }

        public int getSpan() {
            return mSpan;
        }

        public void setSpan(int span) {
            mSpan = span;
        }

        public int getInterval() {
            return mInterval;
        }

        public void setInterval(int interval) {
            mInterval = interval;
        }

        public int getRunningDays() {
            return mRunningDays;
        }

        public void setRunningDays(int runningDays) {
            mRunningDays = runningDays;
        }

        /**
         * Copies the settings and windows into dstMisting; withState decides whether the
         * ON/OFF/AUTO state is copied too. Windows are copied by index through setTime, so
         * dstMisting needs at least as many entries and gets -1/-1 for any out-of-range pair.
         */
        public void copyFieldsToMisting(Misting dstMisting, boolean withState){
            dstMisting.setMisting(mMisting);
            dstMisting.setSpan(mSpan);
            dstMisting.setInterval(mInterval);
            dstMisting.setRunningDays(mRunningDays);

            if(withState)
                dstMisting.setMistingState(mMistingState);

            for(int i = 0; i < mStartEnds.size(); i++){
                StartEnd srcStartEnd = mStartEnds.get(i);
                StartEnd dstStartEnd = dstMisting.getStartEnd(i);
                srcStartEnd.copyFieldsToStartEnd(dstStartEnd);
            }
        }

        /**
         * True if the span, interval, state, days or any window differs. The on/off flag is not
         * compared.
         */
        public boolean isDifferent(Misting orgMisting){
            if(mSpan != orgMisting.getSpan() ||
               mInterval != orgMisting.getInterval() ||
               mMistingState != orgMisting.getMistingState() ||
               mRunningDays != orgMisting.getRunningDays())
                return true;

            for(int i = 0; i < mStartEnds.size(); i++){
                StartEnd srcStartEnd = mStartEnds.get(i);
                StartEnd orgStartEnd = orgMisting.getStartEnd(i);
                if(srcStartEnd.isDifferent(orgStartEnd))
                    return true;
            }

            return false;
        }

        /**
         * Sorts windows by start time and moves entries whose bounds are both -1 to the end. An
         * entry with only one bound at -1 is ordered by its start like a set one. Example: starts
         * 720, unset, 360 become 360, 720, unset.
         */
        public void sortStartEnds() {
            Collections.sort(mStartEnds, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    int rc;
                    int f1[] = new int[1];
                    int u1[] = new int[1];
                    int f2[] = new int[1];
                    int u2[] = new int[1];

                    ((StartEnd)o1).getTime(f1, u1);
                    ((StartEnd)o2).getTime(f2, u2);
                    if (f1[0] == -1 && u1[0] == -1 && f2[0] == -1 && u2[0] == -1)
                        rc = 0;
                    else if (f1[0] == -1 && u1[0] == -1)
                        rc = 1;
                    else if (f2[0] == -1 && u2[0] == -1)
                        rc = -1;
                    else if (f1[0] < f2[0])
                        rc = -1;
                    else if (f1[0] == f2[0])
                        rc = 0;
                    else
                        rc = 1;

                    return rc;
                }
            });
        }

        /**
         * Checks consistency only in AUTO state. It appends the sansdemarrage text when no window
         * has both bounds set, and the aucunjour text when the day mask is 0. Returns an empty
         * string when nothing is wrong or the state is not AUTO.
         */
        public String checkConsistency(Context context, int state) {
            String mErrors = "";
            if(state == Misting.EMISTINGSTATEAUTO){
                int n = 0;
                // The n == 0 condition stops the scan at the first complete window, since n only
                // needs to show that one exists.
                for(int s = 0  ; s < getStartEndList().size() && n == 0 ; s++) {
                    if (getStartEndList().get(s).getFromTime() != -1 &&
                            getStartEndList().get(s).getUptoTime() != -1)
                        n = n + 1;
                }
                if (n == 0)
                    mErrors += String.format("%s", context.getString(R.string.sansdemarrage));

                if (getRunningDays() == 0)
                    mErrors += context.getString(R.string.aucunjour);
            }
            return mErrors;
        }

        /**
         * Writes the fields into the given object, with the flag as 1 or 0. A JSON error is
         * rethrown unchecked.
         */
        public JSONObject jsonEncode(JSONObject jo) {
            try {
                jo.put("Misting", mMisting ? 1 : 0);
                jo.put("Span", mSpan);
                jo.put("Interval", mInterval);
                jo.put("RunningDays", mRunningDays);
                jo.put("MistingState", mMistingState);
                JSONArray ja = new JSONArray();
                for (int i = 0; i < mStartEnds.size(); i++) {
                    ja.put(mStartEnds.get(i).jsonEncode());
                }
                jo.put("StartEnds", ja);

            } catch (JSONException je) {
                throw new RuntimeException(je);
            }

            return jo;
        }

        /**
         * Reads the fields without range checks. A missing key is swallowed, so fields read before
         * it keep their new values and the rest stay unchanged. A "StartEnds" array shorter than
         * eight entries stops decoding at that entry.
         */
        public void jsonDecode(JSONObject jo) {
            try {
                mMisting = jo.getInt("Misting") != 0;
                mSpan = jo.getInt("Span");
                mInterval = jo.getInt("Interval");
                mRunningDays = jo.getInt("RunningDays");
                mMistingState = jo.getInt("MistingState");

                JSONArray ja = jo.getJSONArray("StartEnds");
                for (int i = 0; i < mStartEnds.size(); i++) {
                    StartEnd mS = mStartEnds.get(i);
                    mS.jsonDecode((JSONObject) ja.get(i));
                }
            } catch (JSONException je) {
            }
        }
    }

    /**
     * Legacy irrigation module. Valves and programs are created from the serial, and live status
     * covers the off state, running program and station, remaining time, battery, signal and
     * sensor alert. setStatus fills the status, and copyStatusToModule copies it separately from
     * the settings.
     */
    private class Module extends Device{
        /**
         * 0 when active. When off, it holds the "delai" value from setStatus, or 255 when no delay
         * is given; see setOffState.
         */
        protected int mOffState;
        protected boolean mSensorAlert;
        private boolean mOrgManuel;
        private int mEncoursStation;
        /**
         * -1 when no program is running, as set by resetEnCours.
         */
        private int mEncoursPgm;
        /**
         * Minutes, computed from the hh:mm text in setStatus.
         */
        private int mDureeRestante;
        private int mBatterie;
        private int mRssi;
        private ArrayList<Valve> mValves;
        private ArrayList<Program> mPrograms;

        public Module(String theSN, boolean createArrays) {
            super();
            // Three programs by default.
            commonConstructor(theSN, createArrays, 3);
        }

        public Module(String theSN, boolean createArrays, int nbPrograms) {
            super();
            commonConstructor(theSN, createArrays, nbPrograms);
        }

        /**
         * Sets the kind and name, then, when createArrays is true, sizes the valve list from
         * serial characters 2-3 read as decimal and adds nbPrograms programs. For example, "06" in
         * those positions gives six valves. Without createArrays both lists stay null and must be
         * set before use.
         */
        private void commonConstructor(String theSN, boolean createArrays, int nbPrograms) {
            int nb;

            setDeviceKind(DEVICE_MODULE);
            setSerialNo( new String(theSN) );
            setName(new String(theSN));
            if (createArrays) {
                String nbValves = theSN.substring(2, 4);
                nb = Integer.parseInt(nbValves);
                mValves = new ArrayList<>(nb);
                for (int i = 0; i < nb; i++)
                    mValves.add(new Valve());
                mPrograms = new ArrayList<>(nbPrograms);
                for (int i = 0; i < nbPrograms; i++)
                    mPrograms.add(new Program());
            }

            resetEnCours();
            mBatterie = 0;
            mRssi = 0;
            mSensorAlert = false;
        }

        /**
         * Resets programs and valves and names each valve with the station text followed by its
         * 1-based number, which is the name isReset expects.
         */
        public void resetAll() {
            Valve v;
            String name;
            for (int i = 0; i < mPrograms.size(); i++)
                mPrograms.get(i).resetAll();

            for (int i = 0; i < mValves.size(); i++) {
                v = mValves.get(i);
                v.resetAll();
                name = String.format("%s %d", App.context().getResources().getString(R.string.station), i + 1);
                v.setName( name );
            }
        }

        /**
         * True only when every program and valve is reset and each valve still has its default
         * station name.
         */
        public boolean isReset() {
            Valve v;
            String n;
            for (int i = 0; i < mPrograms.size(); i++)
                if (!mPrograms.get(i).isReset())
                    return false;

            for (int i = 0; i < mValves.size(); i++) {
                v = mValves.get(i);
                if (!v.isReset())
                    return false;
                n = String.format("%s %d", App.context().getResources().getString(R.string.station), i + 1);
                if (!n.equals(v.getName()))
                    return false;
            }

            return true;
        }

        /**
         * Clears running status only: no manual origin, no program (-1), station 0 and nothing
         * remaining.
         */
        public void resetEnCours(){
            mOrgManuel = false;
            mEncoursPgm = -1;
            mEncoursStation = 0;
            mDureeRestante = 0;
        }

        public int getOffState(){
            return mOffState;
        }

        /**
         * Accepts 0..15 or 255 and ignores other values, keeping the previous state. && binds
         * before ||, so the test reads (0..15) or 255.
         */
        public void setOffState(int offState){
            if(0 <= offState && offState <= 15 || offState == 255)
                mOffState = offState;
        }

        public boolean isOrgManuel(){
            return mOrgManuel;
        }

        public int getEncoursPgm(){
            return mEncoursPgm;
        }

        public void setEncoursPgm(int encoursPgm){
            mEncoursPgm = encoursPgm;
        }

        public int getEncoursStation(){
            return mEncoursStation;
        }

        public void setEncoursStation(int encoursStation){
            mEncoursStation = encoursStation;
        }

        public ArrayList<Valve> getValves() {
            return mValves;
        }

        public void setValves(ArrayList<Valve> valves) {
            mValves = valves;
        }

        public ArrayList<Program> getPrograms() {
            return mPrograms;
        }

        public void setPrograms(ArrayList<Program> programs) {
            mPrograms = programs;
        }

        public int getDureeRestante(){
            return mDureeRestante;
        }

        public void setDureeRestante(int dureeRestante) {
            mDureeRestante = dureeRestante;
        }

        public int getBatterie() {
            return mBatterie;
        }

        /**
         * Battery level is kept in 0..5; values outside that range are ignored.
         */
        public void setBatterie(int batterie){
            if(0 <= batterie && batterie <= 5)
                mBatterie = batterie;
        }

        public int getRssi(){
            return mRssi;
        }

        /**
         * Signal level is kept in 0..4; values outside that range are ignored.
         */
        public void setRssi(int rssi) {
            if(0 <= rssi && rssi <= 4)
                mRssi = rssi;
        }

        public boolean hasSensorAlert(){
            return mSensorAlert;
        }

        public void setSensorAlert(boolean sensorAlert){
            mSensorAlert = sensorAlert;
        }

        /**
         * Copies identity, valves, programs and status into dstModule, which must have at least as
         * many valves and programs. The Bluetooth key and device are copied only for Bluetooth
         * serials, since Device.copyFieldsTo does not carry them.
         */
        public void copyFieldsTo(Module dstModule){
            Valve srcValve;
            Valve dstValve;

            if(isBluetooth()){
                dstModule.setBluetoothKey(mBluetoothKey);
                dstModule.setBluetoothDevice(mBluetoothDevice);
            }

            super.copyFieldsTo(dstModule);

            for(int i = 0; i < mValves.size(); i++) {
                srcValve = mValves.get(i);
                dstValve = dstModule.mValves.get(i);
                srcValve.copyFieldsToValve(dstValve);
            }

            Program srcPgm, dstPgm;
            for(int i = 0; i < mPrograms.size(); i++) {
                srcPgm = mPrograms.get(i);
                dstPgm = dstModule.mPrograms.get(i);
                srcPgm.copyFieldsToProgram(dstPgm);
            }
            copyStatusToModule(dstModule);
        }

        /**
         * Creates the copy with the same program count, so copyFieldsTo finds a program at every
         * index it copies.
         */
        public Module buildCopy(){
            Module newModule = new Module(getSerialNo(), true, mPrograms.size());
            copyFieldsTo(newModule);
            return newModule;
        }

        /**
         * Compares identity, the valve count, then each valve and each program by index. Status
         * fields and the valve anomaly flag are not compared.
         */
        public boolean isDifferent(Module dstModule){
            Valve srcValve;
            Valve dstValve;

            if(super.isDifferent(dstModule))
                return true;

            if (dstModule.mValves.size() != mValves.size())
                return true;

            for(int i = 0; i < mValves.size(); i++) {
                srcValve = mValves.get(i);
                dstValve = dstModule.mValves.get(i);
                if (dstValve.isDifferent( srcValve ))
                    return true;
            }

            Program srcPgm, dstPgm;
            for(int i = 0; i < mPrograms.size(); i++) {
                srcPgm = mPrograms.get(i);
                dstPgm = dstModule.mPrograms.get(i);
                if (dstPgm.isDifferent( srcPgm ))
                    return true;
            }

            return false;
        }

        /**
         * Clears all status, stamps the current time, then applies the bundle. Every key except
         * "encourspgm" is optional. Bundle.getInt returns 0 for a missing key, so the running
         * program becomes 0 rather than -1 in that case. Numeric texts go through
         * Integer.parseInt, which throws on malformed input.
         */
        public void setStatus(Bundle statusBundle){
            int n;
            String defauts;
            Valve v;

            // Milliseconds since the epoch.
            mStatusDate = System.currentTimeMillis();

            setOffState(0);
            mOrgManuel = false;
            mEncoursPgm = -1;
            mEncoursStation = 0;
            mDureeRestante = 0;
            for(n = 0; n < mValves.size(); n++) {
                v = mValves.get(n);
                v.setAnomaly(false);
            }
            if (statusBundle != null) {
                String sonde = statusBundle.getString("sonde");
                String etat = statusBundle.getString("etat");
                String org = statusBundle.getString("origine");
                String delai = statusBundle.getString("delai");
                int ecPgm = statusBundle.getInt("encourspgm");
                String ecStation = statusBundle.getString("encoursvoie");
                String dureeRst = statusBundle.getString("dureerestante");
                String batterie = statusBundle.getString("batterie");
                String rssi = statusBundle.getString("rssi");
                defauts = statusBundle.getString("defautsvoies");

                setSensorAlert(false);
                if(sonde != null){
                    if (sonde.equalsIgnoreCase("ouverte")) {
                        setSensorAlert(true);
                    }
                }

                if (etat != null) {
                    if (etat.equalsIgnoreCase("OFF")){
                        // An OFF state takes the "delai" value through setOffState, so a value
                        // outside 0..15 leaves the 0 set above; without a delay the state becomes
                        // 255. For example, delai "3" gives 3 and "20" gives 0.
                        if (delai != null) {
                            setOffState(Integer.parseInt(delai));
                        } else {
                            setOffState(255);
                        }
                    }else
                        setOffState(0);
                }
                if (org != null)
                    mOrgManuel = org.equalsIgnoreCase("manuel");
                mEncoursPgm = ecPgm;
                // Remaining time is read only together with a running station. Characters 0-1 are
                // the hours and everything after the separator is the minutes, so "01:25" gives
                // 85.
                if (ecStation != null) {
                    mEncoursStation = Integer.parseInt(ecStation);
                    if (dureeRst != null) {
                        String h = dureeRst.substring(0, 2);
                        String m = dureeRst.substring(3);
                        int hh = Integer.parseInt(h);
                        int mm = Integer.parseInt(m);
                        mDureeRestante = hh*60 + mm;
                    }
                }

                // Battery and signal are assigned directly here, without the range checks of their
                // setters.
                if (batterie != null)
                    mBatterie = Integer.parseInt(batterie);
                if (rssi != null)
                    mRssi = Integer.parseInt(rssi);

                // Faulty valves arrive as a comma list of 1-based numbers; "2,5" flags the valves
                // at indexes 1 and 4. Numbers beyond the valve count are skipped, and the scan
                // ends at the first token that is not an integer.
                if (defauts != null) {
                    if (defauts.length() > 0) {
                        Scanner s = new Scanner(defauts);
                        s.useDelimiter(",");
                        while (s.hasNextInt()) {
                            n = s.nextInt() - 1;
                            if (n < mValves.size()) {
                                v = mValves.get(n);
                                v.setAnomaly(true);
                            }
                        }
                        s.close();
                    }
                }
            }
        }

        /**
         * Copies the status date, online flag, sensor alert, off state, running data, battery,
         * signal and each valve's anomaly flag. dstModule needs at least as many valves. The off
         * state goes through its setter, so it is range-checked.
         */
        public void copyStatusToModule(Module dstModule){
            Valve v, w;

            int n;

            dstModule.mStatusDate = mStatusDate;
            dstModule.setOnline(isOnline());

            dstModule.setSensorAlert(mSensorAlert);
            dstModule.setOffState(getOffState());
            dstModule.mOrgManuel = mOrgManuel;
            dstModule.mEncoursStation = mEncoursStation;
            dstModule.mEncoursPgm = mEncoursPgm;
            dstModule.mDureeRestante = mDureeRestante;
            dstModule.mBatterie = mBatterie;
            dstModule.mRssi = mRssi;
            for(n = 0; n < mValves.size() ; n++){
                v = mValves.get(n);
                w = dstModule.mValves.get(n);
                w.setAnomaly(v.isAnomaly());
            }
        }

        /**
         * True if setStatus flagged any valve as faulty.
         */
        public boolean hasValveAnomaly(){
            Valve v;
            for(int n = 0; n < mValves.size(); n++){
                v = mValves.get(n);
                if(v.isAnomaly())
                    return true;
            }
            return false;
        }

        /**
         * For a module that is not reset, collects problems in one string. It reports when no
         * valve has a duration. It also reports a program used by a timed valve that has no first
         * start time or, in the personalised cycle, no week day. Bits of sasbsc and wawbwc mark
         * program indexes, so a valve on program 1 with no start sets bit 1, value 2.
         */
        public String checkConsistency(Context context) {
            int wawbwc = 0, sasbsc = 0;
            Valve vv;
            Program pp;
            int n, d;
            int i;
            String mErrors = "";

            if (!isReset()) {
                ArrayList<Valve> vArray = getValves();
                ArrayList<Program> pArray = getPrograms();

                n = 0;
                for (i = 0; i < vArray.size(); i++) {
                    vv = vArray.get(i);
                    d = vv.getDuration();
                    if (d > 0) {
                        // The valve's program index selects the program, so it must be below the
                        // program count.
                        pp = pArray.get(vv.getPgm());
                        if (pp.getStartTimeAtIndex(0) < 0) {
                            sasbsc |= (1 << vv.getPgm());
                        }
                        if (pp.getCycle() == Program.EPGMCYCLEPERSONNALISE && pp.getWeekDays() == 0) {
                            wawbwc |= (1 << vv.getPgm());
                        }
                    }
                    n += d;
                }
                if (n == 0)
                    mErrors += context.getString(R.string.aucuneduree);

                // Program messages come in index order, one per set bit in each mask.
                for (i = 0, n = getPrograms().size(); i < n; i++) {
                    if ((sasbsc & (1 << i)) != 0)
                        mErrors += String.format(context.getString(R.string.pgmsansdemarrage), 'A' + i);
                    if ((wawbwc & (1 << i)) != 0)
                        mErrors += String.format(context.getString(R.string.pgmsansjour), 'A' + i);
                }
            }
            return mErrors;
        }

        /**
         * Adds the battery and the valve and program arrays in list order. A JSON error is
         * rethrown unchecked.
         */
        private void jsonEncodeModule(JSONObject jo) {
            try {
                jo.put("Batterie", mBatterie);

                JSONArray jv = new JSONArray();
                for (int i = 0; i < mValves.size(); i++) {
                    Valve v = mValves.get(i);
                    JSONObject j = v.jsonEncode();
                    jv.put(j);
                }
                jo.put("Valves", jv);
                JSONArray jp = new JSONArray();
                for (int i = 0; i < mPrograms.size(); i++) {
                    Program p = mPrograms.get(i);
                    JSONObject j = p.jsonEncode();
                    jp.put(j);
                }
                jo.put("Programs", jp);

            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
        }

        /**
         * Writes the Device fields, the module data, the Bluetooth key for Bluetooth serials and
         * the last asked version into one object.
         */
        public JSONObject jsonEncode() {
            JSONObject jo = super.jsonEncode();
            jsonEncodeModule(jo);
            if(isBluetooth())
                jsonEncodeBluetooth(jo);
            jsonEncodeLastVersionAskedForUpdate(jo);
            return jo;
        }

        /**
         * Decodes the Device fields, then the battery, then clears the given valve and program
         * lists and rebuilds them from the JSON arrays, so their sizes follow the file. A missing
         * key stops decoding at that point and is swallowed. The Bluetooth key and the last asked
         * version are read only if everything before them succeeded.
         */
        public void jsonDecodeModule(JSONObject jo, ArrayList<Valve> valves, ArrayList<Program> programs ) {
            super.jsonDecode(jo);

            try {
                mBatterie = jo.getInt("Batterie");

                JSONArray jv = jo.getJSONArray("Valves");
                valves.clear();

                for (int i = 0; i < jv.length(); i++) {
                    JSONObject j = jv.getJSONObject(i);
                    Valve v = new Valve();
                    v.jsonDecode(j);
                    valves.add(v);
                }

                JSONArray jp = jo.getJSONArray("Programs");
                programs.clear();
                for (int i = 0; i < jp.length(); i++) {
                    JSONObject j = jp.getJSONObject(i);
                    Program p = new Program();
                    p.jsonDecode(j);
                    programs.add(p);
                }

                if(isBluetooth())
                    jsonDecodeBluetooth(jo);
                jsonDecodeLastVersionAskedForUpdate(jo);

            } catch (JSONException je) {}
        }
    }

    /**
     * Legacy automat with one Wire per output, sized from the serial, plus battery and signal
     * levels.
     */
    private class Automat extends Device {
        private int mBatterie;
        private int mRssi;
        private ArrayList<Wire> mWires;

        /**
         * With createWires true, the wire count is serial characters 2-3 read as decimal, and
         * wires are numbered from 1 with their default names. With false, mWires stays null.
         */
        public Automat(String theSN, boolean createWires) {
            super();

            int nbWires;

            mBluetoothKey = 0;
            mBluetoothDevice = null;
            mBatterie = 0;
            mRssi = 0;
            setDeviceKind(DEVICE_AUTO);
            setSerialNo( new String(theSN) );
            setName(new String(theSN));
            if (createWires) {
                String nbOut = theSN.substring(2, 4);
                nbWires = Integer.parseInt(nbOut);
                mWires = new ArrayList<>(nbWires);
                for (int i = 0; i < nbWires; i++) {
                    Wire w = new Wire(i + 1);
                    w.setName(w.defaultName());
                    mWires.add(w);
                }
            }
        }


        public void resetAll() {
            for (Wire w : mWires)
                w.doReset();
        }


        public boolean isReset() {
            for (Wire w : mWires) {
                if (!w.isReset())
                    return false;
            }
            return true;
        }


        public int getBatterie() {
            return mBatterie;
        }


        public void setBatterie(int batterie){
            if(0 <= batterie && batterie <= 5)
                mBatterie = batterie;
        }

        public int getRssi(){
            return mRssi;
        }

        public void setRssi(int rssi){
            if(0 <= rssi && rssi <= 4)
                mRssi = rssi;
        }


        public ArrayList<Wire> getWires() {
            return mWires;
        }


        /**
         * Copies the Device fields and each wire by index; dstAutomat needs at least as many
         * wires. Battery and signal are not copied.
         */
        public void copyFieldsTo(Automat dstAutomat){
            Wire srcWire;
            Wire dstWire;

            super.copyFieldsTo(dstAutomat);

            for(int i = 0; i < mWires.size(); i++) {
                srcWire = mWires.get(i);
                dstWire = dstAutomat.getWires().get(i);
                srcWire.copyFieldsToWire(dstWire);
            }
        }

        public Automat buildCopy(){
            Automat a = new Automat(getSerialNo(), true);
            copyFieldsTo(a);
            return a;
        }


        /**
         * Compares identity, the wire count, then each wire, slots included.
         */
        public boolean isDifferent(Automat dstAutomat){
            Wire srcWire;
            Wire dstWire;

            if( super.isDifferent( dstAutomat ) )
                return true;

            if (mWires.size() != dstAutomat.getWires().size())
                return true;
            for(int i = 0; i < mWires.size(); i++) {
                srcWire = mWires.get(i);
                dstWire = dstAutomat.getWires().get(i);
                if (srcWire.isDifferent( dstWire ))
                    return true;
            }
            return false;
        }


        /**
         * Stamps the current time and applies one bundle per wire. "num" is the 1-based wire
         * number. An "etat" of "arret" turns the wire off, "auto" sets auto, and anything else
         * sets on. Bundles missing either key are skipped.
         */
        public void setStatus(ArrayList<Bundle> bundles){
            Wire w;
            int no, duree;

            mStatusDate = System.currentTimeMillis();

            for (Bundle statusBundle : bundles) {
                String etat = statusBundle.getString("etat");
                String num = statusBundle.getString("num");

                if(num != null && etat != null) {
                    no = Integer.parseInt(num);
                    w = mWires.get(no - 1);
                    if (etat.equalsIgnoreCase("arret")) {
                        w.setState(Wire.EWIRESTATEOFF, 0);
                    } else {
                        duree = 0;
                        // Remaining time is hh:mm, taken from characters 0-1 and 3-4, so "02:10"
                        // gives 130 minutes. Without that text the wire gets 0.
                        String reste = statusBundle.getString("dureerestante");
                        if (reste != null) {
                            String h = reste.substring(0, 2);
                            String m = reste.substring(3, 5);
                            duree = Integer.parseInt(h) * 60 + Integer.parseInt(m);
                        }
                        w.setState((etat.equalsIgnoreCase("auto") ? Wire.EWIRESTATEAUTO : Wire.EWIRESTATEON), duree);
                    }
                }
            }
        }


        /**
         * Bitmask of wires with time left, with bit i for wire index i. If the first and third
         * wires are running the result is 0b101 = 5.
         */
        public int getRunningLines() {
            Wire w;
            int running = 0;

            for (int i = 0, mask = 1; i < mWires.size(); i++, mask <<= 1) {
                w = mWires.get(i);
                if (w.getTimeLeft() > 0)
                    running |= mask;
            }
            return running;
        }

        /**
         * For an online automat with running wires, builds the singular or plural line label, the
         * 1-based numbers of the running wires separated by commas, and the encours text.
         * Otherwise it returns an empty string.
         */
        public String getStatusText() {
            int nbL, running = getRunningLines();
            int i;
            StringBuffer wstatus = new StringBuffer();

            if (isOnline() && running != 0) {
                // Counts set bits by shifting running down to 0. This uses up running, so the next
                // loop reads the wires again.
                for (i = 0, nbL = 0; running != 0; running >>= 1)
                    if ((running & 1) != 0)
                        nbL++;
                String ligne = App.context().getResources().getString( R.string.ligne );
                String lignes = App.context().getResources().getString( R.string.lignes );

                wstatus.append(String.format("%s ", (nbL <= 1 ? ligne : lignes)));

                for (i = 0; i < mWires.size(); i++) {
                    Wire w = mWires.get(i);
                    if (w.getTimeLeft() > 0)
                        wstatus.append(String.format("%d,", i + 1));
                }

                // Removes the comma after the last number; at least one number is present because
                // running was not zero.
                wstatus.deleteCharAt(wstatus.length() - 1);
                wstatus.append(" ");
                wstatus.append(App.context().getResources().getString(R.string.encours));
            }
            return wstatus.toString();
        }

        /**
         * Copies the online flag and each wire's state and time left into dstAutomat, which needs
         * at least as many wires. setState clears the time left of OFF wires.
         */
        public void copyStatusToAutomat(Automat dstAutomat){

            Wire srcWire;
            Wire dstWire;

            dstAutomat.setOnline(isOnline());

            for(int i = 0; i < mWires.size(); i++) {
                srcWire = mWires.get(i);
                dstWire = dstAutomat.getWires().get(i);
                dstWire.setState(srcWire.getState(), srcWire.getTimeLeft());
            }
        }

        /**
         * Adds the wire array; a JSON error here is swallowed.
         */
        private void jsonEncodeAutomat(JSONObject jo) {
            try {
                JSONArray ja = new JSONArray();
                for (int i = 0; i < mWires.size(); i++) {
                    Wire w = mWires.get(i);
                    JSONObject j = w.jsonEncode();
                    ja.put(j);
                }
                jo.put("Wires", ja);

            } catch (JSONException je) {
            }
        }

        /**
         * Writes the Device fields, the wires, the Bluetooth key for Bluetooth serials and the
         * last asked version into one object.
         */
        public JSONObject jsonEncode() {
            JSONObject jo = super.jsonEncode();

            jsonEncodeAutomat(jo);
            if(isBluetooth())
                jsonEncodeBluetooth(jo);
            jsonEncodeLastVersionAskedForUpdate(jo);
            return jo;
        }

        /**
         * Decodes the Device fields, then each JSON wire into the existing wire at the same index,
         * so wires must already hold at least as many entries as the array. The Bluetooth key and
         * last asked version follow. A JSONException stops decoding and is swallowed.
         */
        public void jsonDecodeAutomat(JSONObject jo, ArrayList<Wire> wires) {
            super.jsonDecode(jo);

            try {
                JSONArray ja = jo.getJSONArray("Wires");
                for (int i = 0; i < ja.length(); i++) {
                    Wire w = wires.get(i);
                    JSONObject j = ja.getJSONObject(i);
                    w.jsonDecode(j);
                }

                if(isBluetooth())
                    jsonDecodeBluetooth(jo);
                jsonDecodeLastVersionAskedForUpdate(jo);

            } catch (JSONException je) {}
        }

        public void logData() {
            for (Wire w : mWires) {
                w.logData();
            }
        }
    }

    /**
     * One automat output: a user name, a random flag, the requested state with minutes left, a
     * maximum on time and eight time slots.
     */
    private class Wire {
        private static final int EWIRESTATEOFF = 0;
        private static final int EWIRESTATEON = 1;
        private static final int EWIRESTATEAUTO = 2;

        /**
         * Initial capacity only; the constructor adds the eight slots itself.
         */
        private static final int MAXSLOT = 8;

        private int mNumber;  //!< numero de la ligne
        private boolean mRandom;
        private String mName; //!< nom garni par l'utilisateur pour identifier le equipement connecte
        private int mWireState; //!< état demandé par l'utilisateur
        private int mTimeLeft; //!< nombre de minutes restantes si cette ligne est en cours de fonctionnement
        public int mOnDuration; //!< nombre de minutes maximal d'ouverture des vannes en position ON
        private ArrayList<Slot> mSlots;

        /**
         * The eight empty slots created here are what the copy, compare and decode loops iterate
         * over.
         */
        public Wire(int number){
            mNumber = number;
            mRandom = false;
            mName = defaultName();
            mWireState = EWIRESTATEOFF;
            mTimeLeft = 0;
            mSlots = new ArrayList<Slot>(MAXSLOT);
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());

            mOnDuration = 0;
        }

        /**
         * The line text followed by the 1-based number. isReset compares the name against it, so a
         * renamed wire never counts as reset.
         */
        protected String defaultName() {
            return String.format("%s %d", App.context().getResources().getString( R.string.ligne ), mNumber );
        }

        /**
         * mNumber and mOnDuration are left unchanged.
         */
        public void doReset() {
            mRandom = false;
            mName = defaultName();
            mWireState = EWIRESTATEOFF;
            mTimeLeft = 0;
            for (Slot s : mSlots)
                s.doReset();
        }

        /**
         * True when the wire is not random, has its default name, is OFF with no time left and
         * every slot is reset; mOnDuration is not checked.
         */
        public boolean isReset() {
            if ( !mRandom && mName.equals( defaultName() ) &&
                 mWireState == EWIRESTATEOFF && mTimeLeft == 0 ) {
                for (Slot s : mSlots)
                    if ( !s.isReset() ){
                        return false;
                    }
                return true;
            }
            return false;
        }

        public void setRandom(boolean alea) {
            mRandom = alea;
        }

        public boolean isRandom() {
            return mRandom;
        }

        public int getNumber(){
            return mNumber;
        }

        public void setName(String newName) {
            mName = newName;
        }

        public String getName() {
            return mName;
        }

        public ArrayList<Slot> getSlotList() {
            return mSlots;
        }

        /**
         * Returns null for ranks past the last slot.
         */
        public Slot getSlot(int rank){
            return (rank < mSlots.size()) ? mSlots.get(rank) : null;
        }

        /**
         * Accepts states 0..2. OFF forces the time left to 0 whatever timeleft says, while the
         * other states take timeleft as given. Invalid states change nothing.
         */
        public void setState(int state, int timeleft) {
            if(EWIRESTATEOFF <= state && state <= EWIRESTATEAUTO){
                mWireState = state;
                if (mWireState == Wire.EWIRESTATEOFF)
                    mTimeLeft = 0;
                else
                    mTimeLeft = timeleft;
            }
        }

        public int getState(){
            return mWireState;
        }

        public int getTimeLeft() {
            return mTimeLeft;
        }

        /**
         * Accepts values up to 1440 minutes and ignores larger ones.
         */
        public void setOnDuration(int onDuration){
            if(onDuration <= (24*60))
                mOnDuration = onDuration;
        }

        public int getOnDuration(){
            return mOnDuration;
        }

        /**
         * Copies every setting into dstWire. An empty name is not copied, so the destination keeps
         * its own. Slots are copied by index through setTime and setDays, so their range checks
         * apply.
         */
        public void copyFieldsToWire(Wire dstWire){
            Slot srcSlot;
            Slot dstSlot;

            dstWire.setRandom(mRandom);
            if(!mName.isEmpty())
                dstWire.setName(new String(mName));
            dstWire.setState(mWireState, mTimeLeft);
            dstWire.mOnDuration = mOnDuration;

            for(int i = 0; i < mSlots.size(); i++) {
                srcSlot = mSlots.get(i);
                dstSlot = dstWire.getSlot(i);
                srcSlot.copyFieldsToSlot(dstSlot);
            }
        }

        /**
         * True on any change of random flag, name, state or slot. The on duration counts only
         * while this wire is ON, and the time left is never compared.
         */
        public boolean isDifferent(Wire orgWire){
            Slot srcSlot;

            Slot orgSlot;

            if( mRandom != orgWire.isRandom() ||
                    !mName.equals(orgWire.getName()) ||
                    mWireState != orgWire.getState() ||
                    (mWireState == Wire.EWIRESTATEON &&
                            ( orgWire.getOnDuration() != mOnDuration )
                    ))
                return true;

            for(int i = 0; i < mSlots.size(); i++) {
                srcSlot = mSlots.get(i);
                orgSlot = orgWire.getSlot(i);
                if (srcSlot.isDifferent(orgSlot))
                    return true;
            }

            return false;
        }

        public boolean isNameDifferent(Wire orgWire){
            if(!mName.equals(orgWire.getName()))
                return true;
            return false;
        }

        /**
         * Same state test as isDifferent, without the name or the slots.
         */
        public boolean isStateDifferent(Wire orgWire){
            if( mWireState != orgWire.getState() ||
                    (mWireState == Wire.EWIRESTATEON &&
                            ( orgWire.getOnDuration() != mOnDuration )
                    ))
                return true;
            return false;
        }

        public boolean areSlotsDifferent(Wire orgWire){
            Slot srcSlot;

            Slot orgSlot;

            for(int i = 0; i < mSlots.size(); i++) {
                srcSlot = mSlots.get(i);
                orgSlot = orgWire.getSlot(i);
                if (srcSlot.isDifferent(orgSlot))
                    return true;
            }

            return false;
        }

        /**
         * Orders slots by start time and moves fully unset slots (-1/-1) to the end, with the same
         * rules as Misting.sortStartEnds.
         */
        public void sortSlots() {
            Collections.sort(mSlots, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    int rc;
                    int f1[] = new int[1];
                    int u1[] = new int[1];
                    int f2[] = new int[1];
                    int u2[] = new int[1];

                    ((Slot)o1).getTime(f1, u1);
                    ((Slot)o2).getTime(f2, u2);
                    if (f1[0] == -1 && u1[0] == -1 && f2[0] == -1 && u2[0] == -1)
                        rc = 0;
                    else if (f1[0] == -1 && u1[0] == -1)
                        rc = 1;
                    else if (f2[0] == -1 && u2[0] == -1)
                        rc = -1;
                    else if (f1[0] < f2[0])
                        rc = -1;
                    else if (f1[0] == f2[0])
                        rc = 0;
                    else
                        rc = 1;

                    return rc;
                }
            });
        }

        public void logData(){
            for(int i = 0; i < mSlots.size() ; i++){
                mSlots.get(i).logData(i);
            }
        }

        /**
         * Stores the random flag as 1 or 0. A JSON error is rethrown unchecked.
         */
        public JSONObject jsonEncode() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("Number", mNumber);
                jo.put("Random", mRandom ? 1 : 0);
                jo.put("Name", mName);
                jo.put("WireState", mWireState);
                jo.put("TimeLeft", mTimeLeft);
                jo.put("OnDuration", mOnDuration);
                JSONArray ja = new JSONArray();
                for (int i = 0; i < mSlots.size(); i++) {
                    ja.put(mSlots.get(i).jsonEncode());
                }
                jo.put("Slots", ja);
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
            return jo;
        }

        /**
         * Reads every field without range checks, then each of the slots from the array by index.
         * A missing key or a short array is rethrown unchecked.
         */
        public void jsonDecode(JSONObject jo) {
            try {
                mNumber = jo.getInt("Number");
                mRandom = jo.getInt("Random") != 0;
                mName = jo.getString("Name");
                mWireState = jo.getInt("WireState");
                mTimeLeft = jo.getInt("TimeLeft");
                mOnDuration = jo.getInt("OnDuration");
                JSONArray ja = jo.getJSONArray("Slots");
                for (int i = 0; i < mSlots.size(); i++) {
                    Slot mS = mSlots.get(i);
                    mS.jsonDecode((JSONObject) ja.get(i));
                }
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
        }

    }

    /**
     * Time window with a day mask. The bounds follow the same rules as in StartEnd.
     */
    private class Slot {
        private int mFromTime;  //!< du 0 (minuit) a 1439 (23h59)
        private int mUptoTime;
        /**
         * Only the seven low bits are used, as setDays enforces.
         */
        private int mRunningDays; // bit0 : lundi, ..., bit6 : dimanche

        public Slot() {
            doReset();
        }

        public void doReset() {
            mFromTime = -1;
            mUptoTime = -1;
            mRunningDays = 0;
        }

        /**
         * Reset only when a bound is -1 and no day is set; a set window without days still counts
         * as not reset.
         */
        public boolean isReset() {
            if( (mFromTime == -1) || (mUptoTime == -1) )
                return mRunningDays == 0;
            return false;
        }

        /**
         * Both bounds must be in 0..1439, otherwise both become -1. For example, (480, 540) is
         * kept, while (480, -5) clears the slot.
         */
        public void setTime(int from, int upto) {
            if (0 <= from && from < 24*60 && 0 <= upto && upto < 24*60) {
                mFromTime = from;
                mUptoTime = upto;
            } else {    // efface l'ancien
                mFromTime = -1;
                mUptoTime = -1;
            }
        }

        public void getTime(int[] from, int[] upto) {
            from[0] = mFromTime;
            upto[0] = mUptoTime;
        }

        public int getFromTime() {
            return mFromTime;
        }

        public int getToTime() {
            return mUptoTime;
        }

        /**
         * Minutes between the bounds, wrapping past midnight: 1320 to 120 gives 1440 - (1320 -
         * 120) = 240. An unset start gives 0.
         */
        public int getDuration() {
            int d;

            if (mFromTime < 0)
                d = 0;
            else if (mFromTime < mUptoTime)
                d = mUptoTime - mFromTime;
            else
                d = (24 * 60) - (mFromTime - mUptoTime);
            return d;
        }

        /**
         * Values below 128 fit the seven day bits and are stored; larger ones are ignored.
         */
        public void setDays(int days) {
            if (days < 128)
                mRunningDays = days;
        }

        public int getDays() {
            return mRunningDays;
        }

        public void copyFieldsToSlot(Slot dstSlot){
            dstSlot.setTime(mFromTime, mUptoTime);
            dstSlot.setDays(mRunningDays);
        }

        /**
         * True when either bound or the day mask differs.
         */
        public boolean isDifferent(Slot dstSlot){
            int tFrom[] = new int[1];
            int tUpto[] = new int[1];
            dstSlot.getTime(tFrom, tUpto);
            if(     tFrom[0] != mFromTime ||
                    tUpto[0] != mUptoTime ||
                    dstSlot.getDays() != mRunningDays)
                return true;
            return false;
        }

        public void logData(int no) {
        }

        public JSONObject jsonEncode() {
            JSONObject jo = new JSONObject();

            try {
                jo.put("FromTime", mFromTime);
                jo.put("UptoTime", mUptoTime);
                jo.put("RunningDays", mRunningDays);

            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
            return jo;
        }

        /**
         * Reads all three fields without range checks; a missing key is rethrown unchecked.
         */
        public void jsonDecode(JSONObject jo) {
            try {
                mFromTime = jo.getInt("FromTime");
                mUptoTime = jo.getInt("UptoTime");
                mRunningDays = jo.getInt("RunningDays");
            } catch (JSONException je) {
                throw new RuntimeException(je);
            }
        }
    }

    /**
     * Station settings: a name, a program index and a duration in minutes, plus an anomaly flag
     * that comes from status and is never saved.
     */
    private class Valve {
        private String mName;
        private int mPgm;
        private int mDuration;
        private boolean mAnomaly;

        public Valve() {
            resetAll();
        }

        public void resetAll() {
            mName = "";
            mPgm = 0;
            mDuration = 0;
            mAnomaly = false;
        }

        /**
         * The name is not checked here; Module.isReset checks it.
         */
        public boolean isReset() {
            return mPgm == 0 && mDuration == 0 && !isAnomaly();
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public boolean isAnomaly(){
            return mAnomaly;
        }

        public void setAnomaly( boolean anomaly){
            mAnomaly = anomaly;
        }

        public int getPgm() {
            return mPgm;
        }

        public int getDuration() {
            return mDuration;
        }

        /**
         * Values up to 2 are stored; larger ones fall back to program 0.
         */
        public void setPgm(int value) {
            if (value <= 2) {
                mPgm = value;
            } else {
                mPgm = 0;
            }
        }

        /**
         * Accepts 0..720 minutes, that is twelve hours; anything outside becomes 0, so 800 gives
         * 0.
         */
        public void setDuration(int value) {
            if ((value < 0) || (value > (12 * 60))) {
                mDuration = 0;
            } else {
                mDuration = value;
            }
        }

        /**
         * The name and anomaly flag are assigned directly, while the program and duration go
         * through their setters.
         */
        public void copyFieldsToValve(Valve dstValve){
            dstValve.mName = new String(mName);
            dstValve.setPgm(mPgm);
            dstValve.setDuration(mDuration);
            dstValve.mAnomaly = mAnomaly;
        }

        /**
         * Compares the name, program and duration; the anomaly flag is not compared.
         */
        public boolean isDifferent(Valve dstValve){
            if( (!mName.equals(dstValve.mName)) ||
                    (dstValve.mPgm != mPgm) ||
                    (dstValve.mDuration != mDuration))
                return true;
            return false;
        }

        /**
         * The anomaly flag is not written; jsonDecode always sets it to false.
         */
        public JSONObject jsonEncode() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("Name", mName);
                jo.put("Pgm", mPgm);
                jo.put("Duration", mDuration);
            } catch (JSONException je) {
            }
            return jo;
        }

        /**
         * A missing key is swallowed, and the fields read before it keep their new values.
         */
        public void jsonDecode(JSONObject jo) {
            try {
                mName = jo.getString("Name");
                mPgm = jo.getInt("Pgm");
                mDuration = jo.getInt("Duration");
                mAnomaly = false;
            } catch (JSONException je) {
            }
        }
    }
    /**
     * Irrigation program: a cycle code, a week-day mask, a sync day and period length for the
     * periodic cycle, a water budget, and up to eight start times, with -1 in unused slots.
     */
    private class Program {
        public static final int MAX_START_TIME = 8;   //!< maximum de demarrage par programme

        public static final int EPGMCYCLEPERSONNALISE = 0;
        public static final int EPGMCYCLEJOURSPAIRS = 1;
        public static final int EPGMCYCLEJOURSIMPAIRS = 2;
        public static final int EPGMCYCLEJOURSIMPAIRS31 = 3;
        public static final int EPGMCYCLEPERIODIQUE = 4;

        private ArrayList<String> mCycleTitles; //!< intitulé du cycle (perso / pairs / impairs / impairs31 / periodique)
        /**
         * Codes looked up by setCycleViaType. At index 3 the code is "impairs 31", while the title
         * is "impairs31".
         */
        private ArrayList<String> mCycleTypes = new ArrayList<String>();
        private ArrayList<String> mDayTitles;   //!< liste des jours (Lu, ..., Di)
        private int mCycle; //!< code du cycle (personnalise / jours pairs / jours impairs / jours impairs 31 / periodique)
        /**
         * Seven-bit mask, with bit 0 for the first entry of mDayTitles; 0x7F selects every day.
         */
        private int mWeekDays;
        private int mSynchroDay;
        private int mPeriodLength;

        private int[] mStartTimes;  //!< relativement au minuit 0x0000
        private int mWaterBudget; //!< valeur entre 0 et 200 (%)

        public Program() {
            mCycleTypes.add("perso");
            mCycleTypes.add("pairs");
            mCycleTypes.add("impairs");
            mCycleTypes.add("impairs 31");
            mCycleTypes.add("periodique");

            mDayTitles = new ArrayList<String>();
            mDayTitles.add("Lu");
            mDayTitles.add("Ma");
            mDayTitles.add("Me");
            mDayTitles.add("Je");
            mDayTitles.add("Ve");
            mDayTitles.add("Sa");
            mDayTitles.add("Di");

            mCycleTitles = new ArrayList<String>();
            mCycleTitles.add("perso");
            mCycleTitles.add("pairs");
            mCycleTitles.add("impairs");
            mCycleTitles.add("impairs31");
            mCycleTitles.add("periodique");

            mStartTimes = new int[MAX_START_TIME];

            resetAll();
        }

        /**
         * Sets the personalised cycle, all days, period 1, budget 100 and no start times, which
         * are exactly the values isReset checks.
         */
        public void resetAll() {
            mCycle = EPGMCYCLEPERSONNALISE;
            mWeekDays = 0x7F;
            mSynchroDay = 0;
            mPeriodLength = 1; // periode d'un jour
            mWaterBudget = 100;

            for (int i = 0; i < MAX_START_TIME; i++)
                mStartTimes[i] = -1;
        }

        public boolean isReset() {
            if (mCycle == EPGMCYCLEPERSONNALISE && mWeekDays == 0x7F && mSynchroDay == 0 && mPeriodLength == 1 && mWaterBudget == 100) {
                for (int s = 0; s < MAX_START_TIME; s++) {
                    if (mStartTimes[s] != -1)
                        return false;
                }
                return true;
            }
            return false;
        }

        public ArrayList<String> getCycleTitles() {
            return mCycleTitles;
        }

        public ArrayList<String> getDayTitles() {
            return mDayTitles;
        }

        public ArrayList<String> getCycleTypes(){return mCycleTypes;}

        public void setDayTitles(ArrayList<String> dayTitles) {
            mDayTitles = dayTitles;
        }

        public String getCycleType() {return mCycleTypes.get(mCycle);}

        public String getCycleName() {
            return mCycleTitles.get(mCycle);
        }

        public int getCycle() {
            return mCycle;
        }

        /**
         * Only indexes below the title count, which is five, are accepted.
         */
        public void setCycle(int cycle) {
            if( cycle < mCycleTitles.size() )
                mCycle = cycle;
        }

        public int getWeekDays() {return mWeekDays;}

        public void setWeekDays(int weekDays) {mWeekDays = weekDays;}

        public int getSynchroDay() {
            return mSynchroDay;
        }

        public void setSynchroDay(int synchroDay) {
            mSynchroDay = synchroDay;
        }

        public int getPeriodLength(){return mPeriodLength;}

        public void setPeriodLength(int periodLength){mPeriodLength = periodLength;}

        /**
         * Counts start times up to the first -1. This relies on set times being packed at the
         * front, as setStartTimeAtIndex keeps them.
         */
        public int getNbStartTimes() {
            int nb = 0;
            while ( (nb < MAX_START_TIME) && (mStartTimes[nb] != -1) ) nb++;
            return nb;
        }

        public int[] getStartTimes() {
            return mStartTimes;
        }

        public void setStartTimes(int [] startTimes) {
            mStartTimes = startTimes;
        }

        /**
         * The index must be below 8 and the time below 1440, otherwise nothing changes. Passing -1
         * removes the entry at thisIndex and shifts the later ones left. Any other time is stored
         * and the array is sorted again. Example: [360, 720, -1, ...] with index 2 set to 300
         * becomes [300, 360, 720, -1, ...].
         */
        public void setStartTimeAtIndex( int thisIndex, int thisTime ) {
            if ((thisIndex < MAX_START_TIME) && (thisTime < (24*60)) ) {
                if (thisTime == -1) {
                    // Efface le demarrage demande en decalant les suivants vers la gauche
                    for (int i = thisIndex; i < (MAX_START_TIME - 1); i++) {
                        mStartTimes[i] = mStartTimes[i + 1];
                    }
                    mStartTimes[MAX_START_TIME - 1] = -1;
                }else{
                    mStartTimes[thisIndex] = thisTime;

                    // Recalage des demarrages par ordre croissant
                    // a la fin du tableau se trouvent les -1 qui
                    // traduisent les cases abandonnees
                    for (int i = (MAX_START_TIME - 1); i > 0; i--) {
                        for (int j = 0; j < i; j++) {
                            int leftTime;
                            // Bubble sort over all eight entries. -1 is read as 0xffff, which is
                            // above any accepted time, so unused slots sink to the end and are
                            // written back as -1.
                            if (mStartTimes[j] == -1)
                                leftTime = 0xffff;
                            else
                                leftTime = mStartTimes[j];
                            int rightTime;
                            if (mStartTimes[j + 1] == -1)
                                rightTime = 0xffff;
                            else
                                rightTime = mStartTimes[j + 1];
                            if (leftTime > rightTime) {
                                mStartTimes[j] = (rightTime == 0xffff ? -1 : rightTime);
                                mStartTimes[j + 1] = (leftTime == 0xffff ? -1 : leftTime);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns -1 for any index of 8 or more.
         */
        public int getStartTimeAtIndex(int thisIndex) {
            int newTime = -1;

            if (thisIndex < MAX_START_TIME) {
                newTime = mStartTimes[thisIndex];
            }
            return newTime;
        }

        /**
         * Accepts 0..200 and ignores other values.
         */
        public void setWaterBudget( int newWaterBudget ){
            if (0 <= newWaterBudget && newWaterBudget <= 200)
                mWaterBudget = newWaterBudget;
        }

        public int getWaterBudget() {
            return mWaterBudget;
        }

        /**
         * Sets the cycle to the index of the exactly matching type code; an unknown code leaves
         * the cycle unchanged.
         */
        public void setCycleViaType(String type){
            int i;
            for(i = 0 ; i < mCycleTypes.size() ; i++){
                if(type.equals(mCycleTypes.get(i))){
                    mCycle = i;
                    break;
                }
            }
        }

        /**
         * Adds the day whose title matches, ignoring case, to the mask; "Me" is index 2, so bit
         * value 4. It only sets bits, so the mask has to be cleared first to build a new set of
         * days. An unknown title changes nothing.
         */
        public void setWeekdayViaTitle(String title){
            int i,d;
            for(i = 0, d = 1 ; i < mDayTitles.size() ; i++, d <<= 1){
                if(title.equalsIgnoreCase(mDayTitles.get(i))){
                    mWeekDays |= d;
                    break;
                }
            }
        }

        /**
         * Copies the schedule values and the start times by value into dstPgm's own array; the
         * title lists are not copied.
         */
        public void copyFieldsToProgram(Program dstPgm){
            dstPgm.mCycle = mCycle;
            dstPgm.mWeekDays = mWeekDays;
            dstPgm.mSynchroDay = mSynchroDay;
            dstPgm.mPeriodLength = mPeriodLength;
            dstPgm.mWaterBudget = mWaterBudget;
            for(int i=0;i<Program.MAX_START_TIME;i++){
                dstPgm.mStartTimes[i] = mStartTimes[i];
            }
        }

        /**
         * Always compares the cycle, budget and start times. Week days are compared only in the
         * personalised cycle, and period length and sync day only in the periodic cycle; other
         * cycles ignore them.
         */
        public boolean isDifferent(Program dstPgm){
            if( dstPgm.mCycle != mCycle ||
                    dstPgm.mWaterBudget != mWaterBudget ||
                    ( mCycle == Program.EPGMCYCLEPERSONNALISE &&
                            ( dstPgm.mWeekDays != mWeekDays ) ) ||
                    ( mCycle == Program.EPGMCYCLEPERIODIQUE &&
                            ( dstPgm.mPeriodLength != mPeriodLength ||
                                    dstPgm.mSynchroDay != mSynchroDay ) ))
                return true;
            for(int i = 0; i < Program.MAX_START_TIME; i++){
                if( dstPgm.mStartTimes[i] != mStartTimes[i] ){
                    return true;
                }
            }
            return false;
        }

        public JSONObject jsonEncode() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("Cycle", mCycle);
                jo.put("WeekDays", mWeekDays);
                jo.put("SynchroDay", mSynchroDay);
                jo.put("PeriodLength", mPeriodLength);
                jo.put("WaterBudget", mWaterBudget);
                JSONArray ja = new JSONArray();
                for (int i = 0; i < Program.MAX_START_TIME; i++)
                    ja.put(mStartTimes[i]);
                jo.put("StartTimes", ja);
            } catch (JSONException je) {
            }
            return jo;
        }

        /**
         * Reads the fields without range checks. A missing key, or fewer than eight start times,
         * stops decoding with the earlier fields already set.
         */
        public void jsonDecode(JSONObject jo) {
            try {
                mCycle = jo.getInt("Cycle");
                mWeekDays = jo.getInt("WeekDays");
                mSynchroDay = jo.getInt("SynchroDay");
                mPeriodLength = jo.getInt("PeriodLength");
                mWaterBudget = jo.getInt("WaterBudget");
                JSONArray ja = jo.getJSONArray("StartTimes");
                for (int i = 0; i < Program.MAX_START_TIME; i++)
                    mStartTimes[i] = ja.getInt(i);
            } catch (JSONException je) {
            }
        }
    }

    /**
     * Common legacy record holding identity, addresses, user name, software text, flags and dates,
     * with JSON encoding of these shared fields. Subclasses add their own data and the Bluetooth
     * key to the same JSON object.
     */
    private class Device{

        /**
         * Kinds stored in the DeviceKind field, which loadDevice dispatches on. setDeviceKind
         * accepts 0..4.
         */
        public static final int DEVICE_BORNE = 0;
        public static final int DEVICE_MODULE = 1;
        public static final int DEVICE_AUTO = 2;
        public static final int DEVICE_TAPNOSE = 4;

        /**
         * Two-character serial prefixes. isBluetooth compares the prefix with SNTYPE_BLIP,
         * SNTYPE_BLIS, SNTYPE_NR and SNTYPE_BLOL.
         */
        public static final String SNTYPE_MB_EU = "01";
        public static final String SNTYPE_IS = "12";
        public static final String SNTYPE_BLIS = "22";
        public static final String SNTYPE_IP_EU = "F2";
        public static final String SNTYPE_BLIP = "E2";
        public static final String SNTYPE_IP_US = "FA";
        public static final String SNTYPE_MB_US = "09";
        public static final String SNTYPE_OL = "43";
        public static final String SNTYPE_NR = "52";
        public static final String SNTYPE_BLOL = "42";

        public static final String TYPE_WFMB = "WF-MB";
        public static final String TYPE_WFIP = "WF-IP";
        public static final String TYPE_WFIS = "WF-IS";
        public static final String TYPE_BLIS = "BL-IS";
        public static final String TYPE_BLIP = "BL-IP";
        public static final String TYPE_WFOL = "WF-OL";
        public static final String TYPE_BLNR = "BL-NR";
        public static final String TYPE_BLOL = "BL-OL";
        protected int mDeviceKind;  //!< valeur DEVICE_xxx
        protected String mMacAddress;
        protected String mSerialNo;
        protected String mParentSN;          //!< pour les modules, numero de la Borne qui le programme
        protected String mSsidInstall;
        protected String mIpAddress;
        protected String mType;             //!< reference entendue par l'utilisateur (WF-MB, WF-IS, ...)
        protected String mName;             //!< nom garni par l'utilisateur
        protected String mSoft;
        protected boolean mTimeAlert; //!< si true, l'heure du devise est differente de celle du terminal mobile
        protected boolean mQueried; //!< si true, l'appareil a ete interroge dans la session courante
        protected boolean mOnline;          //!< concerne la connexion courante
        protected long mStatusDate;         //!< date passee en epoch time de la derniere consultation
        protected long mQueryDate;
        protected int mBluetoothKey;
        protected boolean mInBleDfu;
        protected String mLastVersionAskedForUpdate;
        protected BluetoothDevice mBluetoothDevice;

        public Device() {
            mDeviceKind = DEVICE_BORNE;
            mMacAddress = new String("");
            mSerialNo = new String("");
            mParentSN = new String("");
            mSsidInstall = new String("");
            mIpAddress = new String("");
            mType = new String("");
            mName = new String("");
            mSoft = new String("");
            mTimeAlert = false;
            mQueried = false;
            mOnline = false;
            mInBleDfu = false;
            mStatusDate = 0;
            mQueryDate = 0;
            mBluetoothKey = 0;
            mLastVersionAskedForUpdate = "";
            mBluetoothDevice = null;
        }

        public String getLastVersionAskedForUpdate() {
            return mLastVersionAskedForUpdate;
        }

        public void setLastVersionAskedForUpdate(String lastVersionAskedForUpdate) {
            mLastVersionAskedForUpdate = lastVersionAskedForUpdate;
        }

        public int getBluetoothKey() {
            return mBluetoothKey;
        }

        public void setBluetoothKey(int key) {
            mBluetoothKey = key;
        }

        public BluetoothDevice getBluetoothDevice() { return mBluetoothDevice; }

        public void setBluetoothDevice(BluetoothDevice bleDevice) {
            mBluetoothDevice = bleDevice;
        }

        public int getDeviceKind() {
            return mDeviceKind;
        }

        public void setDeviceKind(int deviceKind) {
            if( (deviceKind >= 0) && (deviceKind <= 4) )
                mDeviceKind = deviceKind;
        }

        public String getMacAddress() {
            return mMacAddress;
        }

        public void setMacAddress(String macAddress) {
            mMacAddress = macAddress;
        }

        public String getSerialNo() {
            return mSerialNo;
        }

        /**
         * The first two serial characters, hexadecimal. For example "E2" parses to 226, which
         * gives a BLIP in giveProductWithManufacturerType.
         */
        public String getTypeFromSerialNo(){
            return mSerialNo.substring(0,2);
        }

        public int getManufacturerTypeFromSerialNo(){return Integer.parseInt(getTypeFromSerialNo(),16);}

        /**
         * Characters 2-3 of the serial, read as decimal by Module and Automat to size their lists.
         */
        public String getNbValvesFromSerialNo(){
            return mSerialNo.substring(2,4);
        }

        public void setSerialNo(String serialNo) {
            mSerialNo = serialNo;
        }

        public String getParentSN() {
            return mParentSN;
        }

        public void setParentSN( String parentSN) {
            mParentSN = parentSN;
        }

        public String getSsidInstall() {
            return mSsidInstall;
        }

        public void setSsidInstall(String ssid) {
            mSsidInstall = ssid;
        }

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getSoft() {
            return mSoft;
        }

        public void setSoft(String soft) {
            mSoft = soft;
        }

        public boolean hasTimeAlert() {
            return mTimeAlert;
        }

        public void setTimeAlert(boolean timeAlert) {
            mTimeAlert = timeAlert;
        }

        public boolean isQueried() {
            return mQueried;
        }

        public void setQueried(boolean queried) {
            mQueried = queried;
        }

        public boolean isOnline() {
            return mOnline;
        }

        public void setOnline(boolean online) {
            mOnline = online;
        }

        public boolean inBleDfu(){return mInBleDfu;}

        public void setBleDfu(boolean inBleDfu) {
            mInBleDfu = inBleDfu;
        }

        public String getIpAddress() {
            return mIpAddress;
        }

        public void setIpAddress(String ipAddress) {
            mIpAddress = ipAddress;
        }

        public long getStatusDate(){
            return mStatusDate;
        }

        public void setStatusDate(long date){
            mStatusDate = date;
        }

        public long getQueryDate(){
            return mQueryDate;
        }

        public void setQueryDate(long date){
            mQueryDate = date;
        }

        /**
         * Compares kind, MAC address, serial, type and name. The IP address, software, flags and
         * dates are not compared.
         */
        public boolean isDifferent(Device dstDevice){
            if( dstDevice.mDeviceKind != mDeviceKind ||
                    !dstDevice.mMacAddress.equals(mMacAddress) ||
                    !dstDevice.mSerialNo.equals(mSerialNo) ||
                    !dstDevice.mType.equals(mType) ||
                    !dstDevice.mName.equals(mName))
                return true;
            return false;
        }

        /**
         * Copies identity, the text fields and the time alert and online flags. Dates, the query
         * flag, the Bluetooth key and the Bluetooth device are not copied.
         */
        public void copyFieldsTo(Device dstDevice){
            dstDevice.setDeviceKind(mDeviceKind);
            dstDevice.setMacAddress(new String(mMacAddress));
            dstDevice.setSerialNo(new String(mSerialNo));
            dstDevice.setParentSN(new String(mParentSN));
            dstDevice.setSsidInstall(new String(mSsidInstall));
            dstDevice.setType(new String(mType));
            dstDevice.setName(new String(mName));
            dstDevice.setSoft(new String(mSoft));
            dstDevice.setIpAddress(new String(mIpAddress));
            dstDevice.setTimeAlert(mTimeAlert);
            dstDevice.setOnline(mOnline);
        }

        /**
         * Orders by name, ignoring case.
         */
        public int compare(Device otherDevice){
            return this.mName.compareToIgnoreCase(otherDevice.mName);
        }

        /**
         * Writes the shared fields only, with Online stored as 1 or 0. JSON errors are swallowed.
         */
        public JSONObject jsonEncode(){
            JSONObject jo = new JSONObject();
            try {
                jo.put("DeviceKind", mDeviceKind);
                jo.put("MacAddress", mMacAddress);
                jo.put("SerialNo", mSerialNo);
                jo.put("ParentSN", mParentSN);
                jo.put("SsidInstall", mSsidInstall);
                jo.put("Type", mType);
                jo.put("Name", mName);
                jo.put("Soft", mSoft);
                jo.put("StatusDate", mStatusDate);
                jo.put("QueryDate", mQueryDate);
                jo.put("Online", mOnline ? 1 : 0);
            } catch (JSONException je) {}
            return jo;
        }

        /**
         * Reads the shared fields; the first missing key stops decoding and earlier values are
         * kept. Online is true only for the value 1.
         */
        public void jsonDecode(JSONObject jo){
            long l;

            try{
                mDeviceKind = jo.getInt("DeviceKind");
                mMacAddress = jo.getString("MacAddress");
                mSerialNo = jo.getString("SerialNo");
                mParentSN = jo.getString("ParentSN");
                mSsidInstall = jo.getString("SsidInstall");
                mType = jo.getString("Type");
                mName = jo.getString("Name");
                mSoft = jo.getString("Soft");
                mStatusDate = jo.getLong("StatusDate");
                mQueryDate = jo.getLong("QueryDate");
                l = jo.getLong("Online");
                mOnline = l == 1;
            }catch (JSONException je){}
        }

        /**
         * True when the serial starts with F in either case.
         */
        public boolean isBattery(){
            return mSerialNo.substring(0,1).equalsIgnoreCase("F");
        }

        /**
         * True for the serial prefixes E2, 22, 52 and 42.
         */
        public boolean isBluetooth(){
            String type = getTypeFromSerialNo();
            return (type.equals(SNTYPE_BLIP) || type.equals(SNTYPE_BLIS)
                    || type.equals(SNTYPE_NR) || type.equals(SNTYPE_BLOL));
        }

        /**
         * A Bluetooth device needs a known BluetoothDevice; any other device needs a non-empty IP
         * address.
         */
        public boolean isReachable() {
            boolean reachable = true;
            if (isBluetooth()) {
                if (mBluetoothDevice == null)
                    reachable = false;
            } else if (getIpAddress().length() <= 0) {
                reachable = false;
            }
            return reachable;
        }

        /**
         * Adds the Bluetooth key; a JSON error is rethrown unchecked.
         */
        public JSONObject jsonEncodeBluetooth(JSONObject jo){
            try{
                jo.put("BluetoothKey", mBluetoothKey);

            }catch (JSONException je) {
                throw new RuntimeException(je);
            }
            return jo;
        }

        /**
         * Keeps the previous key when the field is absent.
         */
        public void jsonDecodeBluetooth(JSONObject jo){
            try{
                mBluetoothKey = jo.getInt("BluetoothKey");
            }catch(JSONException je) {}
        }

        public JSONObject jsonEncodeLastVersionAskedForUpdate(JSONObject jo){
            try{
                jo.put("LastVersionAskedForUpdate", mLastVersionAskedForUpdate);

            }catch (JSONException je) {
                throw new RuntimeException(je);
            }
            return jo;
        }

        /**
         * Keeps the previous value, empty by default, when the key is missing.
         */
        public void jsonDecodeLastVersionAskedForUpdate(JSONObject jo){
            try{
                mLastVersionAskedForUpdate = jo.getString("LastVersionAskedForUpdate");
            }catch(JSONException je) {}
        }
    }
}
