/*
 * Handles the installation side. It registers the hotspot, informations and error element types,
 * then turns a module reply into a result Bundle that holds either an error list or the hotspot
 * list and information block. handleElement fills the shared holders as pullXml reaches each
 * accepted tag, and parseXml reads them once parsing stops. The request methods build
 * installation, access-point, client and cancel envelopes whose values are HTML-escaped.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class XmlInstall extends XmlDevice {

   /**
    * Types nest by hex digit: 0x111 >> 4 = 0x11, so hotspot is accepted only inside hotspots,
    * while informations and erreurs sit directly under wfbe.
    */
   static final int EXMLHOTSPOTS=       0x11; // suit wfbe et précède hotspot
   static final int EXMLHOTSPOT=        0x111; 
   
   static final int EXMLINFORMATIONS=   0x12; // suit wfbe
   static final int EXMLERREURS=        0x13;    
   static final int EXMLERREUR=         0x131;
   
   public XmlInstall()
   {
      // membre de base
      getElementBundle().putInt( "wfbe", EXMLWFBE);
      // liste des hotspots
      getElementBundle().putInt( "hotspots", EXMLHOTSPOTS);
      // Registration is what makes a tag legal: any name not put here ends the parse with an
      // unknown-element error.
      getElementBundle().putInt( "hotspot", EXMLHOTSPOT);
      getElementBundle().putInt( "informations", EXMLINFORMATIONS);      
      // en cas d'erreurs uniquement
      getElementBundle().putInt( "erreurs", EXMLERREURS);
      getElementBundle().putInt( "erreur", EXMLERREUR);

   }
   
   // Parser du xml
   public Bundle parseXml(String xmlData)
   {
      Bundle resultBundle= new Bundle(4);     // création du bundle résultat
      // Setting the list to null means a reply without a hotspots element gives no hotspots key,
      // rather than the list from an earlier parse.
      setInventoryArray(null);
      
      try {
         pullXml( xmlData);
      } catch (XmlPullParserException | IOException se) {
      }
      
      // Any error, from the structure checks or from erreur elements, replaces the whole result
      // with the erreurs list; parser exceptions are swallowed above, so a malformed reply returns
      // whatever was gathered before it broke.
      if( getErrorsArray().size() > 0) {
         resultBundle.putStringArrayList( "erreurs", getErrorsArray());
      }
      else {
         // An empty hotspots element still yields an empty list here.
         if( getInventoryArray() != null) {
            resultBundle.putParcelableArrayList( "hotspots", getInventoryArray());
         }
         // The size check is needed because pullXml only clears an info bundle left over from an
         // earlier parse.
         if( getInfoBundle() != null && getInfoBundle().size() > 0) {
            resultBundle.putBundle( "informations", getInfoBundle());
         }
      }
      return resultBundle;
   }

   @Override
   protected void handleElement( int elemType, Bundle attributeBundle)
   {
      switch( elemType)
      {
      case EXMLWFBE:
         setSernoString(attributeBundle.getString("numeroserie"));
         break;
         
      case EXMLHOTSPOTS: // listes
         // Creates a new list for each hotspots element, so a second hotspots element discards the
         // entries of the first.
         setInventoryArray(new ArrayList<Bundle>(8));
         break;
      case EXMLHOTSPOT:  
         // The list is never null here: the hierarchy check accepts hotspot only while hotspots,
         // which created the list, is open.
         getInventoryArray().add(attributeBundle);
         break;

      case EXMLINFORMATIONS:
         setInfoBundle(new Bundle(8));
         getInfoBundle().putAll(attributeBundle);
         // wfbe is always the first element handled, so the serial is already set when
         // informations arrives.
         getInfoBundle().putString( "numeroserie", getSernoString());
         break;
   
      case EXMLERREURS:
         break;   
         
      case EXMLERREUR:
         // Adding here makes parseXml return the erreurs list instead of data.
         getErrorsArray().add(attributeBundle.getString("libelle"));
         break;

      default:
         // type qui n'appartient pas a la classe; ignorer
         break;
      }
   }

   //
   //
   // L'enveloppe spécifique base est l'installation
   //
   //
   public String cancelRequest() {
      return String.format( "<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"annulinstall\" %s></wfbe>", 
            dateEtHeure());
   }
   
   private static String xmlEncode( String value) {
      return value == null ? null : TextUtils.htmlEncode( value);
   }
   
   private String install( String serno) {
      // Leaves wfbe open; apRequest and clientRequest append their element and the closing tag.
      return String.format( "<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"installation\" numeroserie=\"%s\" %s>",
            xmlEncode( serno), dateEtHeure());
   }
      
   public String apRequest( Bundle apBundle) {
      String xmlText;
      
      // Reads the keys numeroserie, nom, ssid, canal, securite and motdepasse; a missing key is
      // printed as the text null.
      xmlText= install( apBundle.getString( "numeroserie"));
      xmlText+= "<ap>";
      xmlText+= String.format( "<nom>%s</nom>", xmlEncode( apBundle.getString("nom")));
      xmlText+= String.format( "<ssid id=\"%s\" canal=\"%s\" securite=\"%s\" motdepasse=\"%s\" />", 
            xmlEncode( apBundle.getString( "ssid")),
            xmlEncode( apBundle.getString( "canal")),
            xmlEncode( apBundle.getString( "securite")),
            xmlEncode( apBundle.getString( "motdepasse")));
      xmlText+= "</ap>";
      xmlText+= "</wfbe>";
      
      return xmlText;
   }
   
   public String clientRequest( Bundle clientBundle) {
      String xmlText;
      
      xmlText= install( clientBundle.getString( "numeroserie"));
      xmlText+= "<client>";
      xmlText+= String.format( "<nom>%s</nom>", xmlEncode( clientBundle.getString("nom")));
      xmlText+= String.format( "<ssid id=\"%s\" motdepasse=\"%s\" />", 
            xmlEncode( clientBundle.getString( "ssid")),
            xmlEncode( clientBundle.getString( "motdepasse")));
      // The internet element is written only when a type is given; url and numclient are then
      // taken as they are.
      String type; if( (type= clientBundle.getString( "type")) != null) {
         xmlText+= String.format( "<internet type=\"%s\" url=\"%s\"  numclient=\"%s\" />", 
               xmlEncode( type),
               xmlEncode( clientBundle.getString( "url")),
               xmlEncode( clientBundle.getString( "numclient")));
      }
      xmlText+= "</client>";
      xmlText+= "</wfbe>";
      
      return xmlText;
   }
}
