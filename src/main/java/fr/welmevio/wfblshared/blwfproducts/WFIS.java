/*
 * Models a twelve-output product of type code 18. Its configuration is held in an IrrigationData
 * and its live state in an IrrigationStatusData, both built with size 12. Each device operation
 * checks which link the product was built with. With an XML link it only hands this product's
 * objects to the link and returns true. With an HTTP link it hands them over and returns the
 * result of one request object (information, irrigation config, irrigation state or irrigation
 * control), and with neither link it returns false.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLIrriControl;
import fr.welmevio.httplink.URLIrriState;
import fr.welmevio.httplink.URLIrricfg;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

import org.json.JSONObject;

public class WFIS extends fr.welmevio.wfblshared.Product 
{
	/**
	 * Each constructor runs the base constructor first, because DansConstructeur calls setType and
	 * setNbOut on mMD, which this class never creates.
	 */
	public WFIS(HTTP_BaseLink aBL)
	{
		super(aBL);
		DansConstructeur();
	}

	public WFIS(XML_BaseLink aBL)
	{
		super(aBL);
		DansConstructeur();
	}

	public WFIS()
	{
		super();
		DansConstructeur();
	}
	
	/**
	 * This method is public, so calling it again replaces mISD and mID with fresh objects and
	 * drops what they held; the 12 given to both matches the output count set on mMD.
	 */
	public void DansConstructeur()
	{
		mISD = new IrrigationStatusData(12);
		mID = new IrrigationData(12);
		mMD.setType(18);
		mMD.setNbOut(12);
	}

	/**
	 * The destination's mID and mISD must be non-null, as on another WFIS; the method returns true
	 * unconditionally.
	 */
	public boolean copyFieldsTo(Product aDstProduct)
	{
		super.copyFieldsTo(aDstProduct);
	
		mID.copyFieldsTo(aDstProduct.mID);
		mISD.copyFieldsTo(aDstProduct.mISD);
		
		return true;
	}

    /**
     * Only the configuration mID is added after the base fields; mISD is not written here.
     */
    public void jsonEncode(JSONObject aJsonEncapsulator)
    {
    	super.jsonEncode(aJsonEncapsulator);
		mID.jsonEncode(aJsonEncapsulator);
    }

    public void jsonIJCEncode(JSONObject aJsonEncapsulator)
    {
    	super.jsonIJCEncode(aJsonEncapsulator);
		mID.jsonIJCEncode(aJsonEncapsulator);
    }

    /**
     * Mirrors jsonEncode: base fields first, then mID.
     */
    public void jsonDecode(JSONObject aJsonEncapsulator)
    {
    	super.jsonDecode(aJsonEncapsulator);
		mID.jsonDecode(aJsonEncapsulator);
    }

    public void jsonIJCDecode(JSONObject aJsonEncapsulator)
    {
    	super.jsonIJCDecode(aJsonEncapsulator);
		mID.jsonIJCDecode(aJsonEncapsulator);
    }

	/**
	 * These are reference assignments, not copies, so the link and this product share the same
	 * data objects.
	 */
	private void affectationsPourLinkXML()
	{
		mXMLLink.mMDToUse = mMD;
		mXMLLink.mGDToUse = mGD;
		mXMLLink.mCDToUse = mCD;
		mXMLLink.mIDToUse = mID;
		mXMLLink.mISDToUse = mISD;
	}

	private void affectationsPourLinkHTTP()
	{
		mHTTPLink.mMDToUse = mMD;
		mHTTPLink.mGDToUse = mGD;
		mHTTPLink.mCDToUse = mCD;
		mHTTPLink.mIDToUse = mID;
		mHTTPLink.mISDToUse = mISD;
	}

	/**
	 * Copies live state only, meaning base status plus mISD; the destination's mID is left as it
	 * was.
	 */
	@Override
	public void copyStatusTo(Product aDstProduct)
	{
		super.copyStatusTo(aDstProduct);
		mISD.copyFieldsTo(aDstProduct.mISD);
	}


	/**
	 * With the XML link this returns true without any exchange. On HTTP the link is given this
	 * product's objects before lecture runs; the request object was built on that same mHTTPLink
	 * instance.
	 */
	@Override
	public boolean Identifie(Handler aHandler, boolean aUseServer, String aServerURL, String aGID)
	{
		boolean lReturn = false;
		
		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLInformation lGETInfos = new URLInformation(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lGETInfos.lecture(aUseServer, aServerURL, aGID);
		}
		
		return lReturn;
	}
	
	@Override
	public boolean EcritNom(Handler aHandler, boolean aUseServer, String aServerURL, String aGID, String aNom)
	{
		boolean lReturn = false;

		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLInformation lPOSTInfos = new URLInformation(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lPOSTInfos.ecriture(aUseServer, aServerURL, aGID, aNom);
		}

		return lReturn;
	}

	/**
	 * Reading and writing configuration share URLIrricfg: lecture here, and ecriture in
	 * EcritConfiguration with aConfiguration passed through as an Object.
	 */
	@Override
	public boolean LitConfiguration(Handler aHandler, boolean aUseServer, String aServerURL, String aGID)
	{
		boolean lReturn = false;

		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLIrricfg lGETIrriCfg = new URLIrricfg(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lGETIrriCfg.lecture(aUseServer, aServerURL, aGID);
		}
		
		return lReturn;
	}

	@Override
	public boolean EcritConfiguration(Handler aHandler, boolean aUseServer, String aServerURL, String aGID, Object aConfiguration)
	{
		boolean lReturn = false;

		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLIrricfg lPOSTIrriCfg = new URLIrricfg(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lPOSTIrriCfg.ecriture(aUseServer, aServerURL, aGID, aConfiguration);
		}

		return lReturn;
	}

	/**
	 * State is read here and changed in ChangeEtat, both through URLIrriState.
	 */
	@Override
	public boolean LitEtat(Handler aHandler, boolean aUseServer, String aServerURL, String aGID)
	{
		boolean lReturn = false;

		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLIrriState lGETIrriState = new URLIrriState(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lGETIrriState.lecture(aUseServer, aServerURL, aGID);
		}
		
		return lReturn;
	}

	@Override
	public boolean ChangeEtat(Handler aHandler, boolean aUseServer, String aServerURL, String aGID, Object aStatusData)
	{
		boolean lReturn = false;

		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLIrriState lPOSTIrriState = new URLIrriState(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lPOSTIrriState.ecriture(aUseServer, aServerURL, aGID, aStatusData);
		}

		return lReturn;
	}
	
	/**
	 * Manual commands go through URLIrriControl, as a write only; on the XML link nothing is sent
	 * and true is returned.
	 */
	@Override
	public boolean EffectueCommandeManuelle(Handler aHandler, boolean aUseServer, String aServerURL, String aGID, Object aManualControlData)
	{
		boolean lReturn = false;

		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLIrriControl lPOSTIrriCtrl = new URLIrriControl(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lPOSTIrriCtrl.ecriture(aUseServer, aServerURL, aGID, aManualControlData);
		}

		return lReturn;
	}

}
