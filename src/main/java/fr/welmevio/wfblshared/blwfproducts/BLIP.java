package fr.welmevio.wfblshared.blwfproducts;

import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

/**
 * Product model with 12 irrigation outputs; type code 0xE2 in the module data identifies it.
 */
public class BLIP extends Product
{
    public BLIP() { super(); DansConstructeur(); }


    /**
     * Called from the constructor after super(), so these objects replace whatever the base
     * constructor set; the output count 12 must match both data objects.
     */
    public void DansConstructeur()
    {
        mISD= new IrrigationStatusData(12);
        mID= new IrrigationData(12);

        mMD.setType(0xE2);
        mMD.setNbOut(12);
    }

    @Override
    public boolean copyFieldsTo(Product ToProduct)
    {
        super.copyFieldsTo(ToProduct);

        // Assumes the target already holds non-null mID and mISD, sized for the same output count.
        mID.copyFieldsTo(ToProduct.mID);
        mISD.copyFieldsTo(ToProduct.mISD);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject NodeObject)
    {
        // The programming type is forced from the client code just before encoding, so any value
        // set elsewhere is overwritten; client codes "0003" and "0008" give 1, all others 0.
        super.jsonEncode(NodeObject);

        // mise en place du type de programmation suivant le client code
        if( mMD.getClientCode().equals("0003")|| mMD.getClientCode().equals("0008") )
            mID.mProgrammationType= 1;
        else
            mID.mProgrammationType= 0;

        // Must come after the programming type is set so the encoded output reflects the client
        // code.
        mID.jsonEncode(NodeObject);
    }

    @Override
    public void jsonIJCEncode(JSONObject NodeObject)
    {
        super.jsonIJCEncode(NodeObject);

        // mise en place du type de programmation suivant le client code
        if( mMD.getClientCode().equals("0003")|| mMD.getClientCode().equals("0008") )
            mID.mProgrammationType= 1;
        else
            mID.mProgrammationType= 0;

        mID.jsonIJCEncode(NodeObject);
    }

    @Override
    public void jsonDecode(JSONObject NodeObject)
    {
        super.jsonDecode(NodeObject);

        // The programming type is recomputed after decoding, so a value read from the JSON never
        // survives.
        mID.jsonDecode(NodeObject);

        // mise en place du type de programmation suivant le client code
        if( mMD.getClientCode().equals("0003")|| mMD.getClientCode().equals("0008") )
            mID.mProgrammationType= 1;
        else
            mID.mProgrammationType= 0;
    }

    @Override
    public void jsonIJCDecode(JSONObject NodeObject)
    {
        super.jsonIJCDecode(NodeObject);

        mID.jsonIJCDecode(NodeObject);

        // mise en place du type de programmation suivant le client code
        if( mMD.getClientCode().equals("0003")|| mMD.getClientCode().equals("0008") )
            mID.mProgrammationType= 1;
        else
            mID.mProgrammationType= 0;
    }
};
