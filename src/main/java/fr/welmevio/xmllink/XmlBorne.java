/*
 * Reads XML replies and builds the command requests exchanged with a device. The constructor maps
 * tag names to codes; handleElement, run for each parsed element, records the acknowledged
 * command, the product, association and dissociation lists, the information bundle and the
 * inventory. parseXml resets this class's own fields, parses, and returns either the error list
 * alone or all collected data in one Bundle. Each request builder returns a complete document
 * whose wfbe root carries the command name, a serial number and the text from dateEtHeure.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class XmlBorne extends XmlDevice {

	static final int EXMLASSOCIE = 305;
	static final int EXMLDISSOCIE = 321;
	static final int EXMLACQUIT = 17;
	static final int EXMLPRODUITS = 18;
	static final int EXMLPRODUIT = 289;
	static final int EXMLASSOCIES = 19;
	static final int EXMLDISSOCIES = 20;
	static final int EXMLINFORMATIONS = 21;
	static final int EXMLAUTOMATES = 22;
	static final int EXMLAUTOMATE = 353;
	static final int EXMLMODULES = 23;
	static final int EXMLMODULE = 369;
	static final int EXMLERREURS = 24;
	static final int EXMLERREUR = 385;

	/**
	 * Starts as an empty string and is reset to one before each parse.
	 */
	private String mAcknowledge;
	private ArrayList<Bundle> mProdArray;
	private ArrayList<Bundle> mAssocArray;
	private ArrayList<Bundle> mDissocArray;

	public XmlBorne() {
		super();
		mAcknowledge = "";
		getElementBundle().putInt("wfbe", 1);
		getElementBundle().putInt("acquit", EXMLACQUIT);
		getElementBundle().putInt("produits", EXMLPRODUITS);
		getElementBundle().putInt("produit", EXMLPRODUIT);
		getElementBundle().putInt("associes", EXMLASSOCIES);
		getElementBundle().putInt("associe", EXMLASSOCIE);
		getElementBundle().putInt("dissocies", EXMLDISSOCIES);
		getElementBundle().putInt("dissocie", EXMLDISSOCIE);
		getElementBundle().putInt("informations", EXMLINFORMATIONS);
		getElementBundle().putInt("automates", EXMLAUTOMATES);
		getElementBundle().putInt("automate", EXMLAUTOMATE);
		getElementBundle().putInt("modules", EXMLMODULES);
		getElementBundle().putInt("module", EXMLMODULE);
		getElementBundle().putInt("erreurs", EXMLERREURS);
		getElementBundle().putInt("erreur", EXMLERREUR);
	}

	/**
	 * Parse the received XML
	 * @param xmlData
	 * @return A Bundle with all the results
	 */
	public Bundle parseXml(String xmlData) {
		Bundle returnBundle = new Bundle(4);
		// Reset before every parse so lists and acknowledgement from an earlier reply are not
		// returned again.
		mAcknowledge = "";
		mProdArray = null;
		mAssocArray = null;
		mDissocArray = null;
		// 1 - data
		try {
			// If parsing throws, the exception is dropped and the bundle is built from whatever
			// was stored before it.
			pullXml(xmlData);
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		// 2 - put all values from the parsed data into the returned bundle
		if (getErrorsArray().size() > 0) {
			returnBundle.putStringArrayList("erreurs", getErrorsArray());
		} else {
			// Because mAcknowledge starts as an empty string, acquit is present and empty when the
			// reply had no acquit element; it is left out only when an acquit element has no
			// commande attribute.
			if (mAcknowledge != null) {
				returnBundle.putString("acquit", mAcknowledge);
			}
			if (mProdArray != null && mProdArray.size() > 0) {
				returnBundle.putParcelableArrayList("produits", mProdArray);
			}
			if (mAssocArray != null && mAssocArray.size() > 0) {
				returnBundle.putParcelableArrayList("associes", mAssocArray);
			}
			if (mDissocArray != null && mDissocArray.size() > 0) {
				returnBundle.putParcelableArrayList("dissocies", mDissocArray);
			}
			if (getInventoryArray() != null && getInventoryArray().size() > 0) {
				returnBundle.putParcelableArrayList("devices", getInventoryArray());
			}
		}
		return returnBundle;
	}

	/**
	 * This method is called every time the parser finds elements of the Xml data file.
	 * @param elementIdx : The identifying number of the current element
	 * @param attrBundle : A Bundle identifying all key-value pairs in the element
	 */
	protected void handleElement(int elementIdx, Bundle attrBundle) {
		switch(elementIdx) {
			case 1:
				setSernoString(attrBundle.getString("numeroserie"));
				break;
			case EXMLACQUIT:
				mAcknowledge = attrBundle.getString("commande");
				break;
			case EXMLPRODUITS:
				// Each container element creates the list that its child elements produit, associe
				// or dissocie are added to, so a child must follow its container.
				mProdArray = new ArrayList<Bundle>();
				break;
			case EXMLASSOCIES:
				mAssocArray = new ArrayList<Bundle>();
				break;
			case EXMLDISSOCIES:
				mDissocArray = new ArrayList<Bundle>();
				break;
			case EXMLINFORMATIONS:
				// An existing information bundle is reused and merged into, so attributes from
				// several informations elements accumulate; the serial from the root is added each
				// time.
				if (getInfoBundle() == null)
					setInfoBundle(new Bundle(8));
				getInfoBundle().putAll(attrBundle);
				getInfoBundle().putString("numeroserie", getSernoString());
				break;
			case EXMLAUTOMATES:
			case EXMLMODULES:
				if (getInventoryArray() == null)
					setInventoryArray(new ArrayList<Bundle>(8));
				break;
			case EXMLPRODUIT:
				mProdArray.add(attrBundle);
				break;
			case EXMLASSOCIE:
				mAssocArray.add(attrBundle);
				break;
			case EXMLDISSOCIE:
				mDissocArray.add(attrBundle);
				break;
			case EXMLAUTOMATE:
			case EXMLMODULE:
				getInventoryArray().add(attrBundle);
				break;
			case EXMLERREUR:
				String tmp = attrBundle.getString("libelle");
				getErrorsArray().add(tmp);
				break;
			default:
				break;
		}
	}

	/**
	 * Sends a new product name; the name goes through xmlText, the serial is written as given.
	 */
	public String configNameRequest(String serno, String xmlName) {
		String xmlText = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xmlText += String.format("<wfbe commande=\"configuration\" numeroserie=\"%s\" %s>", serno, dateEtHeure());
		xmlText += String.format("<nomproduit>%s</nomproduit>", xmlText(xmlName));
		xmlText += "</wfbe>";
		return xmlText;
	}

	/**
	 * Starts a detection, always with category I.
	 */
	public String detectRequest(String serno) {
		String xmlText = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xmlText += String.format("<wfbe commande=\"detection\" numeroserie=\"%s\" %s>", serno, dateEtHeure());
		xmlText += "<categorie>";
		xmlText += "I";
		xmlText += "</categorie>";
		xmlText += "</wfbe>";
		return xmlText;
	}

	/**
	 * Same header as detectRequest with an empty body, for the annuldetection command.
	 */
	public String cancelDetectRequest(String serno) {
		String xmlText = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xmlText += String.format("<wfbe commande=\"annuldetection\" numeroserie=\"%s\" %s></wfbe>", serno, dateEtHeure());
		return xmlText;
	}

	/**
	 * Same empty-body shape, asking for the detection state.
	 */
	public String detectionStateRequest(String serno) {
		String xmlText = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xmlText += String.format("<wfbe commande=\"etatdetection\" numeroserie=\"%s\" %s></wfbe>", serno, dateEtHeure());
		return xmlText;
	}

	/**
	 * The root carries manusno, while each entry of serno becomes a produit child passed through
	 * xmlText; an empty list gives an empty produits element.
	 */
	public String associateRequest(ArrayList<String> serno, String manusno) {
		String xmlText = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xmlText += String.format("<wfbe commande=\"association\" numeroserie=\"%s\" %s>", manusno, dateEtHeure());
		xmlText += "<produits>";
		for (int iter = 0; iter < serno.size(); iter++) {
			xmlText += String.format("<produit numeroserie=\"%s\" />", xmlText(serno.get(iter)));
		}
		xmlText += "</produits>";
		xmlText += "</wfbe>";
		return xmlText;
	}

	/**
	 * Same shape as associateRequest, with the dissociation command instead.
	 */
	public String dissociateRequest(ArrayList<String> serno, String manusno) {
		String xmlText = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xmlText += String.format("<wfbe commande=\"dissociation\" numeroserie=\"%s\" %s>", manusno, dateEtHeure());
		xmlText += "<produits>";
		for (int iter = 0; iter < serno.size(); iter++) {
			xmlText += String.format("<produit numeroserie=\"%s\" />", xmlText(serno.get(iter)));
		}
		xmlText += "</produits>";
		xmlText += "</wfbe>";
		return xmlText;
	}

}
