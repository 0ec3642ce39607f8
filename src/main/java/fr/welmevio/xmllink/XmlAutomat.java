/*
 * Reads the XML a relay controller returns and writes the XML command that sets its lines. The
 * constructor maps each tag name to a code; handleElement, run for each parsed element with that
 * code and its attributes, fills inventory, information, status, line and error data, and parseXml
 * packs these into one Bundle. toXmlLighting builds a full command by calling toXmlWire once per
 * line. mCurrentLine and mStartIndex carry state from one handleElement call to the next, so a
 * ligne element must come before its depart elements.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;

import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelayStatusData;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class XmlAutomat extends XmlDevice {

	/**
	 * Line that the following depart elements fill; null after a ligne whose num is out of range,
	 * so those departs are ignored.
	 */
	private RelayLine mCurrentLine;
	/**
	 * Index of the next slot of mCurrentLine to fill; each ligne element resets it to 0.
	 */
	private int mStartIndex;
	private ArrayList<RelayLine> mLinesArray;
	/**
	 * Created by the first statut element and kept afterwards; parseXml clears it at the start of
	 * each parse.
	 */
	private ArrayList<Bundle> mStatusArray;

	static final int EXMLAUTOMATES = 17;
	static final int EXMLAUTOMATE = 273;
	static final int EXMLMODULES = 18;
	static final int EXMLMODULE = 289;
	static final int EXMLINFORMATIONS = 19;
	static final int EXMLSTATUT = 20;
	static final int EXMLSTATUTLIGNE = 321;
	static final int EXMLLIGNES = 21;
	static final int EXMLLIGNE = 337;
	static final int EXMLACTION = 5393;
	static final int EXMLDEPARTS = 5394;
	static final int EXMLDEPART = 86305;
	static final int EXMLERREURS = 22;
	static final int EXMLERREUR = 353;

	public XmlAutomat() {
		super();
		getElementBundle().putInt("wfbe", 1);
		getElementBundle().putInt("automates", EXMLAUTOMATES);
		getElementBundle().putInt("automate", EXMLAUTOMATE);
		getElementBundle().putInt("modules", EXMLMODULES);
		getElementBundle().putInt("module", EXMLMODULE);
		getElementBundle().putInt("informations", EXMLINFORMATIONS);
		getElementBundle().putInt("statut", EXMLSTATUT);
		getElementBundle().putInt("statutligne", EXMLSTATUTLIGNE);
		getElementBundle().putInt("lignes", EXMLLIGNES);
		getElementBundle().putInt("ligne", EXMLLIGNE);
		getElementBundle().putInt("action", EXMLACTION);
		getElementBundle().putInt("departs", EXMLDEPARTS);
		getElementBundle().putInt("depart", EXMLDEPART);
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
		// 1 - data
		if (mStatusArray != null)
			mStatusArray.clear();
		if (mLinesArray != null)
			mLinesArray.clear();
		try {
			// If parsing throws, the exception is dropped and the bundle is built from whatever
			// handleElement stored before it.
			pullXml(xmlData);
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		// 2 - put all values from the parsed data into the returned bundle
		if (getErrorsArray().size() > 0) {
			returnBundle.putStringArrayList("erreurs", getErrorsArray());
		} else {
			if (getInventoryArray() != null && getInventoryArray().size() > 0) {
				returnBundle.putParcelableArrayList("devices", getInventoryArray());
			}
			if (getInfoBundle() != null && getInfoBundle().size() > 0) {
				returnBundle.putBundle("informations", getInfoBundle());
			}
			if (mStatusArray != null && mStatusArray.size() > 0) {
				returnBundle.putParcelableArrayList("statut", mStatusArray);
			}
			if (mLinesArray != null && mLinesArray.size() > 0)
				returnBundle.putParcelableArrayList("lignes", mLinesArray);
		}
		return returnBundle;
	}

	/**
	 * This method is called every time the parser finds elements of the Xml data file.
	 * @param elementIdx : The identifying number of the current element
	 * @param attrBundle : A Bundle identifying all key-value pairs in the element
	 */
	protected void handleElement(int elementIdx, Bundle attrBundle) {
		String attrValue;
		switch(elementIdx) {
			// The root element, mapped to 1 in the constructor, supplies the serial number that
			// informations later copies.
			case 1:
				setSernoString(attrBundle.getString("numeroserie"));
				break;
			case EXMLAUTOMATES:
			case EXMLMODULES:
				if (getInventoryArray() == null)
					setInventoryArray(new ArrayList<Bundle>(8));
				break;
			case EXMLAUTOMATE:
			case EXMLMODULE:
				getInventoryArray().add(attrBundle);
				break;
			case EXMLINFORMATIONS:
				// Each informations element starts a new bundle and adds the serial read from the
				// root element.
				setInfoBundle(new Bundle(8));
				getInfoBundle().putAll(attrBundle);
				getInfoBundle().putString("numeroserie", getSernoString());
				break;
			case EXMLSTATUT:
				attrValue = attrBundle.getString("alarme");
				// The alarm is kept only when an informations element has already been handled.
				if (getInfoBundle() != null && attrValue != null)
					getInfoBundle().putString("alarme", attrValue);
				if (mStatusArray == null)
					mStatusArray = new ArrayList<Bundle>(4);
				break;
			case EXMLSTATUTLIGNE:
				mStatusArray.add(attrBundle);
				break;
			case EXMLLIGNES:
				// Always four lines, whatever the device sends; num values 1 to 4 select them.
				mLinesArray = new ArrayList<RelayLine>();
				for (int i = 0; i < 4; i++) {
					mLinesArray.add(new RelayLine());
				}
				break;
			case EXMLLIGNE:
				// num is 1-based: num="3" gives index 2, while num="5" or "0" falls outside and
				// clears mCurrentLine; a non-numeric num throws NumberFormatException.
				int tmpInt = Integer.parseInt(attrBundle.getString("num")) - 1;
				if (mLinesArray == null || tmpInt < 0 || tmpInt >= mLinesArray.size()) {
					mCurrentLine = null;
					break;
				}
				String tmpName = attrBundle.getString("nom");
				String tmpRand = attrBundle.getString("mode");
				// An empty or missing name becomes the ligne resource string followed by the
				// 1-based number, so num="2" gives that string then " 2".
				if (tmpName == null || tmpName.equals("")) {
					tmpName = String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("ligne"), tmpInt + 1);
				}
				mCurrentLine = mLinesArray.get(tmpInt);
				mCurrentLine.setName(tmpName);
				// Any mode other than fixe, in any letter case, marks the line as random.
				mCurrentLine.setRandom(!tmpRand.equalsIgnoreCase("fixe"));
				mStartIndex = 0;
				break;
			case EXMLACTION:
				break;
			case EXMLDEPART:
			{
				// Departs beyond the slot array's length, or with no valid current line, are
				// dropped.
				if (mCurrentLine == null || mStartIndex < 0 || mStartIndex >= mCurrentLine.mSlots.length)
					break;
				// the names of the possible attributes
				String tmpBegin = attrBundle.getString("debut");
				String tmpEnd = attrBundle.getString("fin");
				String tmpDays = attrBundle.getString("jours");
				int fromMinute = -1;
				int uptoMinute = -1;
				if (tmpBegin != null) {
					// Times are read as HH:MM from fixed positions: "07:30" gives 7 × 60 + 30 =
					// 450 minutes; a missing debut or fin stays -1.
					fromMinute = Integer.parseInt(tmpBegin.substring(0, 2)) * 60;
					fromMinute += Integer.parseInt(tmpBegin.substring(3, 5));
				}
				if (tmpEnd != null) {
					uptoMinute = Integer.parseInt(tmpEnd.substring(0, 2)) * 60;
					uptoMinute += Integer.parseInt(tmpEnd.substring(3, 5));
				}
				mCurrentLine.mSlots[mStartIndex].setTime(fromMinute, uptoMinute);
				mCurrentLine.mSlots[mStartIndex].setDays(Integer.parseInt(tmpDays));
				mStartIndex++;
				break;
			}
			case EXMLDEPARTS:
			case EXMLERREURS:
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
	 * Builds one ligne element for line indLgn, 0-based here and written as num indLgn + 1, from
	 * its name, mode, run state and eight start slots.
	 */
	protected String toXmlWire(int indLgn, RelayData rD, RelayStatusData rSD) {
		int iter;
		int state = rSD.getState(indLgn);
		int ONTime = rSD.getONTime(indLgn);
		String s = String.format("<ligne num=\"%d\" nom=\"%s\" mode=\"%s\" >", indLgn + 1,
				xmlText(rD.mLines[indLgn].getName()), rD.mLines[indLgn].isRandom()
						? "aleatoire" : "fixe");
		// State 1 with a non-zero ON time sends a timed run, ONTime 95 giving duree 01:35; state 0
		// stops the line, and every other case, state 1 with ONTime 0 included, sends AUTOLIGNE.
		if (state == 1 && ONTime != 0) {
			s += String.format(
					"<action type=\"LANCERLIGNE\" ><duree>%02d:%02d</duree></action>",
					ONTime / 60, ONTime % 60);
		} else {
			if (state == 0) {
				s += "<action type=\"ARRETLIGNE\" ></action>";
			} else {
				s += "<action type=\"AUTOLIGNE\" ></action>";
			}
		}
		int[] tFrom = new int[1];
		int[] tUpto = new int[1];
		s += "<departs>";
		// Always writes eight depart entries, reading slots 0 to 7.
		for (iter = 0; iter < 8; iter++) {
			rD.mLines[indLgn].mSlots[iter].getTime(tFrom, tUpto);
			int dys = rD.mLines[indLgn].mSlots[iter].getDays();
			// An empty slot, with both times negative or no days, is written as 24:00 to 24:00
			// with jours 0; otherwise 450 and 600 minutes become 07:30 and 10:00.
			if ((tFrom[0] < 0 && tUpto[0] < 0) || dys == 0) {
				s += "<depart debut=\"24:00\" fin=\"24:00\" jours=\"0\"/>";
			} else {
				s += String.format(
						"<depart debut=\"%02d:%02d\" fin=\"%02d:%02d\" jours=\"%d\"/>",
						tFrom[0] / 60, tFrom[0] % 60, tUpto[0] / 60,
						tUpto[0] % 60, dys);
			}
		}
		s += "</departs>";
		s += "</ligne>";
		return s;
	}

	/**
	 * Writes the whole eclairage command: the serial from md_u, a nomproduit element only when
	 * newGD's name differs from oldGD's, then one ligne per entry of newRD.mLines.
	 */
	public String toXmlLighting(ManufacturerData md_u, GeneralData newGD, RelayData newRD, RelayStatusData newRSD,
								GeneralData oldGD, RelayData oldRD) {
		String s = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		s += String.format("<wfbe commande=\"eclairage\" numeroserie=\"%s\" %s>", md_u.getSN(), dateEtHeure());
		if (!newGD.getName().equals(oldGD.getName())) {
			s = s + String.format("<nomproduit>%s</nomproduit>", xmlText(newGD.getName()));
		}
		s = s + "<lignes>";
		for (int iter = 0; iter < newRD.mLines.length; iter++) {
			s += toXmlWire(iter, newRD, newRSD);
		}
		s = s + "</lignes></wfbe>";
		return s;
	}

}
