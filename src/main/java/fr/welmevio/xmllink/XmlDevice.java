/*
 * Base for the XML exchange between the remote and the module: pullXml walks a reply with an
 * XmlPullParser, checks each tag against the name-to-type map that a subclass fills in, and passes
 * every accepted start tag and its attributes to the handleElement hook. Element types encode
 * nesting, so a tag is accepted only when its type shifted right four bits equals the type on top
 * of the stack, starting from wfbe at the root. Results go into the shared inventory, info, status
 * and error holders, which the subclass reads after pullXml returns. The request builders produce
 * single-line wfbe envelopes stamped with the current local date and time.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XMLDevice encode/decode l'échange XML entre la télécommande et le module
 * 
 */
public class XmlDevice
{
   // types d'éléments XML de protocole
   // Tous commencent par 'E'
   // Le type 0 est l'absence d'élément
   // le membre de base est l'élément <wfbe> (EXMLWFBE)
   // le type d'un élément décalé de 4 bits vers la droite donne le type de son parent
   //
   // Tous les types d'élément classiques se rapportent à XmlDevice
   static final int EXMLWFBE		= 0x01; 
   
   /**
    * Maps tag name to element type; it starts empty and is filled by subclass constructors, and
    * any tag missing from it stops parsing with an error.
    */
   private Bundle mElementBundle= new Bundle( 8);
   
   /**
    * Types of the open elements, with the innermost at index 0; a start tag pushes and an end tag
    * pops at that index.
    */
   private ArrayList<Integer> mStackArray= new ArrayList<Integer>(8);
   /**
    * Holds messages from the structure checks and from the subclasses; a non-empty list after
    * parsing means the reply is treated as failed.
    */
   private ArrayList<String> mErrorsArray= new ArrayList<String>( 1);
   /**
    * Serial number taken from the wfbe attributes during parsing.
    */
   private String mSernoString= new String("");
   /**
    * Name of the last start or end tag seen; pullXml uses it as the key for text content.
    */
   private String mCurrentElement= new String("");
   /**
    * Stays null until a subclass creates it while parsing; pullXml clears it but never replaces
    * it.
    */
   private ArrayList<Bundle> mInventoryArray;
   private Bundle mInfoBundle;
   private Bundle mStatusBundle;
   
   public ArrayList<Integer> getStackArray(){
      return mStackArray;
   }
   
   public void setStackArray(ArrayList<Integer> stackArray){
      mStackArray = stackArray;
   }
   
   public ArrayList<String> getErrorsArray(){
      return mErrorsArray;
   }
   
   public void setErrorsArray(ArrayList<String> errorsArray){
      mErrorsArray = errorsArray;
   }
   
   public String getSernoString(){
      return mSernoString;
   }
   
   public void setSernoString(String sernoString){
      mSernoString = sernoString;
   }
   
   public Bundle getElementBundle(){
      return mElementBundle;
   }
   
   public void setElementBundle(Bundle elementBundle){
      mElementBundle = elementBundle;
   }
   
   public ArrayList<Bundle> getInventoryArray(){
      return mInventoryArray;
   }
   
   public void setInventoryArray(ArrayList<Bundle> inventoryArray){
      mInventoryArray = inventoryArray;
   }
   
   public Bundle getInfoBundle(){
      return mInfoBundle;
   }
   
   public void setInfoBundle(Bundle infoBundle){
      mInfoBundle = infoBundle;
   }
   
   public Bundle getStatusBundle(){
      return mStatusBundle;
   }
   
   public void setStatusBundle(Bundle statusBundle){
      mStatusBundle = statusBundle;
   }
   protected void pullXml(String xmlData) throws XmlPullParserException, IOException {
      // Holders from a previous parse are emptied, not dropped, so callers must check size as well
      // as null.
      if( mInventoryArray != null) mInventoryArray.clear();
      if( mInfoBundle != null) mInfoBundle.clear();
      if( mStatusBundle != null) mStatusBundle.clear();      

      XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
      xppFactory.setNamespaceAware(true);
      XmlPullParser xpp= xppFactory.newPullParser();

      xpp.setInput(new StringReader(xmlData));
      int xmlEvent= xpp.getEventType();

      while( xmlEvent != XmlPullParser.END_DOCUMENT)
      {
         int elemType;
         Bundle attributeBundle;
         
         switch( xmlEvent)
         {
         case XmlPullParser.START_DOCUMENT:
            // Runs on the first event, so each parse starts with an empty stack and an empty error
            // list.
            mStackArray.clear(); // vider la pile et la liste d'erreurs
            mErrorsArray.clear();
            break;
            
         case XmlPullParser.TEXT:
            // whitespace between elements is no value; encourspgm is read with getInt
            if( mStatusBundle != null && !xpp.isWhitespace()) {
               // Text is stored only once a status bundle exists, keyed by the tag named in
               // mCurrentElement; a non-numeric encourspgm throws NumberFormatException, which is
               // not an XmlPullParserException and so passes out of pullXml.
               if( mCurrentElement.equals( "encourspgm")) mStatusBundle.putInt( mCurrentElement, Integer.parseInt( xpp.getText()));
               else mStatusBundle.putString( mCurrentElement, xpp.getText());
            }
            break;
            
         case XmlPullParser.START_TAG:
            // element courant
            mCurrentElement= new String( xpp.getName()); // assigné à l'élément
            elemType= mElementBundle.getInt( mCurrentElement, 0);
            
            // erreur de structure
            if( elemType == 0) { 
               mErrorsArray.add( "Debut d'element inconnu.");
               // Returning ends the parse at once, so later elements are never handled.
               return;
            }
            
            // pas de hiérarchie encore => racine chevillée
            if( mStackArray.size() == 0) { 
               if( elemType != EXMLWFBE) {
                  mErrorsArray.add( "L'element de niveau superieur n'est pas wfbe.");
                  return;
               }
            }
            // element imbriqué: son parent doit être en haut de la pile
            else { 
               // Example: hotspot is 0x111 and 0x111 >> 4 = 0x11, so it is accepted only directly
               // inside the element of type 0x11.
               int parentType= mStackArray.get(0).intValue();
               if( (elemType>>4) != parentType) {
                  mErrorsArray.add( "Hierarchie d'elements non respectee.");
                  return;
               }
            }
            
            mStackArray.add( 0, Integer.valueOf(elemType)); // empiler d'un cran en haut
            
            // créer un bundle avec les attributs de l'élément
            attributeBundle= new Bundle( 4);
            for( int i=0; i < xpp.getAttributeCount(); i++) {
               attributeBundle.putString( xpp.getAttributeName(i), xpp.getAttributeValue(i));
            }
            
            // Called after the push, so the hook runs with the element already on the stack;
            // subclasses fill the result holders here.
            handleElement( elemType, attributeBundle);

            break;

         case XmlPullParser.END_TAG:
            // element courant
            mCurrentElement= new String( xpp.getName()); // assigné à l'élément
            elemType= mElementBundle.getInt( mCurrentElement, 0);
            
            // erreur de structure
            if( elemType == 0) { 
               mErrorsArray.add( "Fin d'element inconnu.");
               return;
            }

            // Pops without comparing names; well-formed input closes elements in reverse order, so
            // the top belongs to the element being closed.
            mStackArray.remove(0); // dépiler
            break;            
         }
         
         // element suivant
         xmlEvent= xpp.next();
      }
   }
   
   /**
    * Hook for subclasses; the base ignores every element.
    */
   protected void handleElement( int elemType, Bundle attributeBundle)
   {
   }
   
   protected static String xmlText( String value) {
      // Escapes markup characters so the value can sit inside a quoted attribute; a null value
      // stays null, which String.format then prints as the text null.
      return value == null ? null : TextUtils.htmlEncode( value);
   }
   
   protected String dateEtHeure() {
      Calendar now= Calendar.getInstance();
      String dhText;
      
      // The result ends with a space and is meant to be placed inside a wfbe start tag after the
      // other attributes.
      dhText= String.format( "date=\"%04d-%02d-%02d\" heure=\"%02d:%02d:%02d\" ", 
            now.get( Calendar.YEAR),
            now.get(Calendar.MONTH) + 1, 		// 0-11 -> 1-12
            now.get(Calendar.DATE),
            now.get( Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
            now.get( Calendar.SECOND));
      
      return dhText;
   }
   
   //
   //
   // Enveloppe générale
   //
   //
   public String identificationRequest() {
      String xmlText;
      
      // The wfbe element is empty: the command attribute alone tells the module what to do.
      xmlText= String.format( "<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"identification\" %s></wfbe>", 
            dateEtHeure());
      return xmlText;
   }

   public String inventoryRequest() {
      String xmlText;
      
      xmlText= String.format( "<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"inventaire\" %s></wfbe>", 
            dateEtHeure());
      return xmlText;
   }

   public String readRequest( String serno) {
      String xmlText;
      
      // The serial is escaped before it is put in quotes; a null serial gives the literal text
      // null.
      xmlText= String.format( "<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"lecture\" numeroserie=\"%s\" %s></wfbe>", 
            xmlText( serno), dateEtHeure());
      return xmlText;
   }
   
   public String statusRequest( String serno) {
      String xmlText;
      
      xmlText= String.format( "<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"statut\" numeroserie=\"%s\" %s></wfbe>", 
            xmlText( serno), dateEtHeure());
      return xmlText;
   }
   
}
