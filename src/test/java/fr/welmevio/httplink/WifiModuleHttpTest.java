/*
 * Runs the product classes' HTTP jobs against WifiModuleStandIn servers and checks both what they
 * write into the module state and what they parse back into the product. Each test points a
 * product at a WifiModuleState with reach, starts a job with mHandler, waits for the message 12
 * the job posts, and checks its result with assertOk. mHandler lives on the Robolectric main
 * looper, so await must idle that looper for answers to be delivered. Every server started in
 * setUp or through standIn is stopped after each test.
 */
package fr.welmevio.httplink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.welmevio.solemwf.Screens;
import fr.welmevio.stubs.WifiModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTP jobs of httplink against a stand-in Wi-Fi module on a loopback address, port 80 as in
 * the app's URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiModuleHttpTest {
    static {
        // Set only when not given from outside, so a run can choose the install address.
        // installationTalksToTheInstallAddress starts a module on CtesWFBL.ADDRESSE_INSTALLATION
        // and first checks that it is not 192.168.240.1.
        if (System.getProperty("fr.welmevio.install.address") == null) {
            System.setProperty("fr.welmevio.install.address", "127.0.240.1");
        }
    }

    /**
     * Loopback addresses, so the servers and the phone address need no real network.
     */
    private static final String MODULE_IP = "127.0.80.2";
    private static final String PHONE_IP = "127.0.80.9";

    /**
     * Filled on the main looper and drained by await. Each entry is a copy, because the looper may
     * recycle the original once handleMessage returns.
     */
    private final List<Message> mMessages = new ArrayList<Message>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mMessages.add(Message.obtain(msg));
        }
    };
    /**
     * Every server started by this test, stopped in tearDown.
     */
    private final List<WifiModuleStandIn> mStandIns = new ArrayList<WifiModuleStandIn>();
    private HTTP_BaseLink mLink;
    private WifiModuleState mModule;

    @Before
    public void setUp() throws Exception {
        mLink = new HTTP_BaseLink(RuntimeEnvironment.getApplication());
        // Every test starts with one irrigation module, type 18 with 12 outputs, on MODULE_IP;
        // other tests add modules to this same server.
        mModule = standIn(MODULE_IP).add(new WifiModuleState(18, 12, "120C0001010003", "mid-wfis", "GARDEN"));
    }

    @After
    public void tearDown() throws Exception {
        for (WifiModuleStandIn s : mStandIns) s.stop();
    }

    @Test
    public void irrigationConfigWrittenIsReadBack() throws Exception {
        // The writer sets programs 0 and 1 and stations 0 and 1. Station 0 gets 900 seconds on
        // program 0, and station 1 gets 1800 seconds on program 1.
        WFIS writer = reach(new WFIS(mLink), mModule, MODULE_IP);
        writer.mID.mPrograms[0].setWaterBudget(80);
        writer.mID.mPrograms[0].setStartTimeAtIndex(0, 360);
        writer.mID.mPrograms[0].setStartTimeAtIndex(1, 1200);
        writer.mID.mPrograms[1].setWeekDays(0x05);
        writer.mID.mPrograms[1].setStartTimeAtIndex(0, 420);
        writer.mID.mStations[0].setName("Lawn");
        writer.mID.setEUProgramForStationAtIndex(0, 15 * 60, 0);
        writer.mID.setEUProgramForStationAtIndex(1, 30 * 60, 1);
        assertTrue(writer.EcritConfiguration(mHandler, false, "", "", writer.mID));
        assertOk(awaitResult());
        // every day of the week goes out as the unsigned mask 0xFE
        assertEquals(0xFE, mModule.programs[0].getInt("days"));

        // A reader with its own link proves the values come from the module and not from shared
        // state.
        WFIS reader = reach(new WFIS(new HTTP_BaseLink(RuntimeEnvironment.getApplication())), mModule, MODULE_IP);
        assertTrue(reader.LitConfiguration(mHandler, false, "", ""));
        assertOk(awaitResult());
        // Only the first three programs are compared.
        for (int i = 0; i < 3; i++) {
            assertEquals(writer.mID.mPrograms[i].getWeekDays(), reader.mID.mPrograms[i].getWeekDays());
            assertEquals(writer.mID.mPrograms[i].getWaterBudget(), reader.mID.mPrograms[i].getWaterBudget());
            assertArrayEquals(writer.mID.mPrograms[i].getStartTimes(), reader.mID.mPrograms[i].getStartTimes());
        }
        assertEquals("Lawn", reader.mID.mStations[0].getName());
        assertEquals(15 * 60, reader.mID.getEUWateringDurationForStationAtIndex(0));
        assertEquals(1, reader.mID.getEUProgramIndexForStationAtIndex(1));
        assertEquals(30 * 60, reader.mID.getEUWateringDurationForStationAtIndex(1));

        // start times the module leaves out are unused, not midnight
        mModule.programs[2].put("st", new JSONArray().put(300));
        assertTrue(reader.LitConfiguration(mHandler, false, "", ""));
        assertOk(awaitResult());
        assertArrayEquals(new int[]{300, -1, -1, -1, -1, -1, -1, -1}, reader.mID.mPrograms[2].getStartTimes());
    }

    @Test
    public void irrigationStateFlagsFollowTheirPresence() throws Exception {
        // Each flag is raised on the module and then cleared, so the test shows the parse resets
        // flags that are absent from the answer instead of keeping them.
        WFIS product = reach(new WFIS(mLink), mModule, MODULE_IP);
        mModule.sensor = true;
        mModule.houralarm = true;
        mModule.faults.add(3);
        assertTrue(product.LitEtat(mHandler, false, "", ""));
        assertOk(awaitResult());
        assertTrue(product.mISD.getSensorAlert());
        assertTrue(product.mGD.getAlarmeHeure());
        // Module fault 3 is read back as station index 2.
        assertTrue(product.mISD.getStationAnomaly(2));

        mModule.sensor = false;
        mModule.houralarm = false;
        mModule.faults.clear();
        assertTrue(product.LitEtat(mHandler, false, "", ""));
        assertOk(awaitResult());
        assertFalse(product.mISD.getSensorAlert());
        assertFalse(product.mGD.getAlarmeHeure());
        assertFalse(product.mISD.hasAnomaly());
    }

    @Test
    public void irrigationOrdersAreAnsweredWithTheNewState() throws Exception {
        WFIS product = reach(new WFIS(mLink), mModule, MODULE_IP);
        ChangeEtatIrrigation off = new ChangeEtatIrrigation();
        off.mbON = false;
        off.mRainDelay = 3;
        assertTrue(product.ChangeEtat(mHandler, false, "", "", off));
        assertOk(awaitResult());
        assertEquals(3, product.mISD.getOffState());

        // A default ChangeEtatIrrigation ends the off state, so the off state reads 0 again.
        assertTrue(product.ChangeEtat(mHandler, false, "", "", new ChangeEtatIrrigation()));
        assertOk(awaitResult());
        assertEquals(0, product.mISD.getOffState());

        CommandeManuelleIrrigation run = new CommandeManuelleIrrigation();
        run.manuelStationDemande(4, 20);
        assertTrue(product.EffectueCommandeManuelle(mHandler, false, "", "", run));
        assertOk(awaitResult());
        // Station index 4 asked for 20 is reported as station 5 with 20 left, flagged as a manual
        // start.
        assertEquals(5, product.mISD.getEncoursStation());
        assertEquals(20, product.mISD.getDureeRestante());
        assertTrue(product.mISD.getOrgManuel());
    }

    @Test
    public void errorReplyFailsWithItsCode() throws Exception {
        WFIS product = reach(new WFIS(mLink), mModule, MODULE_IP);
        // An error of 7 on the module turns any answer into result 13, with 7 as its parameter.
        mModule.error = 7;
        assertTrue(product.Identifie(mHandler, false, "", ""));
        Bundle result = awaitResult();
        assertEquals(13, result.getInt("fr.welmevio.wfblbases.cteswfbl.resultat"));
        assertEquals(7, result.getInt("fr.welmevio.wfblbases.cteswfbl.parametre"));
    }

    @Test
    public void informationFillsManufacturerAndGeneralData() throws Exception {
        mModule.vsoft = "4.1.2";
        mModule.hard = "B";
        mModule.web = 1;
        mModule.url = "cloud.example";
        mModule.gid = "00000000000000000000000000000001";
        mModule.site = "Home";
        WFIS product = reach(new WFIS(mLink), mModule, MODULE_IP);
        // The serial number is blanked so the asserted value can only come from the answer.
        product.mMD.setSN("");
        assertTrue(product.Identifie(mHandler, false, "", ""));
        assertOk(awaitResult());
        assertEquals(18, product.mMD.getType());
        assertEquals(12, product.mMD.getNbOut());
        assertEquals("120C0001010003", product.mMD.getSN());
        // Version "4.1.2" gives major version 4.
        assertEquals(4, product.mMD.getMajorVSoft());
        assertEquals('B', product.mMD.getIHard());
        assertEquals(mModule.mac, product.mMD.getAddress());
        assertEquals("GARDEN", product.mGD.getName());
        assertEquals(1, product.mGD.getWebSrv());
        assertEquals("Home", product.mGD.getWebSite());

        // a rename is answered with the information, and access-point mode clears the web ids
        mModule.mode = 0;
        product.mGD.setName("BACKYARD");
        assertTrue(product.EcritNom(mHandler, false, "", "", "nom"));
        assertOk(awaitResult());
        assertEquals("BACKYARD", mModule.name);
        assertEquals("", product.mGD.getWebGID());
        assertEquals("", product.mGD.getWebSite());
    }

    @Test
    public void hubAssociatesAndReachesItsSubModule() throws Exception {
        // The hub is added to the same server as the irrigation module, so both answer at
        // MODULE_IP.
        WifiModuleState hub = mStandIns.get(0).add(new WifiModuleState(1, 0, "01000000200003", "mid-hub", "BASE"));
        // Detection finds a type 0xF2 sub-module with 6 outputs; the hub reports it once detection
        // is on.
        hub.detected = new WifiModuleState(0xF2, 6, "F2060012340003", null, "BED");
        WFMB_EU base = reach(new WFMB_EU(mLink), hub, MODULE_IP);
        CommandeDetection detect = new CommandeDetection();
        detect.mbActiveDetection = true;
        assertTrue(base.PiloteDetection(mHandler, false, "", "", detect));
        assertOk(awaitResult());
        assertTrue(base.mMBSD.getDetectionEnCours());
        assertTrue(base.EtatDetection(mHandler, false, "", ""));
        assertOk(awaitResult());
        assertEquals("F2060012340003", base.mMBSD.getDetectedMSN());

        CommandeAssociation associate = new CommandeAssociation();
        associate.mTblAssocieDissocie[0] = "F2060012340003";
        assertTrue(base.Associe(mHandler, false, "", "", associate));
        assertOk(awaitResult());
        // The inventory lists the newly associated module first, at index 0.
        assertTrue(base.FaitInventaire(mHandler, false, "", ""));
        assertOk(awaitResult());
        assertEquals("F2060012340003", base.mMBTA.getSN(0));
        assertEquals(0xF2, base.mMBTA.getType(0));

        // the sub-module is reached through the hub's MID and its radio id
        hub.subs.get(0).battery = 1;
        // The sub-module has no MID of its own, so the one reach gives it is replaced by the hub's
        // MID.
        WFIP_EU sub = reach(new WFIP_EU(new HTTP_BaseLink(RuntimeEnvironment.getApplication())), hub.subs.get(0), MODULE_IP);
        sub.mMD.setIDWeb(hub.mid);
        assertTrue(sub.LitEtat(mHandler, false, "", ""));
        assertOk(awaitResult());
        assertEquals(1, sub.mGD.getBatterie());

        CommandeAssociation dissociate = new CommandeAssociation();
        dissociate.mbAssociation = false;
        dissociate.mTblAssocieDissocie[0] = "F2060012340003";
        assertTrue(base.Associe(mHandler, false, "", "", dissociate));
        assertOk(awaitResult());
        // Dissociating by serial number removes the module from the hub.
        assertTrue(hub.subs.isEmpty());
    }

    @Test
    public void relayOrdersAreAnsweredWithTheLineStates() throws Exception {
        WifiModuleState light = mStandIns.get(0).add(new WifiModuleState(67, 4, "43040000300003", "mid-wfol", "PATIO"));
        WFOL product = reach(new WFOL(mLink), light, MODULE_IP);
        RelayStatusData orders = new RelayStatusData();
        orders.setState(0, 1, 0, 0);
        orders.setONTime(0, 90);
        orders.setState(1, 2, 1, 0);
        assertTrue(product.EffectueCommandeManuelle(mHandler, false, "", "", orders));
        assertOk(awaitResult());
        assertEquals(1, product.mRSD.getState(0));
        assertEquals(90, product.mRSD.getTimeLeft(0));
        assertEquals(2, product.mRSD.getState(1));
        assertEquals(0, product.mRSD.getState(2));
    }

    @Test
    public void installationTalksToTheInstallAddress() throws Exception {
        assertNotEquals("192.168.240.1", CtesWFBL.ADDRESSE_INSTALLATION);
        // A second server, at the install address, holding a module in setup mode (mode 0) with
        // one visible hotspot.
        WifiModuleState fresh = standIn(CtesWFBL.ADDRESSE_INSTALLATION).add(new WifiModuleState(18, 6, "12060000500003", "mid-new", "NEW"));
        fresh.setup = true;
        fresh.mode = 0;
        fresh.hotspots.add("Home,00:11:22:33:44:55,-60,6,88");

        WFEnInstallation read = new WFEnInstallation();
        read.mMID = "mid-new";
        assertTrue(mLink.LitInstallation(mHandler, read));
        assertOk(awaitResult());
        assertEquals("12060000500003", read.mMSN);
        assertEquals(1, read.listeHotSpots.size());
        assertEquals("Home", read.listeHotSpots.get(0).mSSID);
        // The expected security text keeps its trailing space.
        assertEquals("WPA WPA2 CCMP ", read.listeHotSpots.get(0).mSecurite);

        InstalleWFEnClient client = new InstalleWFEnClient();
        client.mMID = "mid-new";
        client.mName = "FRONT";
        client.mSSIDName = "Home";
        client.mPWD = "secret";
        assertTrue(mLink.EcritInstallationClient(mHandler, client));
        assertOk(awaitResult());
        // Installing as a client switches the module to mode 2 on the given SSID and ends setup.
        assertEquals(2, fresh.mode);
        assertEquals("Home", fresh.ssid);
        assertFalse(fresh.setup);
    }

    @Test
    public void discoveryFindsTheAdvertisedModuleThenEnds() throws Exception {
        // The phone is given a Wi-Fi address so discovery has an interface to search from.
        Screens.phoneOnWifi(PHONE_IP);
        mStandIns.get(0).advertise();

        mLink.decouvreLAN(mHandler);
        // JmDNS may report the service once before its TXT record has come in
        UnWFForAdd found;
        do {
            // Discovery reports each module as message 9 with an UnWFForAdd.
            found = (UnWFForAdd) await(9).obj;
        } while (found.mMSN.isEmpty());
        assertEquals("120C0001010003", found.mMSN);
        assertEquals("mid-wfis", found.mMID);
        assertEquals(MODULE_IP, found.mAdIP);
        assertEquals(18, found.mMType);
        assertEquals(12, found.mNbVoies);
        assertTrue(found.mbIrrigation);
        assertFalse(found.mbInstallation);
        // Message 10 marks the end of discovery.
        await(10);
    }

    private WifiModuleStandIn standIn(String address) throws Exception {
        WifiModuleStandIn s = new WifiModuleStandIn(address, 80).start();
        mStandIns.add(s);
        return s;
    }

    /**
     * Points the product at the address and gives it the module's MID and serial number; tests
     * that need other ids set them afterwards.
     */
    private static <P extends Product> P reach(P product, WifiModuleState module, String address) {
        product.mCD.setAddress(address);
        product.mMD.setIDWeb(module.mid);
        product.mMD.setSN(module.msn);
        return product;
    }

    /**
     * Polls for up to 30 seconds, idling the main looper on each pass so queued messages reach
     * mHandler. Only the first message with the asked code is removed, so others stay for later
     * calls. The test fails if none arrives.
     */
    private Message await(int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < mMessages.size(); i++) {
                if (mMessages.get(i).what == what) return mMessages.remove(i);
            }
            Thread.sleep(10);
        }
        fail("no message " + what);
        return null;
    }

    private Bundle awaitResult() throws InterruptedException {
        // Every job ends with message 12, whose data holds the result and parameter.
        return await(12).getData();
    }

    private static void assertOk(Bundle result) {
        // Result 1 means success; on failure the message shows the parameter for diagnosis.
        assertEquals("parametre " + result.getInt("fr.welmevio.wfblbases.cteswfbl.parametre"),
                1, result.getInt("fr.welmevio.wfblbases.cteswfbl.resultat"));
    }
}
