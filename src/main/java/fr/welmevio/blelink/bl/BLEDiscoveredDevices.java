/*
 * A plain mutable holder for one discovered device: its name, address, signal strength, two mode
 * flags, a type code and the platform BluetoothDevice handle. The constructor starts strings
 * empty, flags false, numbers zero and the handle null.
 */
package fr.welmevio.blelink.bl;

import android.bluetooth.BluetoothDevice;

public class BLEDiscoveredDevices {
    public String mName;
    public boolean mbIsInDFU;
    public boolean mbIsInInstall;
    public int mRssi;
    public String mAdresse;
    public BluetoothDevice mBLEDevice;
    public int mType;

    public BLEDiscoveredDevices(){
        mName = "";
        mbIsInDFU = false;
        mbIsInInstall = false;
        mRssi = 0;
        mAdresse ="";
        mBLEDevice = null;
        mType = 0;
    }
}
