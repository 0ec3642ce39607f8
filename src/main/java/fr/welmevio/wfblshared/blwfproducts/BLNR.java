/*
 * Describes a one-output irrigation product that also carries misting data. The constructor sizes
 * the irrigation status and data objects for one output, sets the type code and output count, and
 * creates the misting object. Every copy and JSON method runs the base class first, then the
 * irrigation data, then the misting data.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.os.Bundle;

import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class BLNR extends Product
{
    // Constructeur
    public BLNR() { super(); DansConstructeur(); }


    // Surcharges prévues
    public void DansConstructeur()
    {
        // Both objects are sized to 1, which matches setNbOut(1) below, so keep the three counts
        // equal if the output count changes.
        mISD= new IrrigationStatusData(1);
        mID= new IrrigationData(1);

        mMD.setType(0x52);
        mMD.setNbOut(1);

        // The misting object must exist before any other call, because resetAll, copyFieldsTo and
        // all four JSON methods dereference mMiD without a null check.
        mMiD= new MistingData();
    }

    public BLNR buildCopy()
    {
        return null;
    }


    // Autres fonctions spécifiques
    @Override
    public boolean ModeBrumiPossible()
    {
        // retourne vrai si la nanorain supporte la fonction brumisation (vrai depuis la version soft W1.5)
        final boolean bRlt= ( (mMD.getMajorVSoft() > 1) || ( (mMD.getMajorVSoft() == 1) && (mMD.getMinorVSoft() >= 5) ) );

        // Examples: soft version 1.5 gives true, 1.4 gives false, and 2.0 gives true because any
        // major version above 1 passes whatever the minor is.
        return bRlt;
    }

    public void setMistingStatus(Bundle theBundle)
    {
        // todo: implémenter la remise à jour des infos du status brumisation
    }

    public void resetAll()
    {
        // Only the misting settings are reset here; irrigation data and status keep their values.
        mMiD.resetAll();
    }


    // Recopie, js_en, js_de
    @Override
    public boolean copyFieldsTo(Product ToProduct)
    {
        super.copyFieldsTo(ToProduct);

        mID.copyFieldsTo(ToProduct.mID);
        mISD.copyFieldsTo(ToProduct.mISD);

        // The target's mMiD must already exist, as it does in another BLNR. The method returns
        // true whatever the copies did.
        mMiD.copyFieldsToMisting(ToProduct.mMiD);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject js)
    {
        super.jsonEncode(js);

        // Only the configuration objects go into JSON; the irrigation status mISD is not written.
        mID.jsonEncode(js);
        mMiD.jsonEncode(js);
    }

    @Override
    public void jsonIJCEncode(JSONObject NodeObject)
    {
        super.jsonIJCEncode(NodeObject);

        mID.jsonIJCEncode(NodeObject);
        mMiD.jsonIJCEncode(NodeObject);
    }

    @Override
    public void jsonDecode(JSONObject js)
    {
        super.jsonDecode(js);

        mID.jsonDecode(js);
        // Decoding reads in the same order that jsonEncode writes: base, then irrigation, then
        // misting.
        mMiD.jsonDecode(js);
    }

    @Override
    public void jsonIJCDecode(JSONObject NodeObject)
    {
        super.jsonIJCDecode(NodeObject);

        mID.jsonIJCDecode(NodeObject);
        mMiD.jsonIJCDecode(NodeObject);
    }
};
