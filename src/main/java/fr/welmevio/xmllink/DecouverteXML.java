/*
 * Finds modules on the phone's Wi-Fi subnet, identifies them, fills the parent's list of modules
 * to add and reports to the main handler. The constructor reads the phone's IPv4 address and posts
 * checkTcp. In install-check mode checkTcp probes only the installation address and answers
 * through sendInstallCheckResult; otherwise it starts nextTcp. nextTcp sweeps .1 to .253 in
 * batches of threads, and handleMessage counts each batch's replies before posting the next one.
 * Modules that answer, and later the addresses read from the ARP table, are sent an identification
 * request whose reply manageMsgIdentification parses into a UnWFForAdd. Once StoppeDecouverte is
 * called, every handler ignores further replies.
 */
package fr.welmevio.xmllink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.UnWFForAdd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class DecouverteXML extends Handler {
    /**
     * The what of the message sent to the main handler with the install-check result.
     */
    public final static int TCP_SCANNER_RESULT = 5522178;
    /**
     * The largest number of probe threads launched in one sweep batch.
     */
    private final static int NB_TASKS = 56;

    /**
     * Its keys are the dotted addresses to identify, and its size is the number of identification
     * replies that manageMsgIdentification waits for.
     */
    private Bundle mIpBundle;
    /**
     * Attached as data to the what-11 message that ends discovery.
     */
    private Bundle mSnSsidIpBundle;
    private Bundle mIpInventoryBundle;
    /**
     * Counts the identification replies received; it is compared with the size of mIpBundle.
     */
    private int mIpBundleIndex;
    private XML_BaseLink mParent;
    private Handler mMainHandler;
    private Context mContext;
    /**
     * The phone's address in dotted order; a zero first octet means no address was found.
     */
    private int[] mOwnIp = {0, 0, 0, 0};
    /**
     * mIpFrom is the next address to probe, packed with the first octet high. nextTcp advances it
     * once for each thread launched.
     */
    private long mIpFrom;
    private long mIpUpto;
    private long mIpSelf;
    /**
     * Replies received in the current batch, and that batch's size, compared in handleMessage.
     */
    private int mNbScans;
    private int mNbTasks;
    private XmlInstall mXmlInstall = new XmlInstall();
    private boolean mStopScan = false;
    private boolean mScanOnlyInstallIP = false;
    /**
     * Set only when the ARP phase launches identification; the final result is sent only while it
     * is true.
     */
    private boolean mIdentifying = false;

    /**
     * Handler() binds to the looper of the thread that builds this object, not to theLooper, so
     * identification replies are handled there.
     */
    protected Handler mIdentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            manageMsgIdentification(msg);
        }
    };

    protected Handler mInventoryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            manageMsgInventory(msg);
        }
    };

    public DecouverteXML(XML_BaseLink parent, Looper theLooper, Handler parentHandler, Context ctx, boolean scanOnlyInstall) {
        super(theLooper);
        Log.i("XML", "Debut découverte XML");
        mParent = parent;
        mMainHandler = parentHandler;
        mContext = ctx;
        mScanOnlyInstallIP = scanOnlyInstall;

        mIpBundle = new Bundle(4);
        mSnSsidIpBundle = new Bundle(4);
        mIpInventoryBundle = new Bundle(4);

        WifiManager wfMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        int ip = wfMan.getConnectionInfo().getIpAddress();
        mOwnIp[0] = ip & 0x00FF;
        mOwnIp[1] = (ip >> 8) & 0xFF;
        mOwnIp[2] = (ip >> 16) & 0xFF;
        mOwnIp[3] = (ip >> 24) & 0xFF;

        // The post lets the constructor return before checkTcp runs on the constructing thread's
        // looper.
        Handler delayedTimeHandler = new Handler();
        delayedTimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkTcp();
            }
        }, 1);
    }

    /**
     * Setting mIpFrom to mIpUpto makes the sweep condition false. mStopScan blocks the ARP phase
     * and makes every handler drop the replies of threads still running.
     */
    public void StoppeDecouverte() {
        Log.i("XML", "Stop découverte XML");
        mStopScan = true;
        mIpFrom = mIpUpto;
    }

    public boolean getScanOnlyInstallIP() {
        return mScanOnlyInstallIP;
    }

    private String getOwnIp() {
        return String.format("%d.%d.%d.%d", mOwnIp[0], mOwnIp[1], mOwnIp[2], mOwnIp[3]);
    }

    private void checkTcp() {
        if (mOwnIp[0] > 0) {
            mIpSelf = (mOwnIp[0] << 24) + (mOwnIp[1] << 16) + (mOwnIp[2] << 8) + mOwnIp[3];
            mIpFrom = (mOwnIp[0] << 24) + (mOwnIp[1] << 16) + (mOwnIp[2] << 8) + 1;
            mIpUpto = (mOwnIp[0] << 24) + (mOwnIp[1] << 16) + (mOwnIp[2] << 8) + 253;
        } else {
            // An empty range skips the sweep, so nextTcp goes straight to the ARP phase.
            mIpFrom = 0;
            mIpUpto = 0;
        }

        if (mScanOnlyInstallIP) {
            if (getOwnIp().length() < 11)
                sendInstallCheckResult(false, false, null);
            else {
                // Only query the module when the phone is on the module's own network
                if (getOwnIp().substring(0, 11).equals(CtesWFBL.ADDRESSE_INSTALLATION.substring(0, 11))) {
                    // The reply comes back to this object's handleMessage, where any ACK in this
                    // mode becomes the result.
                    TcpManager tcpTask = new TcpManager(this, CtesWFBL.ADDRESSE_INSTALLATION);
                    tcpTask.setCommand(mXmlInstall.identificationRequest(), new int[]{CtesXMLWF.HRSTEMPS_XML_SECTEUR[0], CtesXMLWF.HRSTEMPS_XML_SECTEUR[1], CtesXMLWF.HRSTEMPS_XML_SECTEUR[2]});
                    Thread thr = new Thread(tcpTask);
                    thr.start();
                } else
                    sendInstallCheckResult(false, false, null);
            }
        } else {
            Handler delayedTimeHandler = new Handler();
            delayedTimeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextTcp();
                }
            }, 1);
        }
    }

    /**
     * Each call launches one batch; handleMessage calls it again once mNbScans reaches mNbTasks.
     * When the range is used up or Wi-Fi is lost, it runs the ARP phase instead.
     */
    private void nextTcp() {

        // The last batch stops at mIpUpto, and handleMessage waits for that many replies.
        if ((mIpFrom < mIpUpto) && wifiConnected()) {
            mNbScans = 0;
            // For .1 to .253 the batches hold 56, 56, 56, 56 and 29 addresses, and mIpFrom ends at
            // .254.
            mNbTasks = (int) Math.min(NB_TASKS, mIpUpto - mIpFrom + 1);
            for (int i = 0; i < mNbTasks; ++i) {
                String shortIP = String.format("%d.%d.%d.%d",
                        (mIpFrom >> 24) & 0xFF,
                        (mIpFrom >> 16) & 0xFF,
                        (mIpFrom >> 8) & 0xFF,
                        (mIpFrom) & 0xFF);
                TcpManager tcpTask = new TcpManager(this, shortIP);
                // The phone's own address gets a TIMEOUT reply without a connection, so it still
                // counts toward mNbTasks.
                tcpTask.setCommand(mXmlInstall.identificationRequest(), new int[]{CtesXMLWF.HRSTEMPS_XML_SECTEUR[0], CtesXMLWF.HRSTEMPS_XML_SECTEUR[1], CtesXMLWF.HRSTEMPS_XML_SECTEUR[2]}, mIpFrom == mIpSelf);
                Thread thr = new Thread(tcpTask);
                thr.start();
                ++mIpFrom;
                try {
                    // The sleep blocks this looper, so replies queue until the whole batch has
                    // been started, which takes at least 560 ms for 56 threads.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        else if (!mStopScan) {
            Bundle arpBundle = getArpBundle();
            for (String shortIP : arpBundle.keySet()) {
                // Keys that are already present collapse, so an address found both by the sweep
                // and in the ARP table is counted once.
                mIpBundle.putInt(shortIP, 7);
            }

            // With nothing to identify, discovery ends at once with obj set to true.
            if (mIpBundle.size() == 0) {
                Message msg = Message.obtain(mMainHandler, 11, 0, 0);
                msg.setData(mSnSsidIpBundle);
                msg.obj = true;
                msg.sendToTarget();

            } else {
                // The counter is reset and the end report is enabled before any identification
                // reply can arrive.
                mIpBundleIndex = 0;
                mIdentifying = true;
                for (String shortIP : mIpBundle.keySet()) {
                    // This constructor leaves scanXMLToStop true, so these replies carry obj true.
                    // Identifications started from handleMessage carry false.
                    TcpManager tcpTask = new TcpManager(mIdentHandler, shortIP);
                    tcpTask.setCommand(mXmlInstall.identificationRequest(), new int[]{CtesXMLWF.HRSTEMPS_XML_SECTEUR[0], CtesXMLWF.HRSTEMPS_XML_SECTEUR[1], CtesXMLWF.HRSTEMPS_XML_SECTEUR[2]}, mIpFrom == mIpSelf);
                    Thread thr = new Thread(tcpTask);
                    thr.start();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }

                }
            }
        }
    }

    /**
     * The data holds "iserror" and "isinstall", plus the parsed informations bundle under
     * "informations" when one is given.
     */
    private void sendInstallCheckResult(boolean IsError, boolean IsInstall, Bundle bdlInfo) {
        Message msg = Message.obtain(mMainHandler, TCP_SCANNER_RESULT, 0, 0);
        Bundle bdl = new Bundle(3);
        bdl.putBoolean("iserror", IsError);
        bdl.putBoolean("isinstall", IsInstall);
        if (bdlInfo != null)
            bdl.putBundle("informations", bdlInfo);
        msg.setData(bdl);
        msg.sendToTarget();
    }

    /**
     * Returns a map from address to MAC read from the ARP table, where column 0 is the address,
     * column 1 the hardware type and column 3 the MAC. An entry is kept when its MAC starts with
     * the fixed prefix, or when the same MAC appeared on an earlier line, so the first line with a
     * shared MAC is not kept. A read error returns whatever was gathered so far.
     */
    private Bundle getArpBundle() {
        BufferedReader br = null;
        Bundle mac_bundle = new Bundle(32);
        Bundle ip_bundle = new Bundle(16);

        try {
            // tests point this at a file of their own, so no neighbour of the machine is probed
            br = new BufferedReader(new FileReader(System.getProperty("fr.welmevio.arp.file", "/proc/net/arp")));
            // The first line is the column header and is thrown away.
            String s = br.readLine();
            while ((s = br.readLine()) != null) {
                String[] fields = s.split(" +");
                // Entries with an all-zero MAC are skipped.
                if (!fields[3].equalsIgnoreCase("00:00:00:00:00:00")) {
                    if (fields[3].substring(0, 8).equalsIgnoreCase("58:B9:61"))
                        ip_bundle.putString(fields[0], fields[3]);

                    else if (mac_bundle.containsKey(fields[3]))
                        ip_bundle.putString(fields[0], fields[3]);

                    mac_bundle.putString(fields[3], fields[1]);
                }
            }
            // mac_bundle only serves to spot repeated MACs, so it is dropped before returning.
            mac_bundle.clear();

        } catch (Exception e) {
        }
        if (br != null) {
            try {
                br.close();
            } catch (Exception e) {
            }
        }
        return ip_bundle;
    }

    /**
     * Returns true only when the Wi-Fi network is both connected and available; if not, nextTcp
     * stops sweeping.
     */
    private boolean wifiConnected() {
        ConnectivityManager connect = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo Wifi_info = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return Wifi_info.isConnected() && Wifi_info.isAvailable();
    }

    /**
     * Adds an entry for the serial only if none has it yet, so repeated replies from the same
     * module never make duplicates.
     */
    private void checkCreationProduitDansListe(String mSN) {
        boolean bTrouve = false;
        for (UnWFForAdd WFTrt : mParent.getListeWFToAdd()) {
            if (WFTrt.mMSN.equals(mSN)) {
                bTrouve = true;
                break;
            }
        }
        if (!bTrouve) {
            UnWFForAdd ToAdd = new UnWFForAdd();
            ToAdd.mMSN = mSN;
            mParent.getListeWFToAdd().add(ToAdd);
        }
    }

    /**
     * Called for every identification reply, success or not, so the end report fires after the
     * last one.
     */
    protected void manageMsgIdentification(Message msg) {
        if (mStopScan) return;
        mIpBundleIndex++;

        if (msg.what == TcpManager.TCP_MANAGER_ACK) {

            String ip = msg.getData().getString("ip");
            String answer = msg.getData().getString("answer");

            XmlModule xmlP = new XmlModule();
            Bundle xmlb = new Bundle(1);
            Bundle bdlInfos = new Bundle(1);
            Boolean Install = false;

            // The module format is tried first. If its reply has no informations, the install
            // format is tried and the module is marked as an installation.
            bdlInfos = xmlP.parseXml(answer).getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);
            if (bdlInfos == null) {
                XmlInstall xmlI = new XmlInstall();
                xmlb = xmlI.parseXml(answer);
                bdlInfos = xmlb.getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);
                Install = true;
            }
            if (bdlInfos != null) {
                String mSN = bdlInfos.getString(CtesXMLWF.XMLTAG_MSN);
                checkCreationProduitDansListe(mSN);

                for (UnWFForAdd WFTrt : mParent.getListeWFToAdd()) {
                    if (WFTrt.mMSN.equals(mSN)) {

                        WFTrt.mPort = CtesXMLWF.SOCKET_PORT_WF;
                        WFTrt.mAdIP = ip;
                        WFTrt.mNom = bdlInfos.getString(CtesXMLWF.XMLTAG_NOM).toUpperCase();
                        String utilStr = bdlInfos.getString(CtesXMLWF.XMLTAG_MADRESSE);
                        // The 12-character MAC is split into pairs, so "A1B2C3D4E5F6" becomes
                        // "A1:B2:C3:D4:E5:F6".
                        WFTrt.mMacAddr = utilStr.substring(0, 2);
                        WFTrt.mMacAddr += ":";
                        WFTrt.mMacAddr += utilStr.substring(2, 4);
                        WFTrt.mMacAddr += ":";
                        WFTrt.mMacAddr += utilStr.substring(4, 6);
                        WFTrt.mMacAddr += ":";
                        WFTrt.mMacAddr += utilStr.substring(6, 8);
                        WFTrt.mMacAddr += ":";
                        WFTrt.mMacAddr += utilStr.substring(8, 10);
                        WFTrt.mMacAddr += ":";
                        WFTrt.mMacAddr += utilStr.substring(10, 12);
                        // The first two serial characters are read as hex and the next two as
                        // decimal: "4308..." gives type 0x43 = 67, which sets mbRelais, and 8
                        // channels.
                        WFTrt.mMType = Integer.parseInt(mSN.substring(0, 2), 16);
                        WFTrt.mNbVoies = Integer.parseInt(mSN.substring(2, 4));
                        WFTrt.mVSoft = bdlInfos.getString(CtesXMLWF.XMLTAG_VSOFT);
                        WFTrt.mbIrrigation = false;
                        WFTrt.mbRelais = false;
                        WFTrt.mbOtafu = false;
                        WFTrt.mbInstallation = false;
                        // Type 18 (0x12), 242 (0xF2) or 250 (0xFA) sets mbIrrigation, and 67 sets
                        // mbRelais.
                        if (WFTrt.mMType == 18)
                            WFTrt.mbIrrigation = true;
                        else if ((WFTrt.mMType == 242) || (WFTrt.mMType == 250))
                            WFTrt.mbIrrigation = true;
                        else if (WFTrt.mMType == 67)
                            WFTrt.mbRelais = true;
                        if (Install)
                            WFTrt.mbInstallation = true;
                        break;
                    }
                }
            }
        }

        // Sent once, when the reply count equals the number of addresses launched from the ARP
        // phase.
        if (mIdentifying && mIpBundleIndex == mIpBundle.size()) {
            Message result = Message.obtain(mMainHandler, 11, 0, 0);
            result.setData(mSnSsidIpBundle);
            // obj is copied from the reply that completed the count.
            result.obj = msg.obj;
            result.sendToTarget();

            Log.i("TCP", "SCANNER STOP " + result.obj.toString());
        }
    }

    protected void manageMsgInventory(Message msg) { }

    /**
     * Sends the inventory request to each address in mIpInventoryBundle, with replies going to
     * mInventoryHandler, after clearing the identification targets.
     */
    private void startInventory() {
        mIpBundleIndex = 0;
        mIpBundle.clear();

        for (String shortIP : mIpInventoryBundle.keySet()) {
            TcpManager tcpTask = new TcpManager(mInventoryHandler, shortIP);
            tcpTask.setCommand(mXmlInstall.inventoryRequest(), new int[]{CtesXMLWF.HRSTEMPS_XML_SECTEUR[0], CtesXMLWF.HRSTEMPS_XML_SECTEUR[1], CtesXMLWF.HRSTEMPS_XML_SECTEUR[2]}, false);
            Thread thr = new Thread(tcpTask);
            thr.start();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (mStopScan) return;
        switch (msg.what) {
            case TcpManager.TCP_MANAGER_ACK: {
                // The answer is parsed with XmlInstall, and isinstall is true when it holds a
                // hotspots list.
                if (mScanOnlyInstallIP) {
                    String answer = msg.getData().getString("answer");
                    Bundle bdlINF = new Bundle(2);
                    Bundle bdlIntern = mXmlInstall.parseXml(answer);
                    bdlINF = bdlIntern.getBundle(CtesXMLWF.XMLTAG_INFORMATIONS);
                    ArrayList<Bundle> alXML = new ArrayList<>();
                    alXML = bdlIntern.getParcelableArrayList(CtesXMLWF.XMLTAG_HOTSPOTS);
                    sendInstallCheckResult(false, alXML != null, bdlINF);
                    return;
                } else {
                    String ip = msg.getData().getString("ip");
                    // The address is kept for the ARP phase and identified at once, with obj false
                    // on the reply.
                    mIpBundle.putInt(ip, 7);
                    TcpManager tcpTask = new TcpManager(mIdentHandler, ip, false);
                    tcpTask.setCommand(mXmlInstall.identificationRequest(), new int[]{CtesXMLWF.HRSTEMPS_XML_SECTEUR[0], CtesXMLWF.HRSTEMPS_XML_SECTEUR[1], CtesXMLWF.HRSTEMPS_XML_SECTEUR[2]}, mIpFrom == mIpSelf);
                    Thread thr = new Thread(tcpTask);
                    thr.start();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) { }
                    mNbScans++;
                }
                break;
            }
            case TcpManager.TCP_MANAGER_NACK:
            case TcpManager.TCP_MANAGER_EXCEPTION:
            // In install-check mode any failure ends the check as an error; during a sweep it only
            // counts toward the batch.
            case TcpManager.TCP_MANAGER_TIMEOUT: {
                if (mScanOnlyInstallIP) {
                    sendInstallCheckResult(true, false, null);
                    return;
                } else {
                    mNbScans++;
                }
                break;
            }
            default: {
            }
        }
        // When the whole batch has replied, the next batch is posted rather than run from inside
        // this handler.
        if (mNbScans == mNbTasks) {
            Handler delayedTimeHandler = new Handler();
            delayedTimeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextTcp();
                }
            }, 1);
        }
    }
}
