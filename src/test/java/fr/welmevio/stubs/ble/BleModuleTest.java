package fr.welmevio.stubs.ble;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.solemwf.com.FrameManager;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Bluetooth module stand-in driven by the app's own BleManager, FrameManager, scan and DFU service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BleModuleTest {
    private static final String MAC = "C8:B9:61:01:02:A3";

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    private App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    private Bundle last(int what) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).what == what) {
                return messages.get(i).getData();
            }
        }
        throw new AssertionError("no message " + what + " in " + messages.size());
    }

    private BleManager connect(BleModule module, Product product) {
        BleManager ble = app().getBleManager();
        ble.setHandler(handler);
        ble.connect(product);
        module.pump();
        assertTrue(ble.isConnected());
        return ble;
    }

    private Bundle exec(BleModule module, BleManager ble, ArrayList<byte[]> frames) {
        messages.clear();
        ble.execRequests(frames);
        module.pump();
        Bundle result = last(4902);
        assertNull(result.getStringArrayList("erreurs"));
        return result;
    }

    @Test
    public void scanSeesTheModuleAndItsName() {
        BleModule module = new BleModule(34, 3, MAC, "Jardin", true).attach();
        MaitreAction_ScanGeneral scan = new MaitreAction_ScanGeneral(app(), handler, 0, 10000, 3);
        assertTrue(scan.startBLEScanDevices());
        module.pump();
        Bundle found = last(1);
        assertEquals(MAC, found.getString("fr.welmevio.wfblbases.cteswfbl.madresse"));
        assertEquals(34, found.getInt("fr.welmevio.wfblbases.cteswfbl.type"));
        assertEquals("Jardin", found.getString("fr.welmevio.wfblbases.cteswfbl.name"));
        assertTrue(found.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall"));
        assertFalse(found.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu"));
    }

    @Test
    public void oldGenerationModuleAnswersFromItsState() {
        BleModule module = new BleModule(82, 3, MAC, "Serre", false).attach();
        Product product = new BLNR();
        product.mMD.setAddress(MAC);
        product.mMD.setVSoft("2.16");
        BleManager ble = connect(module, product);
        FrameManager frames = ble.mFrameManager;

        Bundle info = exec(module, ble, frames.identificationRequest()).getBundle("informations");
        assertEquals("Serre", info.getString("nom"));
        assertEquals("52010102A30003", info.getString("numeroserie"));
        assertEquals("2.16", info.getString("software"));

        product.mID.mPrograms[0].setStartTimeAtIndex(0, 6 * 60);
        product.mID.mPrograms[0].setDureeStation(0, 15 * 60);
        product.mID.mStations[0].setName("Tomates");
        exec(module, ble, frames.configurationRequestNR(product));
        Bundle read = exec(module, ble, frames.readNRRequest());
        IrrigationProgram program = (IrrigationProgram) read.getParcelableArrayList("programmes").get(0);
        assertEquals(6 * 60, program.getStartTimes()[0]);
        assertEquals(-1, program.getStartTimes()[1]);
        assertEquals(15 * 60, program.getDureeStation(0));
        assertEquals("Tomates", ((IrrigationStation) read.getParcelableArrayList("voies").get(0)).getName());

        ArrayList<byte[]> run = frames.manualRunValveRequest(0, 10, 1);
        run.addAll(frames.statusRequest(1));
        Bundle status = exec(module, ble, run).getBundle("statut");
        assertEquals("on", status.getString("etat"));
        assertEquals("1", status.getString("encoursvoie"));
        assertEquals("00:10", status.getString("dureerestante"));
        assertEquals("manuel", status.getString("origine"));
    }

    @Test
    public void nextGenerationModuleAnswersFromItsState() {
        BleModule module = new BleModule(34, 3, MAC, "Jardin", false).attach();
        Product product = new BLIS();
        product.mMD.setAddress(MAC);
        product.mMD.setVSoft("5.1.4");
        BleManager ble = connect(module, product);
        FrameManager frames = ble.mFrameManager;

        Bundle info = exec(module, ble, frames.identificationRequestNG()).getBundle("informations");
        assertEquals("Jardin", info.getString("nom"));
        assertEquals("220C0102A30003", info.getString("numeroserie"));
        assertEquals("5.1.4", info.getString("software"));
        assertEquals(32, info.getString("uuid").length());

        product.mID.mPrograms[1].setName("Potager");
        product.mID.mPrograms[1].setStartTimeAtIndex(0, 7 * 60);
        product.mID.mPrograms[1].setDureeStation(2, 300);
        product.mID.mTempoMasterValve = 5;
        ArrayList<byte[]> write = frames.configurationRequestNG(product, null);
        write.addAll(frames.writeOutputNameNG("Haie", 2));
        exec(module, ble, write);
        ArrayList<byte[]> readFrames = frames.readCaracRequest();
        readFrames.addAll(frames.readConfigRequestNG());
        Bundle read = exec(module, ble, readFrames);
        IrrigationProgram program = (IrrigationProgram) read.getParcelableArrayList("programmes").get(1);
        assertEquals("Potager", program.getName());
        assertEquals(7 * 60, program.getStartTimes()[0]);
        assertEquals(300, program.getDureeStation(2));
        assertEquals("Haie", ((IrrigationStation) read.getParcelableArrayList("voies").get(2)).getName());
        assertEquals(5, read.getInt("TMV"));

        ArrayList<byte[]> run = frames.manualRunValveRequestNG(2, 600);
        run.addAll(frames.statusRequestNG());
        Bundle status = exec(module, ble, run).getBundle("statut");
        assertEquals("2", status.getString("encoursvoie"));
        assertEquals("00:10", status.getString("dureerestante"));
        assertEquals("manuel", status.getString("origine"));
        exec(module, ble, frames.manualOffRequestNG(3));
        assertFalse(module.on);
        assertEquals(3, module.rainDelay);
    }
}
