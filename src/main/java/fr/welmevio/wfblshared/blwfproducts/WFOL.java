/*
 * Models a four-output relay product of type code 67, whose configuration is a RelayData and whose
 * live state is a RelayStatusData. Device operations choose by link. With an XML link nothing is
 * handed over and true is returned. With an HTTP link the product's data objects are assigned to
 * the link and the matching request (information, relay configuration, relay state or relay
 * control) is run, and its result is returned. With no link the result is false. Copy and JSON
 * methods run the base step first, then add the relay objects.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLRelayControl;
import fr.welmevio.httplink.URLRelayState;
import fr.welmevio.httplink.URLRelaycfg;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

import org.json.JSONObject;

public class WFOL extends fr.welmevio.wfblshared.Product 
{
	/**
	 * Every constructor calls the base constructor first, because DansConstructeur writes into the
	 * inherited mMD.
	 */
	public WFOL(HTTP_BaseLink aBL)
	{
		super(aBL);
		DansConstructeur();
	}

	public WFOL(XML_BaseLink aBL)
	{
		super(aBL);
		DansConstructeur();
	}

	public WFOL()
	{
		super();
		DansConstructeur();
	}
	
	/**
	 * Calling this again replaces mRD and mRSD with new objects, discarding their contents.
	 */
	public void DansConstructeur()
	{
		mRD = new RelayData();
		mMD.setType(67);
		mMD.setNbOut(4);
		mRSD = new RelayStatusData();
	}

	/**
	 * The destination's mRD and mRSD must be non-null, as on another WFOL; the method returns true
	 * unconditionally.
	 */
	public boolean copyFieldsTo(Product aDstProduct)
	{
		super.copyFieldsTo(aDstProduct);
		mRD.copyFieldsTo(aDstProduct.mRD);
		mRSD.copyFieldsTo(aDstProduct.mRSD);
		return true;
	}

	// Nothing to hand over to the XML link for this product
	private void affectationsPourLinkXML()
	{

	}

	/**
	 * Puts references to this product's objects, including relay config and status, on the HTTP
	 * link before each request runs.
	 */
	private void affectationsPourLinkHTTP()
	{
		mHTTPLink.mMDToUse = mMD;
		mHTTPLink.mGDToUse = mGD;
		mHTTPLink.mCDToUse = mCD;
		mHTTPLink.mRDToUse = mRD;
		mHTTPLink.mRSDToUse = mRSD;
	}

	/**
	 * State is copied line by line rather than as a whole. The count comes from mRD.mLines, so
	 * both status objects must accept every index below that length. With zero lines only the base
	 * status is copied. For each index, state, origin and time left go to the destination in one
	 * setState call.
	 */
	@Override
	public void copyStatusTo(Product aDstProduct)
	{
		super.copyStatusTo(aDstProduct);
		
		int lTaille = mRD.mLines.length;
		
		for (int i = 0; i < lTaille; i++)
			aDstProduct.mRSD.setState(i, mRSD.getState(i), mRSD.getOrigin(i), mRSD.getTimeLeft(i));
		
	}
    /**
     * Adds the relay configuration mRD after the base fields; relay status is not encoded here.
     */
    public void jsonEncode(JSONObject aJsonEncapsulator)
    {
    	super.jsonEncode(aJsonEncapsulator);
		mRD.jsonEncode(aJsonEncapsulator);
    }

    public void jsonIJCEncode(JSONObject aJsonEncapsulator)
    {
    	super.jsonIJCEncode(aJsonEncapsulator);
		mRD.jsonIJCEncode(aJsonEncapsulator);
    }

    /**
     * Mirrors jsonEncode: base fields, then mRD.
     */
    public void jsonDecode(JSONObject aJsonEncapsulator)
    {
    	super.jsonDecode(aJsonEncapsulator);
		mRD.jsonDecode(aJsonEncapsulator);
    }

    public void jsonIJCDecode(JSONObject aJsonEncapsulator)
    {
    	super.jsonIJCDecode(aJsonEncapsulator);
		mRD.jsonIJCDecode(aJsonEncapsulator);
    }

	/**
	 * Because the XML helper is empty, this XML branch returns true without touching the link.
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
			URLRelaycfg lGETRelayCfg = new URLRelaycfg(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lGETRelayCfg.lecture(aUseServer, aServerURL, aGID);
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
			URLRelaycfg lPOSTRelayCfg = new URLRelaycfg(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lPOSTRelayCfg.ecriture(aUseServer, aServerURL, aGID, aConfiguration);
		}

		return lReturn;
	}

	/**
	 * This class has no ChangeEtat override. State is read here with URLRelayState, while commands
	 * go through URLRelayControl below.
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
			URLRelayState lGETRelayState = new URLRelayState(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lGETRelayState.lecture(aUseServer, aServerURL, aGID);
		}
		
		return lReturn;
	}

	/**
	 * Writes aManualControlData through URLRelayControl; on the XML link nothing is sent and true
	 * is returned.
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
			URLRelayControl lPOSTRelayCtrl = new URLRelayControl(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lPOSTRelayCtrl.ecriture(aUseServer, aServerURL, aGID, aManualControlData);
		}

		return lReturn;
	}

}
