/*
 * Runs the identification step of an XML exchange with a device. Step 1 builds an "identification"
 * command carrying the text from donneDateHeure and sends it through the parent's emissionReseau.
 * Step 2 reads the received text from the parent's mRecu and sets mResultatCode to 1 if it parses
 * as a wfbe/informations frame, otherwise to 13.
 */
package fr.welmevio.xmllink.traitements;

import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.xmllink.bases.BaseTraitements;
import fr.welmevio.xmllink.bases.XML_BaseMaitreActions;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Trt_Identification extends BaseTraitements
{
	private String TAG = Trt_Identification.class.getSimpleName();

	public Trt_Identification( XML_BaseMaitreActions Parent)
	{
		super(Parent);
		mCode = 1;
		mVHrsTps = 5;
	}

	@Override
	protected void etape1InitialiseTraitement()
	{
		try
		{
			String xmlText;
			xmlText = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"identification\" %s></wfbe>", donneDateHeure());
            // In the parent, emissionReseau only sends when no Liaison exists yet and returns
            // false otherwise.
            mParent.emissionReseau(xmlText, 5);
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement", ex, 0);
		}
	}

	@Override
	protected void etape2AttendFinTraitement()
	{
		try
		{
			String recDatas;
			recDatas = mParent.mRecu.donneDatas();
			// 13 is at least 10, so in the parent's traiteUneFinDeTraitement a failed decode stops
			// the sub-action instead of counting as success.
			if (decodeTrameInformations(recDatas))
				mResultatCode = 1;
			else
				mResultatCode = 13;
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
		}
	}
	
	private boolean decodeTrameInformations(String dataRec)
	{
		boolean bRlt = false;
		try
		{
			// Parser and IO exceptions are logged here, so a malformed frame gives false and
			// therefore code 13.
			bRlt = decodeInformations(dataRec);
		}
        catch (XmlPullParserException xmex)
        {
			SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement", xmex, 0);    	
        }
        catch (IOException ioex)
        {
			SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement", ioex, 0);    	
        }			
		return bRlt;
	}
	
	// controle que la trame recue est une trame informations
	private boolean decodeInformations (String xmlData)
	throws XmlPullParserException, IOException
	{
		// bRlt only ever changes from true to false; bFirst stays true until the first allowed
		// start tag passes.
		boolean bRlt = true;
		boolean bFirst = true;
		
		XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
		xppFactory.setNamespaceAware(true);
		XmlPullParser xpp = xppFactory.newPullParser();
		xpp.setInput(new StringReader(xmlData));

		int xmlEvent = xpp.getEventType();
		String nomElement;
		// Le document entier est parcouru, meme apres une erreur
		while (xmlEvent != XmlPullParser.END_DOCUMENT)
		{
			switch(xmlEvent)
			{
				case XmlPullParser.START_DOCUMENT:
					bFirst = true;
					break;
				case XmlPullParser.START_TAG:
					nomElement = xpp.getName();
					// Only wfbe and informations start tags are allowed, and the first one must be
					// wfbe: "<wfbe><informations/></wfbe>" passes, but "<informations/>" alone
					// fails.
					if ((xpp.getName().equals("wfbe")) || (xpp.getName().equals("informations")))
					{
						// Le premier element doit etre wfbe
						if (bFirst && !xpp.getName().equals("wfbe"))
							bRlt = false;
						else
						{
							bFirst = false;
							// Decodage de l'element WFBE
							if (xpp.getName().equals("wfbe"))
							{
								decodeElementWFBE(xpp);
							}
							// Decodage de l'element informations
							if (xpp.getName().equals("informations"))
							{
								decodeElementInformations(xpp);
							}
						}
					}
					else
						bRlt = false;
					break;
				case XmlPullParser.END_TAG:
					// End tags are checked against the same two names; any other name sets the
					// result to false.
					if (((xpp.getName().equals("wfbe")) || (xpp.getName().equals("informations"))))
					{
					}
					else
						bRlt = false;
					break;
				case XmlPullParser.TEXT:
					break;
			}
			xmlEvent = xpp.next();
		}	
		return bRlt;
	}
}
