/*
 * Builds a WFIS with a serial, output count, firmware, hardware index, name, first station name
 * and first program's budget and start, encodes it with convertProductToIJCModule, reparses the
 * JSON text, decodes it with convertIJCModuleToProduct, and checks that every field came back
 * unchanged.
 */
package fr.welmevio.solemwf.cloud;

import static org.junit.Assert.assertEquals;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The module's JSON both ways: what the cloud keeps of a product comes back as it was sent. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJsonTest {

    @Test
    public void aModuleSentToTheCloudDecodesBackToTheSameProduct() throws Exception {
        WFIS sent = new WFIS();
        sent.mMD.setSN("12060A0B0C0003");
        sent.mMD.setNbOut(6);
        sent.mMD.setVSoft("4.1.0");
        sent.mMD.setIHard('0');
        sent.mGD.setName("GARDEN");
        sent.mID.mStations[0].setName("ROSES");
        sent.mID.mPrograms[0].setWaterBudget(80);
        sent.mID.mPrograms[0].setStartTimeAtIndex(0, 360);

        // as the cloud stores and returns it
        JSONObject module = new JSONObject(DataManager.convertProductToIJCModule(sent).toString());
        // Because the decoder gets JSON reparsed from the toString text rather than the object
        // itself, only what survives serialization reaches it.
        Product back = DataManager.convertIJCModuleToProduct(module);

        // The type is never set above, yet the decoded product must report 18.
        assertEquals(18, back.mMD.getType());
        assertEquals("12060A0B0C0003", back.mMD.getSN());
        assertEquals(6, back.mMD.getNbOut());
        // Only the major part of the version is checked, so "4.1.0" must give 4.
        assertEquals(4, back.mMD.getMajorVSoft());
        assertEquals('0', back.mMD.getIHard());
        assertEquals("GARDEN", back.mGD.getName());
        assertEquals("ROSES", back.mID.mStations[0].getName());
        assertEquals(80, back.mID.mPrograms[0].getWaterBudget());
        assertEquals(360, back.mID.mPrograms[0].getStartTimeAtIndex(0));
    }
}
