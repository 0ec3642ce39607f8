/*
 * Checks shared library code under Robolectric: that resource ids in hand-written R classes
 * resolve, that IrrigationData survives a JSON encode and decode, and how DataManager encodes a
 * product for the cloud when only its web id is set.
 */
package fr.welmevio.wfblbases;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryCodeTest {

    @Test
    public void pinnedIdsOfTheHandWrittenRClassesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        // Each id must still name the expected entry in the app's merged resources.
        assertEquals("KRain", context.getString(fr.welmevio.wfblbases.R.string.app_name));
        assertEquals("KRainApp", context.getString(fr.welmevio.httplink.R.string.user_agent));
        assertEquals("wfw_rel_2_5_9",
                context.getResources().getResourceEntryName(fr.welmevio.httplink.R.raw.wfw_rel_2_5_9));
    }

    @Test
    public void programSetEncodedToTheModuleJsonReadsBackTheSame() throws Exception {
        IrrigationData sent = new IrrigationData(4);
        IrrigationProgram program = sent.mPrograms[1];
        program.setName("Potager");
        program.setWaterBudget(120);
        program.setCycle(1);
        program.setWeekDays(0x82);
        // 6*60+30 = 390 and 21*60 = 1260 minutes are stored at start indexes 0 and 1 and must come
        // back unchanged.
        program.setStartTimeAtIndex(0, 6 * 60 + 30);
        program.setStartTimeAtIndex(1, 21 * 60);
        program.setDureeStation(2, 15);
        sent.mStations[3].setName("Haie");
        sent.mTempoMasterValve = 5;

        JSONObject json = new JSONObject();
        sent.jsonIJCEncode(json);
        IrrigationData received = new IrrigationData(4);
        // Decoding from the text of the JSON, not the same object, makes the check cover the
        // serialized form.
        received.jsonIJCDecode(new JSONObject(json.toString()));

        IrrigationProgram back = received.mPrograms[1];
        assertEquals("Potager", back.getName());
        assertEquals(120, back.getWaterBudget());
        assertEquals(1, back.getCycle());
        assertEquals(0x82, back.getWeekDays());
        assertEquals(6 * 60 + 30, back.getStartTimeAtIndex(0));
        assertEquals(21 * 60, back.getStartTimeAtIndex(1));
        assertEquals(15, back.getDureeStation(2));
        assertEquals("Haie", received.mStations[3].getName());
        assertEquals(5, received.mTempoMasterValve);
    }

    @Test
    public void aWifiIpModuleWithoutItsSerialIsEncodedForTheCloudWithItsStoredId() throws Exception {
        WFIP_EU product = new WFIP_EU();
        // Only the web id is set; the module JSON must carry it as the UUID next to the "wf-ip-eu"
        // type.
        product.mMD.setIDWeb("F2-web-id");
        JSONObject module = DataManager.convertProductToIJCModule(product);
        assertEquals("wf-ip-eu", module.getString(ManufacturerData.JSON_CTES_WEB_TYPE));
        assertEquals("F2-web-id", module.getString(ManufacturerData.JSON_CTES_WEB_UUID));
    }
}
