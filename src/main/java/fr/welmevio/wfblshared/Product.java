/*
 * Holds one device's data and its single transport link, and derives type checks, a default
 * display name and send-state answers from that data. Every constructor creates the manufacturer,
 * general and communication data objects, and leaves the irrigation, relay, misting and status
 * objects null. Identifie reads a device through URLInformation over the HTTP link, after handing
 * the link the data objects to fill. The other device operations here have no body beyond
 * returning false. Type checks rely on manufacturer type codes and the major software version.
 */
package fr.welmevio.wfblshared;

import android.os.Handler;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.xmllink.XML_BaseLink;

import org.json.JSONObject;

public class Product
{
	/*
	** Déclarations
	 */

	protected XML_BaseLink mXMLLink;
	/**
	 * Only Identifie reads the HTTP link; the XML link is only stored and copied by
	 * transfertCommunicationDatas. The constructors and setters keep at most one of the two set.
	 */
	protected HTTP_BaseLink mHTTPLink;

	/**
	 * mMD, mGD and mCD are created by every constructor, and the methods below dereference them
	 * without null checks.
	 */
	public ManufacturerData mMD;
	public GeneralData mGD;
	public CommunicationData mCD;
	/**
	 * These stay null after construction; the getProgramming timestamp methods check mID and mRD
	 * before use.
	 */
	public IrrigationStatusData mISD;
	public IrrigationData mID;
	public MistingData mMiD;
	public RelayData mRD;
	public RelayStatusData mRSD;
	public MBStatusData mMBSD;
	public MBTableauAssociation mMBTA;


	/*
	** Méthodes
	 */

	public Product()
	{
		mXMLLink = null;
		mHTTPLink = null;
		DansConstructeurs();
	}

	public Product(XML_BaseLink xmlLink)
	{
		mXMLLink = xmlLink;
		mHTTPLink = null;
		DansConstructeurs();
	}

	public Product(HTTP_BaseLink httpLink)
	{
		mXMLLink = null;
		mHTTPLink = httpLink;
		DansConstructeurs();
	}

	/**
	 * Setting one link clears the other, so a later call can tell which transport the product
	 * uses.
	 */
	public void SetXMLLink(XML_BaseLink xmlLink)
	{
		mXMLLink = xmlLink;
		mHTTPLink = null;
	}

	public void SetHTTPLink(HTTP_BaseLink httpLink)
	{
		mXMLLink = null;
		mHTTPLink = httpLink;
	}

	private void DansConstructeurs()
	{
		mMD = new ManufacturerData();
		mGD = new GeneralData();
		mCD = new CommunicationData();

		mISD = null;
		mID = null;
		mMiD = null;
		mRD = null;
		mRSD = null;
		mMBSD = null;
		mMBTA = null;
	}

	/**
	 * Only manufacturer data is compared; a different name or status alone does not count as a
	 * difference.
	 */
	public boolean isDifferent(Product toCmp)
	{
		return mMD.isDifferent(toCmp.mMD);
	}

	/**
	 * Copies only the name and returns true in every case.
	 */
	public boolean copyFieldsTo(Product to)
	{
		to.mGD.setName(this.mGD.getName());
		return true;
	}

	/**
	 * Copies references, so both products then share the same link objects.
	 */
	public void transfertCommunicationDatas(Product to)
	{
		to.mXMLLink = this.mXMLLink;
		to.mHTTPLink = this.mHTTPLink;
	}

	/**
	 * The online flag is only ever raised, so an offline source leaves the destination's state
	 * unchanged. The Bluetooth flag comes from whether the source holds a device object.
	 */
	public void copyStatusTo(Product dstProduct)
	{
		dstProduct.mGD.setBatterie(this.mGD.getBatterie());
		dstProduct.mGD.setRssi(this.mGD.getRssi());

		if (this.mCD.isOnline())
			dstProduct.mCD.setOnline();
		dstProduct.mCD.setByNet(this.mCD.isByNet());
		dstProduct.mCD.setByWebSrv(this.mCD.isByWebSrv());
		dstProduct.mCD.setByBluetooth(this.mCD.getBluetoothDevice() != null);
	}

	public void jsonEncode(JSONObject jo)
	{
		mMD.jsonEncode(jo);
		mGD.jsonEncode(jo);
		mCD.jsonEncode(jo);
	}

	public void jsonIJCEncode(JSONObject jo)
	{
		mMD.jsonIJCEncode(jo);
		mGD.jsonIJCEncode(jo);
		mCD.jsonIJCEncode(jo);
	}

	public void jsonDecode(JSONObject jo)
	{
		mMD.jsonDecode(jo);
		mGD.jsonDecode(jo);
		mCD.jsonDecode(jo);
	}

	public void jsonIJCDecode(JSONObject jo)
	{
		mMD.jsonIJCDecode(jo);
		mGD.jsonIJCDecode(jo);
		mCD.jsonIJCDecode(jo);
	}

	public boolean Identifie(Handler handler, boolean useServeur, String urlServeur, String gid)
	{
		boolean RC = false;

		// Without an HTTP link nothing is read and false is returned.
		if (mHTTPLink != null)
		{
			URLInformation GETInfos = new URLInformation(mHTTPLink, handler);
			// The link fills this product's data while reading
			mHTTPLink.mMDToUse = mMD;
			mHTTPLink.mGDToUse = mGD;
			mHTTPLink.mCDToUse = mCD;
			RC = GETInfos.lecture(useServeur, urlServeur, gid);
		}

		return RC;
	}

	public boolean isBluetoothAndNextGen()
	{
		// For example, type 34 with major version 5 gives true, while type 82 with version 6 gives
		// false because it is neither 226 nor 34.
		boolean bl = isBluetooth(mMD.getType());
		// BL-IP or BL-IS with software 5 or later
		boolean ng = (mMD.getMajorVSoft() >= 5) && ((mMD.getType() == 226) || (mMD.getType() == 34));
		return (bl && ng);
	}

	public boolean isBluetoothAndV3()
	{
		boolean bl = isBluetooth(mMD.getType());
		// BL-IS with software 3
		boolean ng = (mMD.getMajorVSoft() == 3) && ((mMD.getType() == 34));
		return (bl && ng);
	}

	public boolean isIJCCompatible()
	{
		boolean rlt = false;

		// The checks run in order, so BL-NR and BL-OL are refused even with a web ID, and an empty
		// web ID refuses every other type before the version tests. For example, type 1 with a web
		// ID and version 4 passes the last test, while type 34 with version 4 fails every test.
		if ((mMD.getType() == 82) || (mMD.getType() == 66)) // BL-NR/BL-OL
			rlt = false;
		else if (mMD.getIDWeb().isEmpty()) // Web ID not set
			rlt = false;
		else if (this.isBluetoothAndNextGen()) // Next Gen
			rlt = true;
		else if ((mMD.getType() == 242) || (mMD.getType() == 250)) // WF-IP EU/US
			rlt = true;
		else if (!isBluetooth(mMD.getType()) && (mMD.getMajorVSoft() >= 4)) // Software version 4 or later
			rlt = true;

		return rlt;
	}

	public static boolean isAP(String ip, String macAddress)
	{
		boolean bRlt = false;

		// True only when both hold; the MAC comparison is case-sensitive, and a MAC shorter than
		// eight characters throws StringIndexOutOfBoundsException.
		if (ip.equals(CtesWFBL.ADDRESSE_INSTALLATION) && (macAddress.substring(0, "58:B9:61".length()).equals("58:B9:61")))
			bRlt = true;

		return bRlt;
	}

	public static boolean isBluetooth(int mType)
	{
		boolean bRlt;

		// Codes not listed, including 3618, take the default branch and give false.
		switch (mType)
		{
			case 1:
			case 9:
			case 242:
			case 250:
			case 18:
			case 67:
				bRlt = false;
				break;

			case 82:
			case 226:
			case 66:
			case 34:
				bRlt = true;
				break;

			default:
				bRlt = false;
				break;
		}
		return bRlt;
	}

	/**
	 * @param mPackageName
	 * @return Le nom par défaut reconstitué
	 */
	public String getDefaultName(String mPackageName)
	{
		String mDefaultName, partialDefaultName;
		StringBuffer productType = new StringBuffer();

		switch (mMD.getType())
		{
			case 1:
				productType.append("WF-MB-EU");
				break;
			case 242:
				productType.append(String.format("WF-IP-%d-EU", mMD.getNbOut()));
				break;
			case 18:
				productType.append(String.format("WF-IS-%d", mMD.getNbOut()));
				break;
			case 9:
				productType.append("WF-MB-US");
				break;
			case 250:
				productType.append(String.format("WF-IP-%d-US", mMD.getNbOut()));
				break;
			case 67:
				productType.append("WF-OL");
				break;
			case 226:
				if (mPackageName.contains("krain.krain"))
					productType.append(String.format("BL-KR%d", mMD.getNbOut()));
				else if (mPackageName.contains("rain.rain"))
				{
					// In this package and the next, client code "0004" selects the "B-RAIN" label,
					// for example "B-RAIN4", instead of "BL-IP-4".
					if (mMD.getClientCode().equals("0004"))
						productType.append(String.format("B-RAIN%d", mMD.getNbOut()));
					else
						productType.append(String.format("BL-IP-%d", mMD.getNbOut()));
				} else if (mPackageName.contains("welmevio.solemwf"))
				{
					if (mMD.getClientCode().equals("0004"))
						productType.append(String.format("B-RAIN%d", mMD.getNbOut()));
					else
						productType.append(String.format("BL-IP-%d", mMD.getNbOut()));
				} else
					productType.append(String.format("BL-IP-%d", mMD.getNbOut()));
				break;
			case 82:
				if (mPackageName.contains("krain.krain"))
					productType.append("TC-KR");
				else
					productType.append("BL-NR");
				break;
			case 34:
				if (mPackageName.contains("krain.krain"))
					productType.append(String.format("BL24-%d", mMD.getNbOut()));
				else
					productType.append(String.format("BL-IS-%d", mMD.getNbOut()));
				break;
			case 66:
				productType.append("BL-OL");
				break;

			default:
				break;
		}

		// On ajoute un -J après le nom s'il s'agit de l'application JardiBric
		if (mPackageName.contains("jardibric.jardibric"))
			productType.append("-J");

		partialDefaultName = mMD.getSN().substring(4, 10);
		String partialType;
		// A label is shortened in one of two ways. Every dash can be removed ("BL-KR4" becomes
		// "BLKR4", "B-RAIN4" becomes "BRAIN4"), or the first five characters are kept with the
		// output count in place of the dash ("BL-IP-4" becomes "BL-IP", then "BL4IP"). The
		// five-character form also cuts off any "-J".
		if (isBluetooth(mMD.getType()))
		{
			if (mMD.getType() == 82)
			{
				if (mPackageName.contains("krain.krain"))
					partialType = "TCKR";
				else
					partialType = "BLNR";
			} else if (mPackageName.contains("krain.krain"))
				partialType = productType.toString().replace("-", "");
			else if (mPackageName.contains("rain.rain"))
			{
				// The two package branches choose in opposite ways: here only a non-"0004" BL-IP
				// gets the five-character form, while below only a "0004" BL-IP keeps the full
				// label without dashes.
				if ((mMD.getType() == 226) && !mMD.getClientCode().equals("0004"))
					partialType = productType.toString().substring(0, 5).replace("-", String.valueOf(mMD.getNbOut()));
				else
					partialType = productType.toString().replace("-", "");
			} else if (mPackageName.contains("welmevio.solemwf"))
			{
				if ((mMD.getType() == 226) && mMD.getClientCode().equals("0004"))
					partialType = productType.toString().replace("-", "");
				else
					partialType = productType.toString().substring(0, 5).replace("-", String.valueOf(mMD.getNbOut()));
			} else
				partialType = productType.toString().substring(0, 5).replace("-", String.valueOf(mMD.getNbOut()));
		} else
		{
			// With no outputs the dash is dropped ("WF-MB-EU" becomes "WF-MB", then "WFMB"). The
			// label must be at least five characters long for substring(0, 5), which holds for
			// every listed type code.
			if (mMD.getNbOut() > 0)
				partialType = productType.toString().substring(0, 5).replace("-", String.valueOf(mMD.getNbOut()));
			else
				partialType = productType.toString().substring(0, 5).replace("-", "");
		}

		mDefaultName = String.format("%s-%s", partialType, partialDefaultName);

		return mDefaultName;
	}

	/**
	 * Not sent if the general data says so, or if programming changed after the last send; equal
	 * times count as sent.
	 */
	public boolean dataHasBeenSent()
	{
		boolean hasBeenSent = true;
		if (!mGD.hasBeenSent())
			hasBeenSent = false;
		else if (getProgrammingLastUpdatedAt() > getProgrammingLastSentAt()) //Updated but not already sent
			hasBeenSent = false;

		return hasBeenSent;
	}

	public long getProgrammingLastUpdatedAt()
	{
		// Uses the irrigation time if present, else the relay time, else 0, then keeps whichever
		// is later of that and the parsed general data time. For example, 1000 against a parsed
		// 5000 gives 5000, and an unparseable string parses to 0 and never wins.
		long result = 0;

		if (mID != null)
			result = mID.getLastUpdatedAt();
		else if (mRD != null)
			result = mRD.getLastUpdatedAt();

		if (WFBLUtils.getDateMillis(mGD.getProgrammingUpdatedAt()) > result)
		{
			result = WFBLUtils.getDateMillis(mGD.getProgrammingUpdatedAt());
		}

		return result;
	}

	public long getProgrammingLastSentAt()
	{
		// Same selection as getProgrammingLastUpdatedAt, applied to send times, so the two results
		// stay comparable.
		long result = 0;

		if (mID != null)
			result = mID.getLastSentAt();
		else if (mRD != null)
			result = mRD.getLastSentAt();
		if (WFBLUtils.getDateMillis(mGD.getProgrammingSentAt()) > result)
		{
			result = WFBLUtils.getDateMillis(mGD.getProgrammingSentAt());
		}
		return result;
	}

	public boolean EcritNom(Handler handler, boolean useServeur, String urlServeur, String gid, String newName)
	{
		// This and each operation below return false in this class; Identifie is the only
		// operation here with a body.
		return false;
	}

	public boolean LitCleSecurite(Handler handler, boolean useServeur)
	{
		return false;
	}

	public boolean FaitInventaire(Handler handler, boolean useServeur,String urlServer, String gid)
	{
		return false;
	}

	public boolean LitConfiguration(Handler handler, boolean useServeur, String urlServer, String gid)
	{
		return false;
	}

	public boolean EcritConfiguration(Handler handler, boolean useServeur, String urlServer, String gid, Object commande)
	{
		return false;
	}

	public boolean LitEtat(Handler handler, boolean useServeur, String urlServer, String gid)
	{
		return false;
	}

	public boolean ChangeEtat(Handler handler, boolean useServeur, String urlServer, String gid, Object commande)
	{
		return false;
	}

	public boolean EffectueCommandeManuelle(Handler handler, boolean useServeur, String urlServer, String gid, Object commande)
	{
		return false;
	}

	public boolean DebutInstallation(Handler handle, String adresse)
	{
		return false;
	}

	public boolean FinInstallation(Handler handler, int cleSecurite, boolean avecNouveauNom, String nouveauNom)
	{
		return false;
	}

	public boolean ModeBrumiPossible()
	{
		return false;
	}

	public boolean PiloteDetection(Handler handler, boolean useServeur, String urlServeur, String gid, Object commande)
	{
		return false;
	}

	public boolean EtatDetection(Handler handler, boolean useServeur, String urlServeur, String gid)
	{
		return false;
	}

	public boolean Associe(Handler handler, boolean useServeur, String urlServeur, String gid, Object commande)
	{
		return false;
	}

	public boolean otafu(Handler handler)
	{
		return false;
	}

}
