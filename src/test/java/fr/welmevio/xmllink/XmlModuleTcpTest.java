/*
 * Tests xmllink's request builders and parsers end to end. Each request is sent by a TcpManager on
 * its own thread to a TcpModuleStandIn on a loopback address. The answer comes back as a Message
 * to mHandler on the main looper. send and await turn that flow into a blocking call: await
 * advances Robolectric's main looper so handleMessage copies messages into mMessages, then takes
 * the first match. Assertions check both the Bundles the parsers return and the WifiModuleState
 * the module updated, and tearDown stops every module started.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.welmevio.solemwf.Screens;
import fr.welmevio.stubs.TcpModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.UnWFForAdd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The XML rules the TCP jobs of xmllink rest on, through xmllink's own classes against a
 * stand-in module on a loopback address, port 8255.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlModuleTcpTest {
    static {
        // The installation tests expect CtesWFBL.ADDRESSE_INSTALLATION on 127.0.240, which this
        // property supplies only when the build has not already set one.
        if (System.getProperty("fr.welmevio.install.address") == null) {
            System.setProperty("fr.welmevio.install.address", "127.0.240.1");
        }
    }

    private static final String MODULE_IP = "127.0.82.1";
    private static final String SN = "12060001010003";

    /**
     * Filled and drained on the test thread, since Robolectric runs the main looper there.
     */
    private final List<Message> mMessages = new ArrayList<Message>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copies the message because the original is recycled after dispatch.
            mMessages.add(Message.obtain(msg));
        }
    };
    private final List<TcpModuleStandIn> mStandIns = new ArrayList<TcpModuleStandIn>();

    @After
    public void tearDown() throws Exception {
        // Stops every module started, even when the test failed midway.
        for (TcpModuleStandIn s : mStandIns) s.stop();
    }

    @Test
    public void configWrittenIsReadBack() throws Exception {
        WifiModuleState module = standIn(MODULE_IP, new WifiModuleState(18, 6, SN, null, "GARDEN"));
        ManufacturerData md = new ManufacturerData();
        md.setSN(SN);
        GeneralData gd = new GeneralData();
        // The "&" and "<" check that the name is escaped in the XML and comes back intact.
        gd.setName("Back & <front>");
        IrrigationData id = new IrrigationData(6);
        for (int i = 0; i < 3; i++) id.mPrograms[i].setName("P" + i);
        id.mPrograms[0].setWaterBudget(80);
        // The app-side mask that the comment below says the module keeps as 0xA0.
        id.mPrograms[0].setWeekDays(0x05);
        // 360 and 1200 minutes are 06:00 and 20:00.
        id.mPrograms[0].setStartTimeAtIndex(0, 360);
        id.mPrograms[0].setStartTimeAtIndex(1, 1200);
        id.mPrograms[1].setCycle(4);
        id.mPrograms[1].setPeriodLength(3);
        id.mPrograms[1].setSynchroDay(2);
        id.mPrograms[1].setStartTimeAtIndex(0, 420);
        id.mPrograms[2].setCycle(1);
        id.mStations[0].setName("Lawn");
        // Durations are given in seconds with a program index; they are read back below divided by
        // 60, as minutes.
        id.setEUProgramForStationAtIndex(0, 15 * 60, 0);
        id.setEUProgramForStationAtIndex(3, 90 * 60, 1);

        XmlModule xml = new XmlModule();
        Bundle written = xml.parseXml(send(MODULE_IP, xml.configurationRequest(md, gd, id)));
        assertEquals("Back & <front>", written.getBundle("informations").getString("nom"));
        // kept as the HTTP stand-in keeps it: Monday and Wednesday are bits 7 and 5
        assertEquals(0xA0, module.programs[0].getInt("days"));

        Bundle read = xml.parseXml(send(MODULE_IP, xml.readRequest(SN)));
        assertEquals(SN, xml.getSernoString());
        ArrayList<IrrigationProgram> programs = read.getParcelableArrayList("programmes");
        // The weekday mask is compared only for cycle 0 programs. The cycle 4 program is checked
        // through its period length and synchro day instead.
        for (int i = 0; i < 3; i++) {
            IrrigationProgram w = id.mPrograms[i], r = programs.get(i);
            assertEquals(w.getCycle(), r.getCycle());
            assertEquals(w.getWaterBudget(), r.getWaterBudget());
            assertArrayEquals(w.getStartTimes(), r.getStartTimes());
            if (w.getCycle() == 0) assertEquals(w.getWeekDays(), r.getWeekDays());
        }
        assertEquals(3, programs.get(1).getPeriodLength());
        assertEquals(2, programs.get(1).getSynchroDay());
        ArrayList<IrrigationStation> stations = read.getParcelableArrayList("voies");
        assertEquals("Lawn", stations.get(0).getName());
        // Covers all six stations, including the ones left unset.
        for (int i = 0; i < 6; i++) {
            assertEquals(id.getEUProgramIndexForStationAtIndex(i), stations.get(i).getPgm());
            assertEquals(id.getEUWateringDurationForStationAtIndex(i) / 60, stations.get(i).getDuration());
        }
    }

    @Test
    public void statusValuesHaveTheTypesTheirReadersUse() throws Exception {
        WifiModuleState module = standIn(MODULE_IP, new WifiModuleState(18, 6, SN, null, "GARDEN"));
        module.state = 0;
        module.raindelay = 3;
        module.origin = 0;
        module.program = 2;
        module.station = 4;
        module.time = 75;
        module.faults.addAll(Arrays.asList(2, 5));
        module.sensor = true;
        module.batteryalarm = true;
        String answer = send(MODULE_IP, new XmlModule().statusRequest(SN));
        // whitespace between elements is no value
        for (String reply : new String[]{answer, answer.replace("><", ">\n  <")}) {
            Bundle result = new XmlModule().parseXml(reply);
            Bundle status = result.getBundle("statut");
            // encourspgm is read as an int while the other fields are strings, matching how their
            // readers fetch them.
            assertEquals(2, status.getInt("encourspgm"));
            assertEquals("4", status.getString("encoursvoie"));
            assertEquals("OFF", status.getString("etat"));
            assertEquals("3", status.getString("delai"));
            assertEquals("manuel", status.getString("origine"));
            // 75 minutes is formatted as "01:15".
            assertEquals("01:15", status.getString("dureerestante"));
            assertEquals("ouverte", status.getString("sonde"));
            // The faults list 2 and 5 is joined with a comma.
            assertEquals("2,5", status.getString("defautsvoies"));
            assertEquals("pile", result.getBundle("informations").getString("alarme"));
        }

        XmlModule xml = new XmlModule();
        // Running index 2 for 30 minutes is reported as station "3" with "00:30" left and no
        // program running.
        Bundle status = xml.parseXml(send(MODULE_IP, xml.manualRunValveRequest(SN, 2, 30))).getBundle("statut");
        assertEquals("3", status.getString("encoursvoie"));
        assertEquals("00:30", status.getString("dureerestante"));
        assertEquals(0, status.getInt("encourspgm"));
        // The On request is reflected both in the parsed etat and in the module's state field.
        assertEquals("ON", xml.parseXml(send(MODULE_IP, xml.manualOnRequest(SN))).getBundle("statut").getString("etat"));
        assertEquals(1, module.state);
    }

    @Test
    public void hubListsAssociatesAndDissociatesItsSubModules() throws Exception {
        // A hub of type 1 with no outputs, whose sub-modules are kept in subs.
        WifiModuleState hub = standIn(MODULE_IP, new WifiModuleState(1, 0, "01000001020001", null, "HUB"));
        WifiModuleState hedge = WifiModuleState.fromSerial("F2040003040001");
        hedge.name = "Hedge";
        hub.subs.add(hedge);
        // detected is what the hub reports after a detection request, apart from its associated
        // subs.
        hub.detected = new WifiModuleState(0xF2, 6, "F2060005060001", null, "Pots");

        XmlModule module = new XmlModule();
        Bundle inventory = module.parseXml(send(MODULE_IP, module.inventoryRequest()));
        assertEquals(hub.msn, module.getSernoString());
        ArrayList<Bundle> devices = inventory.getParcelableArrayList("devices");
        // Only the associated sub-module is listed; the detected one is not.
        assertEquals(1, devices.size());
        assertEquals("F2040003040001", devices.get(0).getString("numeroserie"));
        assertEquals("Hedge", devices.get(0).getString("nom"));

        XmlBorne borne = new XmlBorne();
        // The detect request is acknowledged with "detection".
        assertEquals("detection", borne.parseXml(send(MODULE_IP, borne.detectRequest(hub.msn))).getString("acquit"));
        ArrayList<Bundle> found = borne.parseXml(send(MODULE_IP, borne.detectionStateRequest(hub.msn))).getParcelableArrayList("produits");
        assertEquals("F2060005060001", found.get(0).getString("numeroserie"));
        assertEquals("Pots", found.get(0).getString("nom"));

        ArrayList<String> selected = new ArrayList<String>(Arrays.asList("F2060005060001"));
        ArrayList<Bundle> associated = borne.parseXml(send(MODULE_IP, borne.associateRequest(selected, hub.msn))).getParcelableArrayList("associes");
        assertEquals("F2060005060001", associated.get(0).getString("numeroserie"));
        // Association moves the detected module into subs and clears detected.
        assertEquals(2, hub.subs.size());
        assertNull(hub.detected);
        // a sub-module is reached through its hub's address and answers under its own serial
        module.parseXml(send(MODULE_IP, module.statusRequest("F2060005060001")));
        assertEquals("F2060005060001", module.getSernoString());

        selected.set(0, "F2040003040001");
        ArrayList<Bundle> dissociated = borne.parseXml(send(MODULE_IP, borne.dissociateRequest(selected, hub.msn))).getParcelableArrayList("dissocies");
        assertEquals("F2040003040001", dissociated.get(0).getString("numeroserie"));
        assertEquals(1, hub.subs.size());
        // After dissociation, only the newly associated module remains.
        assertEquals("F2060005060001", hub.subs.get(0).msn);

        // The characters "<" and "&" in the name check that the request escapes them.
        borne.parseXml(send(MODULE_IP, borne.configNameRequest(hub.msn, "Jardin <Est> & Ouest")));
        assertEquals("Jardin <Est> & Ouest", hub.name);
    }

    @Test
    public void installationModeListsHotspotsAndTakesTheSettings() throws Exception {
        String address = CtesWFBL.ADDRESSE_INSTALLATION;
        assertTrue(address.startsWith("127."));
        // With setup set, the module answers in installation mode; its empty name is replaced by
        // the AP request below.
        WifiModuleState module = standIn(address, new WifiModuleState(18, 6, SN, null, ""));
        module.setup = true;
        module.vsoft = "3.2";
        module.hotspots.add("Home,aa:bb:cc:dd:ee:ff,-60,11,88");
        module.hotspots.add("Cafe,aa:bb:cc:dd:ee:00,-80,1,4");

        XmlInstall xml = new XmlInstall();
        String answer = send(address, xml.identificationRequest());
        // read as a module's reply it has no information: the code takes it for installation mode
        assertNull(new XmlModule().parseXml(answer).getBundle("informations"));
        Bundle ident = xml.parseXml(answer);
        assertEquals(SN, ident.getBundle("informations").getString("numeroserie"));
        assertEquals("3.2", ident.getBundle("informations").getString("software"));
        ArrayList<Bundle> hotspots = ident.getParcelableArrayList("hotspots");
        assertEquals(2, hotspots.size());
        // The fourth field of a hotspot string comes back as canal and the third as rssi.
        assertEquals("11", hotspots.get(0).getString("canal"));
        assertEquals("-60", hotspots.get(0).getString("rssi"));
        assertTrue(hotspots.get(0).getString("securite").contains("WPA2"));
        assertTrue(hotspots.get(1).getString("securite").contains("NONE"));

        Bundle ap = new Bundle();
        ap.putString("numeroserie", SN);
        ap.putString("nom", "Garden & Co");
        ap.putString("ssid", "WF-Garden");
        ap.putString("canal", "6");
        ap.putString("securite", "WPA2");
        ap.putString("motdepasse", "secret12");
        // A null erreurs list means the settings were accepted. Taking them sets mode 0 and leaves
        // setup mode.
        assertNull(xml.parseXml(send(address, xml.apRequest(ap))).getStringArrayList("erreurs"));
        assertEquals(0, module.mode);
        assertEquals("Garden & Co", module.name);
        assertEquals("WF-Garden", module.ssid);
        assertEquals(6, module.canal);
        assertEquals("WPA2", module.security);
        assertFalse(module.setup);

        Bundle client = new Bundle();
        client.putString("numeroserie", SN);
        client.putString("nom", "Garden");
        client.putString("ssid", "Home");
        client.putString("motdepasse", "pw");
        assertNull(xml.parseXml(send(address, xml.clientRequest(client))).getStringArrayList("erreurs"));
        // Client settings switch the module to mode 2 with the given SSID and password.
        assertEquals(2, module.mode);
        assertEquals("Home", module.ssid);
        assertEquals("pw", module.pwd);

        // Setup is turned back on so the cancel request has something to clear.
        module.setup = true;
        send(address, xml.cancelRequest());
        assertFalse(module.setup);
    }

    @Test
    public void discoveryFindsTheStandInOnly() throws Exception {
        String address = CtesWFBL.ADDRESSE_INSTALLATION;
        // Checked because the scan range below relies on this network.
        assertTrue(address.startsWith("127.0.240."));
        WifiModuleState module = standIn(address, new WifiModuleState(18, 12, "12120001010003", null, "garden"));
        module.vsoft = "3.2";
        module.setup = true;
        // the phone on the module's network: the scan covers 127.0.240.1 to .253
        Screens.phoneOnWifi("127.0.240.100");
        File arp = File.createTempFile("arp", ".txt");
        FileWriter w = new FileWriter(arp);
        w.write("IP address       HW type     Flags       HW address            Mask     Device\n"
                + address + "      0x1         0x2         58:b9:61:00:01:01     *        wlan0\n");
        w.close();
        System.setProperty("fr.welmevio.arp.file", arp.getPath());
        try {
            XML_BaseLink link = new XML_BaseLink(Screens.app());
            // true asks for an installation scan, whose first result reports isinstall with the
            // module's serial.
            link.decouvreLAN(mHandler, true);
            Bundle check = await(DecouverteXML.TCP_SCANNER_RESULT).getData();
            assertTrue(check.getBoolean("isinstall"));
            assertEquals("12120001010003", check.getBundle("informations").getString("numeroserie"));
            // The first scan is stopped before the second starts so their messages don't mix.
            link.stoppeDecouverteLAN();

            module.setup = false;
            link.decouvreLAN(mHandler, false);
            // Messages of this what carry a Boolean obj that is true only on the last one.
            while (!(Boolean) await(11).obj) {
                // partial results until the ARP pass ends the scan
            }
            link.stoppeDecouverteLAN();
            // Exactly one result, so no other address in the scanned range answered.
            assertEquals(1, link.getListeWFToAdd().size());
            UnWFForAdd found = link.getListeWFToAdd().get(0);
            assertEquals(address, found.mAdIP);
            assertEquals("GARDEN", found.mNom);
            assertEquals("58:B9:61:00:01:01", found.mMacAddr);
            assertEquals(18, found.mMType);
            // outputs are the decimal digits 2-3 of the serial, as WFBLUtils reads them
            assertEquals(12, found.mNbVoies);
            assertTrue(found.mbIrrigation);
            // Setup is now off, so the module is found as installed, not in installation mode.
            assertFalse(found.mbInstallation);
        } finally {
            // Reset even when an assertion failed, so later tests never read the deleted file.
            System.setProperty("fr.welmevio.arp.file", "/dev/null");
            arp.delete();
        }
    }

    private WifiModuleState standIn(String address, WifiModuleState module) throws Exception {
        mStandIns.add(new TcpModuleStandIn(address, module).start());
        return module;
    }

    private String send(String address, String request) throws InterruptedException {
        TcpManager tcp = new TcpManager(mHandler, address);
        tcp.setCommand(request, new int[]{1000, 2000, 4000});
        // The TcpManager runs on its own thread and posts its outcome to mHandler.
        new Thread(tcp).start();
        // Takes any message. A non-ACK what fails with the exception text from the data as the
        // message.
        Message msg = await(-1);
        assertEquals(msg.getData().getString("exception"), TcpManager.TCP_MANAGER_ACK, msg.what);
        return msg.getData().getString("answer");
    }

    /** The next message of that what (any, for -1), running the main looper meanwhile. */
    private Message await(int what) throws InterruptedException {
        // The whole wait is bounded at 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Advances the paused main looper so posted messages reach handleMessage.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            for (int i = 0; i < mMessages.size(); i++) {
                // Removes the earliest matching message; others stay for later calls.
                if (what == -1 || mMessages.get(i).what == what) return mMessages.remove(i);
            }
            // The sleep gives the worker thread time between looper passes.
            Thread.sleep(10);
        }
        // fail throws, so the return after it is never reached.
        fail("no message " + what);
        return null;
    }
}
