/*
 * Models a product of type code 9 with no outputs, holding an MBStatusData and an
 * MBTableauAssociation. Its data handling and link dispatch match WFMB_EU step for step. On an XML
 * link an operation only hands over this product's objects and returns true, on an HTTP link it
 * hands them over and returns the request's result, and with no link it returns false.
 * Identification, naming, inventory, association and detection are overridden here, but otafu is
 * not.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLDetection;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLInventory;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

import org.json.JSONObject;

public class WFMB_US extends Product 
{
	/**
	 * The base constructor must run before DansConstructeur, which writes into the inherited mMD.
	 */
	public WFMB_US(HTTP_BaseLink aBL)
	{
		super(aBL);
		DansConstructeur();
	}

	public WFMB_US(XML_BaseLink aBL)
	{
		super(aBL);
		DansConstructeur();
	}

	public WFMB_US()
	{
		super();
		DansConstructeur();
	}
	
    /**
     * Adds the association table mMBTA after the base fields; status in mMBSD is not encoded.
     */
    public void jsonEncode(JSONObject aJsonEncapsulator)
    {
    	super.jsonEncode(aJsonEncapsulator);
		mMBTA.jsonEncode(aJsonEncapsulator);
    }

    public void jsonDecode(JSONObject aJsonEncapsulator)
    {
    	super.jsonDecode(aJsonEncapsulator);
		mMBTA.jsonDecode(aJsonEncapsulator);
    }
    
    
	/**
	 * Replaces both data objects with new ones each time it is called.
	 */
	public void DansConstructeur()
	{
		mMBSD = new MBStatusData();
		mMBTA = new MBTableauAssociation();

		mMD.setType(9);
		mMD.setNbOut(0);

	}

	/**
	 * Requires non-null mMBSD and mMBTA on the destination and returns true unconditionally.
	 */
	public boolean copyFieldsTo(Product aDstProduct)
	{
		super.copyFieldsTo(aDstProduct);
		mMBSD.copyFieldsTo(aDstProduct.mMBSD);
		mMBTA.copyFieldsTo(aDstProduct.mMBTA);
		return true;
	}

	private void affectationsPourLinkXML()
	{
		mXMLLink.mMDToUse = mMD;
		mXMLLink.mGDToUse = mGD;
		mXMLLink.mCDToUse = mCD;
		mXMLLink.mMBSDToUse = mMBSD;
		mXMLLink.mMBTAToUse = mMBTA;
	}

	/**
	 * This must run before each request's lecture or ecriture. Running it after the request object
	 * is built still works, because the request was given this same mHTTPLink instance.
	 */
	private void affectationsPourLinkHTTP()
	{
		mHTTPLink.mMDToUse = mMD;
		mHTTPLink.mGDToUse = mGD;
		mHTTPLink.mCDToUse = mCD;
		mHTTPLink.mMBSDToUse = mMBSD;
		mHTTPLink.mMBTAToUse = mMBTA;
	}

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
	 * Inventory is read with URLInventory.lecture, and Associe writes through the same class.
	 */
	@Override
	public boolean FaitInventaire(Handler aHandler, boolean aUseServer, String aServerURL, String aGID)
	{
		boolean lReturn = false;

		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLInventory lGETInventaire = new URLInventory(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lGETInventaire.lecture(aUseServer, aServerURL, aGID);
		}

		return lReturn;
	}
	
	@Override
	public boolean PiloteDetection(Handler aHandler, boolean aUseServer, String aServerURL, String aGID, Object aDetectionData)
	{
		boolean lReturn = false;
		
		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLDetection lPOSTDetection = new URLDetection(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lPOSTDetection.ecriture(aUseServer, aServerURL, aGID, aDetectionData);
		}
		
		return lReturn;
	}

	/**
	 * Reads back detection state with the same URLDetection class that PiloteDetection writes
	 * with.
	 */
	@Override
	public boolean EtatDetection(Handler aHandler, boolean aUseServer, String aServerURL, String aGID)
	{
		boolean lReturn = false;
		
		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLDetection lGETDetection = new URLDetection(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lGETDetection.lecture(aUseServer, aServerURL, aGID);
		}
		
		return lReturn;
	}

	/**
	 * On the XML link this returns true without sending aCommande anywhere.
	 */
	@Override
	public boolean Associe(Handler aHandler, boolean aUseServer, String aServerURL, String aGID, Object aCommande)
	{
		boolean lReturn = false;
		
		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLInventory lPOSTInventaire = new URLInventory(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lPOSTInventaire.ecriture(aUseServer, aServerURL, aGID, aCommande);
		}
		
		return lReturn;
		
	}

}
