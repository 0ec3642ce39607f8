/*
 * Describes a four-output relay product built from a relay configuration object and a relay status
 * object. The copy methods pass both objects to another product after the base class has run. The
 * JSON methods add only the relay configuration, so relay status never goes through JSON here.
 */
package fr.welmevio.wfblshared.blwfproducts;

import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class BLOL extends Product
{
    // Constructeur
    public BLOL() { super(); DansConstructeur(); };


    // Surcharges prévues
    public void DansConstructeur()
    {
        mRD= new RelayData();

        mMD.setType(0x42);
        mMD.setNbOut(4);

        // Both relay objects are created here because every copy and JSON method below
        // dereferences them without a null check.
        mRSD= new RelayStatusData();
    }

    // Recopie, js_en, js_de
    @Override
    public boolean copyFieldsTo(Product ToProduct)
    {
        super.copyFieldsTo(ToProduct);

        // The target's mRD and mRSD must already exist, as they do in another BLOL. The method
        // returns true whatever the copies did.
        mRD.copyFieldsTo(ToProduct.mRD);

        mRSD.copyFieldsTo(ToProduct.mRSD);

        return true;
    }

    /**
     * The base status is copied first. Then, for each relay line index, the state, origin and
     * remaining time are written into the destination through setState. The loop count comes from
     * mRD.mLines.length, so the destination's status must accept at least that many indices.
     */
    public void copyStatusTo(Product DestProd)
    {
        // on commence par se faire appeler de classe mère
        super.copyStatusTo(DestProd);

        // maintenant on recopie spécifiquement les infos liées au type de produit
        for(int il= 0 ; il < mRD.mLines.length ; il++)
        {
            // Copie en direct dans le status
            DestProd.mRSD.setState(il, mRSD.getState(il), mRSD.getOrigin(il), mRSD.getTimeLeft(il));
        }
    }

    @Override
    public void jsonEncode(JSONObject NodeObject)
    {
        super.jsonEncode(NodeObject);

        // Relay status is not encoded; only the relay configuration follows the base fields.
        mRD.jsonEncode(NodeObject);
    }

    @Override
    public void jsonIJCEncode(JSONObject NodeObject)
    {
        super.jsonIJCEncode(NodeObject);

        mRD.jsonIJCEncode(NodeObject);
    }

    @Override
    public void jsonDecode(JSONObject NodeObject)
    {
        super.jsonDecode(NodeObject);

        mRD.jsonDecode(NodeObject);
    }

    @Override
    public void jsonIJCDecode(JSONObject NodeObject)
    {
        super.jsonIJCDecode(NodeObject);

        mRD.jsonIJCDecode(NodeObject);
    }
};
