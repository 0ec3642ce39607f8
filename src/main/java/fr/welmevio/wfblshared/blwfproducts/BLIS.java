package fr.welmevio.wfblshared.blwfproducts;

import android.bluetooth.BluetoothDevice;

import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

/**
 * Product model with 12 irrigation outputs and type code 0x22; it also carries a Bluetooth device
 * reference.
 */
public class BLIS extends Product
{
    public BLIS() { super(); DansConstructeur(); }

    /**
     * Not copied by copyFieldsTo nor encoded to JSON, so copies and decoded instances start with
     * it null.
     */
    public BluetoothDevice mBluetoothDevice;

    /**
     * Runs after super(), replacing base objects; output count 12 must agree with both data
     * objects.
     */
    public void DansConstructeur()
    {
        mISD= new IrrigationStatusData(12);
        mID= new IrrigationData(12);

        mMD.setType(0x22);
        mMD.setNbOut(12);
    }

    @Override
    public boolean copyFieldsTo(Product ToProduct)
    {
        super.copyFieldsTo(ToProduct);

        mID.copyFieldsTo(ToProduct.mID);
        mISD.copyFieldsTo(ToProduct.mISD);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject NodeObject)
    {
        super.jsonEncode(NodeObject);

        // mise en place du type de programmation suivant le client code
        if( mMD.getClientCode().equals("0003")|| mMD.getClientCode().equals("0008") )
            mID.mProgrammationType= 1;
        else
            mID.mProgrammationType= 0;

        // Must follow the programming type assignment; client codes "0003" and "0008" give 1,
        // others 0.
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

        // The programming type is recomputed after decoding, overriding any value that came from
        // the JSON.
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

        // Same rule for the IJC form: the decoded programming type is replaced from the client
        // code.
        mID.jsonIJCDecode(NodeObject);

        // mise en place du type de programmation suivant le client code
        if( mMD.getClientCode().equals("0003")|| mMD.getClientCode().equals("0008") )
            mID.mProgrammationType= 1;
        else
            mID.mProgrammationType= 0;
    }
};
