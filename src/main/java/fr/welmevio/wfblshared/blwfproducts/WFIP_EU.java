/*
 * Describes a six-output irrigation product that can be reached through an XML link, an HTTP link
 * or no link. Each protocol method checks the XML link first. On that path it only points the
 * link's data slots at this product's objects and returns true. On the HTTP path it builds a
 * request object for the link, points the link's slots the same way, then returns the request's
 * result. With no link, every protocol method returns false and does nothing. Copy and JSON
 * methods run the base class first, then the irrigation data.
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

public class WFIP_EU extends Product
{
    /**
     * All three constructors run the base constructor first and then DansConstructeur.
     * DansConstructeur calls mMD.setType without creating mMD, so it relies on the base class
     * having created mMD.
     */
    public WFIP_EU() { super(); DansConstructeur(); };
    public WFIP_EU(XML_BaseLink xml) {  super(xml); this.DansConstructeur();   }
    public WFIP_EU(HTTP_BaseLink http) {  super(http); this.DansConstructeur();   }


    public void DansConstructeur()
    {
        // The status and data objects are sized to 6, which matches setNbOut(6), so keep the three
        // counts equal if the output count changes.
        mISD= new IrrigationStatusData(6);
        mID= new IrrigationData(6);

        mMD.setType(0xF2);
        mMD.setNbOut(6);
    }


    // Recopie, js_en, js_de
    @Override
    public boolean copyFieldsTo(Product ToProduct)
    {
        // The target's mID and mISD must already exist. The method returns true whatever the
        // copies did.
        super.copyFieldsTo(ToProduct);

        mID.copyFieldsTo(ToProduct.mID);
        mISD.copyFieldsTo(ToProduct.mISD);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject js)
    {
        super.jsonEncode(js);

        // Only the irrigation configuration is encoded; the status mISD is left out of JSON.
        mID.jsonEncode(js);
    }

    @Override
    public void jsonIJCEncode(JSONObject NodeObject)
    {
        super.jsonIJCEncode(NodeObject);

        mID.jsonIJCEncode(NodeObject);
    }

    @Override
    public void jsonDecode(JSONObject js)
    {
        super.jsonDecode(js);

        mID.jsonDecode(js);
    }

    @Override
    public void jsonIJCDecode(JSONObject NodeObject)
    {
        super.jsonIJCDecode(NodeObject);

        mID.jsonIJCDecode(NodeObject);
    }

    // Implémentation très spécifiques
    private void affectationsPourLinkXML()
    {
        // These are reference assignments, not copies: after this call the link and this product
        // share the same metadata, general, config, irrigation and status objects.
        mXMLLink.mMDToUse= mMD;
        mXMLLink.mGDToUse= mGD;
        mXMLLink.mCDToUse= mCD;
        mXMLLink.mIDToUse= mID;
        mXMLLink.mISDToUse= mISD;
    }
    private void affectationsPourLinkHTTP()
    {
        // This is the HTTP counterpart of the XML assignment. It runs on every call, so link slots
        // that were last pointed at other objects are pointed back at this product's objects.
        mHTTPLink.mMDToUse= mMD;
        mHTTPLink.mGDToUse= mGD;
        mHTTPLink.mCDToUse= mCD;
        mHTTPLink.mIDToUse= mID;
        mHTTPLink.mISDToUse= mISD;
    }

    /**
     * The base status is copied first, then the whole irrigation status object is copied into the
     * destination, whose mISD must already exist.
     */
    public void copyStatusTo(Product DestProd)
    {
        // on commence par se faire appeler de classe mère
        super.copyStatusTo(DestProd);

        // maintenant on recopie spécifiquement les infos liées au type de produit
        mISD.copyFieldsTo(DestProd.mISD);
    }


    // Protocoles spécifiques
    public boolean Identifie(Handler refHandler, boolean bWelmevio, String theURLServeurWelmevio, String IdentifiantServeurWelmevio)
    {
        // This stays false when neither link is set, so a product without a link reports failure.
        boolean Rv= false;

        // If both links are set, the XML link wins and the HTTP link is never used.
        if(mXMLLink != null)
        {
            affectationsPourLinkXML();

            // The XML path performs no exchange and reports success as soon as the slots are
            // assigned.
            Rv= true;
        }
        else if(mHTTPLink != null)
        {
            URLInformation GETURLInformation= new URLInformation(mHTTPLink, refHandler);

            // The slots are assigned before lecture runs, so anything the request reads from the
            // link's fields during the call is this product's objects.
            affectationsPourLinkHTTP();

            // The method's result is whatever lecture returns.
            Rv= GETURLInformation.lecture(bWelmevio, theURLServeurWelmevio, IdentifiantServeurWelmevio);
        }

        return Rv;
    }

    public boolean EcritNom(Handler refHandler, boolean bWelmevio, String theURLServeurWelmevio, String IdentifiantServeurWelmevio, String NouveauNom)
    {
        boolean Rv= false;

        if(mXMLLink != null)
        {
            affectationsPourLinkXML();
            // remplir ici le protocole local complémentaire
            Rv= true;
        }
        else if(mHTTPLink != null)
        {
            URLInformation POSTURLInformation= new URLInformation(mHTTPLink, refHandler);

            affectationsPourLinkHTTP();

            // The same request class serves the read in Identifie and this write, and the new name
            // is passed to ecriture.
            Rv= POSTURLInformation.ecriture(bWelmevio, theURLServeurWelmevio, IdentifiantServeurWelmevio, NouveauNom);
        }

        return Rv;
    }

    @Override
    public boolean LitConfiguration(Handler refHandler, boolean bWelmevio, String theURLServeurWelmevio, String IdentifiantServeurWelmevio)
    {
        boolean Rv= false;

        if(mXMLLink != null)
        {
            affectationsPourLinkXML();
            // remplir ici le protocole local complémentaire
            Rv= true;
        }
        else if(mHTTPLink != null)
        {
            // URLIrricfg serves both this read and the write in EcritConfiguration.
            URLIrricfg GETConfiguration= new URLIrricfg(mHTTPLink, refHandler);

            affectationsPourLinkHTTP();

            Rv= GETConfiguration.lecture(bWelmevio, theURLServeurWelmevio, IdentifiantServeurWelmevio);
        }

        return Rv;
    }

    @Override
    public boolean EcritConfiguration(Handler refHandler, boolean bWelmevio, String theURLServeurWelmevio, String IdentifiantServeurWelmevio, Object theConfiguration)
    {
        boolean Rv= false;

        if(mXMLLink != null)
        {
            affectationsPourLinkXML();
            // remplir ici le protocole local complémentaire
            Rv= true;
        }
        else if(mHTTPLink != null)
        {
            URLIrricfg POSTConfiguration= new URLIrricfg(mHTTPLink, refHandler);

            affectationsPourLinkHTTP();

            // The configuration is passed on as an untyped Object; which types are accepted is
            // decided inside URLIrricfg.ecriture.
            Rv= POSTConfiguration.ecriture(bWelmevio, theURLServeurWelmevio, IdentifiantServeurWelmevio, theConfiguration);
        }

        return Rv;
    }

    @Override
    public boolean LitEtat(Handler refHandler, boolean bWelmevio, String theURLServeurWelmevio, String IdentifiantServeurWelmevio)
    {
        boolean Rv= false;

        if(mXMLLink != null)
        {

            affectationsPourLinkXML();
            // remplir ici le protocole local complémentaire
            Rv= true;
        }
        else if(mHTTPLink != null)
        {
            // URLIrriState serves this state read and the write in ChangeEtat.
            URLIrriState GETState= new URLIrriState(mHTTPLink, refHandler);

            affectationsPourLinkHTTP();

            Rv= GETState.lecture(bWelmevio, theURLServeurWelmevio, IdentifiantServeurWelmevio);
        }

        return Rv;
    }

    @Override
    public boolean ChangeEtat(Handler refHandler, boolean bWelmevio, String theURLServeurWelmevio, String IdentifiantServeurWelmevio, Object theNewState)
    {
        boolean Rv= false;

        if(mXMLLink != null)
        {
            affectationsPourLinkXML();
            // remplir ici le protocole local complémentaire
            Rv= true;
        }
        else if(mHTTPLink != null)
        {
            URLIrriState POSTState= new URLIrriState(mHTTPLink, refHandler);

            affectationsPourLinkHTTP();

            // The requested state is passed on as an untyped Object, and the call's result becomes
            // the return value.
            Rv= POSTState.ecriture(bWelmevio, theURLServeurWelmevio, IdentifiantServeurWelmevio, theNewState);
        }

        return Rv;
    }

    @Override
    public boolean EffectueCommandeManuelle(Handler refHandler, boolean bWelmevio, String theURLServeurWelmevio, String IdentifiantServeurWelmevio, Object theManualCommand)
    {
        boolean Rv= false;

        if(mXMLLink != null)
        {
            affectationsPourLinkXML();
            // remplir ici le protocole local complémentaire
            Rv= true;
        }
        else if(mHTTPLink != null)
        {
            // URLIrriControl is used only for writing here; the manual command goes to ecriture
            // unchanged.
            URLIrriControl POSTCtrl= new URLIrriControl(mHTTPLink, refHandler);

            affectationsPourLinkHTTP();

            Rv= POSTCtrl.ecriture(bWelmevio, theURLServeurWelmevio, IdentifiantServeurWelmevio, theManualCommand);
        }

        return Rv;
    }
};
