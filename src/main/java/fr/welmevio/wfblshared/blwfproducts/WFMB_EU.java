/*
 * Models a product of type code 1 with no outputs, whose data is an MBStatusData and an
 * MBTableauAssociation. Every device operation follows the same shape. With an XML link it only
 * passes this product's objects to the link and returns true. With an HTTP link it passes them and
 * returns the result of one request's lecture or ecriture, and with no link it returns false.
 * Inventory and association share URLInventory, detection control and state share URLDetection,
 * and otafu runs a request of its own.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLDetection;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLInventory;
import fr.welmevio.httplink.URLOtafu;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

import org.json.JSONObject;

public class WFMB_EU extends Product
{
	/**
	 * The base constructor runs first, since DansConstructeur calls setType and setNbOut on mMD,
	 * which this class does not create.
	 */
	public WFMB_EU(HTTP_BaseLink aBL)
	{
		super(aBL);
		DansConstructeur();
	}

	public WFMB_EU(XML_BaseLink aBL)
	{
		super(aBL);
		DansConstructeur();
	}

	public WFMB_EU()
	{
		super();
		DansConstructeur();
	}
	
    /**
     * Only the association table mMBTA is added; mMBSD is copied by copyFieldsTo but not encoded
     * here.
     */
    public void jsonEncode(JSONObject aJsonEncapsulator)
    {
    	super.jsonEncode(aJsonEncapsulator);
		mMBTA.jsonEncode(aJsonEncapsulator);
    }

    /**
     * Mirrors jsonEncode: base fields, then mMBTA.
     */
    public void jsonDecode(JSONObject aJsonEncapsulator)
    {
    	super.jsonDecode(aJsonEncapsulator);
		mMBTA.jsonDecode(aJsonEncapsulator);
    }

	
	/**
	 * Calling this again replaces mMBSD and mMBTA with new objects, losing their contents.
	 */
	public void DansConstructeur()
	{
		mMBSD = new MBStatusData();
		mMBTA = new MBTableauAssociation();

		mMD.setType(1);
		mMD.setNbOut(0);

	}

	/**
	 * The destination's mMBSD and mMBTA must be non-null, as on another WFMB_EU or a WFMB_US; the
	 * method returns true unconditionally.
	 */
	public boolean copyFieldsTo(Product aDstProduct)
	{
		super.copyFieldsTo(aDstProduct);
		mMBSD.copyFieldsTo(aDstProduct.mMBSD);
		mMBTA.copyFieldsTo(aDstProduct.mMBTA);
		return true;
	}

	/**
	 * Reference assignments, so the link and this product share the same objects.
	 */
	private void affectationsPourLinkXML()
	{
		mXMLLink.mMDToUse = mMD;
		mXMLLink.mGDToUse = mGD;
		mXMLLink.mCDToUse = mCD;
		mXMLLink.mMBSDToUse = mMBSD;
		mXMLLink.mMBTAToUse = mMBTA;
	}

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
	
	/**
	 * Detection is started by writing aDetectionData with ecriture; EtatDetection then reads it
	 * back with lecture on the same request class.
	 */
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
	 * Association writes aCommande through URLInventory, the same class that FaitInventaire reads
	 * with.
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

	/**
	 * Only a handler is taken. The HTTP request runs with the server flag false and empty URL and
	 * GID arguments, unlike the other operations.
	 */
	@Override
	public boolean otafu(Handler aHandler)
	{
		boolean lReturn = false;
		
		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			lReturn = true;
		}
		else if (mHTTPLink != null)
		{
			URLOtafu lGETOtafu = new URLOtafu(mHTTPLink, aHandler);
			affectationsPourLinkHTTP();
			lReturn = lGETOtafu.lecture(false, "", "");
		}

		return lReturn;
		
	}
	
}
