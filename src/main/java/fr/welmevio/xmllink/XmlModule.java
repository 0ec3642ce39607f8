/*
 * Handles the module side. It registers the inventory, information, status, irrigation and error
 * element types and turns a module reply into a result Bundle. During pullXml, handleElement
 * copies attributes into the shared holders and, for irrigation data, into a fresh IrrigationData;
 * mCurrentPgm and mStartIndex track the programme whose cycle and start times are being read.
 * parseXml then packs either the errors or the gathered devices, information, status, stations and
 * programmes. The request side writes the configuration from the device data objects and builds
 * the manual command envelopes, with times as HH:MM and valves and programmes converted from
 * zero-based indices.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;
import android.text.TextUtils;

import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.ManufacturerData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public class XmlModule extends XmlDevice {
   
   // Les types ci-dessous sont ceux du protocole
   // chaque chiffre hexadécimal supplémentaire correspond à un niveau d'imbrication
   // 
   static final int EXMLAUTOMATES=   0x12; // suit wfbe et précède automate
   /**
    * Each extra hex digit is one nesting level: jour 0x1511111 >> 4 gives jours 0x151111, then
    * cycle, programme, programmes, irrigation 0x15 and finally wfbe 0x1.
    */
   static final int EXMLAUTOMATE=    0x121;
   
   static final int EXMLMODULES=     0x11; // suit wfbe et précède module
   static final int EXMLMODULE=      0x111;
   
   static final int EXMLINFORMATIONS= 0x13; // suit wfbe
   static final int EXMLSTATUT=       0x14;
   /**
    * Status children follow 0x14 with one more digit, so 0x140 >> 4 = 0x14 places them directly
    * under statut.
    */
   static final int EXMLETAT=          0x140;
   static final int EXMLORIGINE=       0x141;
   static final int EXMLENCOURSPGM=    0x142;
   static final int EXMLENCOURSVOIE=   0x143;
   static final int EXMLDUREERESTANTE= 0x144;
   static final int EXMLDELAI=         0x145;
   static final int EXMLSONDE=         0x146;
   static final int EXMLDEFAUTSVOIES=  0x147;
   static final int EXMLBATTERIE=      0x148;
   static final int EXMLRSSI=          0x149;
   static final int EXMLIRRIGATION=   0x15;
   static final int EXMLPROGRAMMES=    0x151;
   static final int EXMLPROGRAMME=      0x1511;
   static final int EXMLCYCLE=           0x15111;
   static final int EXMLJOURS=            0x151111;
   static final int EXMLJOUR=              0x1511111;
   static final int EXMLPERIODE=          0x151112;
   static final int EXMLDEPARTS=         0x15112;
   static final int EXMLDEPART=           0x151121;
   static final int EXMLVOIES=         0x152;
   static final int EXMLVOIE=           0x1521;
   static final int EXMLERREURS=      0x16;    
   static final int EXMLERREUR=       0x161;
   
   /**
    * Recreated by every parseXml call with 12 stations, which matches the 0-11 index range
    * enforced for voie numbers.
    */
   IrrigationData mIrrigationData;

   public XmlModule()
   {
      // membre de base
      getElementBundle().putInt( "wfbe", EXMLWFBE);
      //   suis wfbe et précède directement l'élément suivant
      getElementBundle().putInt( "automates", EXMLAUTOMATES);   // éléments: module, automate
      getElementBundle().putInt( "automate", EXMLAUTOMATE);
      getElementBundle().putInt( "modules", EXMLMODULES);
      getElementBundle().putInt( "module", EXMLMODULE);
      getElementBundle().putInt( "informations", EXMLINFORMATIONS);   // éléments info
      getElementBundle().putInt( "statut", EXMLSTATUT);                    // éléments
      getElementBundle().putInt( "etat", EXMLETAT);
      getElementBundle().putInt( "origine", EXMLORIGINE);
      getElementBundle().putInt( "encourspgm", EXMLENCOURSPGM);
      getElementBundle().putInt( "encoursvoie", EXMLENCOURSVOIE);
      getElementBundle().putInt( "dureerestante", EXMLDUREERESTANTE);
      getElementBundle().putInt( "delai", EXMLDELAI);
      getElementBundle().putInt( "sonde", EXMLSONDE);
      getElementBundle().putInt( "defautsvoies", EXMLDEFAUTSVOIES);
      getElementBundle().putInt( "batterie", EXMLBATTERIE);
      getElementBundle().putInt( "rssi", EXMLRSSI);
      getElementBundle().putInt( "irrigation", EXMLIRRIGATION);      // éléments irrigation
      getElementBundle().putInt( "programmes", EXMLPROGRAMMES);
      getElementBundle().putInt( "programme", EXMLPROGRAMME);
      getElementBundle().putInt( "cycle", EXMLCYCLE);
      getElementBundle().putInt( "jours", EXMLJOURS);
      getElementBundle().putInt( "jour", EXMLJOUR);
      getElementBundle().putInt( "periode", EXMLPERIODE);
      getElementBundle().putInt( "departs", EXMLDEPARTS);
      getElementBundle().putInt( "depart", EXMLDEPART);
      getElementBundle().putInt( "voies", EXMLVOIES);
      getElementBundle().putInt( "voie", EXMLVOIE);
      // en cas d'erreurs uniquement
      getElementBundle().putInt( "erreurs", EXMLERREURS);                  // éléments erreurs
      getElementBundle().putInt( "erreur", EXMLERREUR);
      
   }

   // parser principal: il lit et décode un fichier xml
   // retourne un bundle "décodable"
   public Bundle parseXml(String xmlData) {
      
      Bundle resultBundle= new Bundle(4);     // création du bundle résultat
      // A fresh object for each parse, so stations and programmes never keep values from an
      // earlier reply.
      mIrrigationData= new IrrigationData(12);
      
      try {
         pullXml( xmlData);

         // syntaxe admise
      } catch (XmlPullParserException | IOException se) {
         // erreur de syntaxe XML ignorée
      }

      // Any error wins: data gathered before the error is not returned.
      if( getErrorsArray().size() > 0) {
         resultBundle.putStringArrayList( "erreurs", getErrorsArray());
      }
      else {
         // The inventory is only cleared before parsing, not reset to null, so the size check
         // keeps an old list out of the result.
         if( getInventoryArray() != null && getInventoryArray().size() > 0) {
            resultBundle.putParcelableArrayList( "devices", getInventoryArray());
         }
         if( getInfoBundle() != null && getInfoBundle().size() > 0) {
            resultBundle.putBundle( "informations", getInfoBundle());
         }
         if( getStatusBundle() != null && getStatusBundle().size() > 0) {
            resultBundle.putBundle( "statut", getStatusBundle());
         }
         // Called before the stations are exported, whether or not the reply had an irrigation
         // element.
         mIrrigationData.convertStationsToEUIIrri();
         if( mIrrigationData.mStations != null && mIrrigationData.mStations.length > 0) {
            // putParcelableArrayList needs an ArrayList, and Arrays.asList gives a fixed-size
            // view, so the arrays are copied into new ArrayLists.
            resultBundle.putParcelableArrayList("voies", new ArrayList<IrrigationStation>(Arrays.asList(mIrrigationData.mStations)));
         }
         if( mIrrigationData.mPrograms != null && mIrrigationData.mPrograms.length > 0) {
            resultBundle.putParcelableArrayList("programmes", new ArrayList<IrrigationProgram>(Arrays.asList(mIrrigationData.mPrograms)));
         }
      }
      
      return resultBundle;
   }
   
   /**
    * Programme whose cycle, days, period and starts are being read; each programme element sets
    * it, and the hierarchy check accepts its children only inside a programme.
    */
   IrrigationProgram mCurrentPgm;
   /**
    * Next start slot of mCurrentPgm; it is reset to 0 for each programme and advanced by each
    * depart.
    */
   int mStartIndex;

   // Gérer les éléments ouverts et importer les valeurs de leurs attributs
   @Override
   protected void handleElement( int elemType, Bundle attributeBundle)
   {
      switch( elemType)
      {
      case EXMLWFBE:
         setSernoString(attributeBundle.getString("numeroserie"));
         break;
         
      case EXMLAUTOMATES:  // listes
      case EXMLMODULES:
         // initialiser array
         setInventoryArray(new ArrayList<Bundle>(8));
         break;
         
      case EXMLAUTOMATE:   // éléments des inventaires
      case EXMLMODULE:  
         getInventoryArray().add(attributeBundle); // ajouter le module à la liste
         break;

      case EXMLINFORMATIONS:
         setInfoBundle(new Bundle(8));
         getInfoBundle().putAll(attributeBundle);
         getInfoBundle().putString( "numeroserie", getSernoString());
         break;
   
      case EXMLSTATUT:
         // reporter l'alarme dans les informations si elle est présente
         String alarm= attributeBundle.getString( "alarme");
         // The alarm reaches the information block only if informations came before statut in the
         // reply.
         if( getInfoBundle() != null && alarm != null) getInfoBundle().putString( "alarme", alarm);
         
         // The status bundle exists from here on, which is what lets pullXml store element text;
         // control then falls through to the no-op cases below.
         setStatusBundle(new Bundle(8));
      case EXMLETAT:       // le texte de ces éléments va dans le bundle statut (voir pullXml)
      case EXMLORIGINE: 
      case EXMLENCOURSPGM: 
      case EXMLENCOURSVOIE: 
      case EXMLDUREERESTANTE: 
      case EXMLDELAI:
      case EXMLSONDE: 
      case EXMLDEFAUTSVOIES: 
      case EXMLBATTERIE: 
      case EXMLRSSI: 
         break;
         
      case EXMLIRRIGATION:
         // Keeps an information bundle available even when the reply has no informations element.
         if( getInfoBundle() == null) setInfoBundle(new Bundle(8));
         break;
      case EXMLPROGRAMMES:
         break;
         
      case EXMLPROGRAMME:
         String pgm= attributeBundle.getString( "type");
         int pi= 0; // index du programme: A=0, B=1, C=2
         // Example: type B gives 'B' - 'A' = 1; a letter outside A-C leaves programme A selected.
         if( "ABC".contains( pgm)) pi= pgm.charAt( 0) - 'A';
         mCurrentPgm= mIrrigationData.mPrograms[pi];
         
         // nom affecté si vacant
         String name= mCurrentPgm.getName();
         if( name == null || name.equals( "")) {
            // The default name is the localised programme label followed by the letter.
            name= String.format( "%s %s", ApplicationStringSingleton.getStringResourceByName( "programme"), (char) ('A' + pi));
         }
         mCurrentPgm.setName( name);
         
         // parseXml does not catch the NumberFormatException that a bad waterbudget raises, so it
         // reaches parseXml's caller.
         int wb= Integer.parseInt( attributeBundle.getString( "waterbudget")); // lève peut-être une exception
         mCurrentPgm.setWaterBudget( wb);
         // Start times are numbered from slot 0 again for each programme.
         mStartIndex= 0;
         
         break;
         
      case EXMLCYCLE:
         // code type
         mCurrentPgm.setCycleViaType( attributeBundle.getString( "type"));
         // Clearing here works because cycle opens before its jours or periode children, which
         // then set the days, or the period and synchro day.
         mCurrentPgm.setWeekDays(0); // écraser les jours de la semaine && synchro par défaut
         mCurrentPgm.setSynchroDay(0);
         break;
         
      case EXMLJOURS:
         break;
         
      case EXMLJOUR:
         mCurrentPgm.setWeekdayViaTitle( attributeBundle.getString( "val"));
         break;
         
      case EXMLPERIODE:
         mCurrentPgm.setPeriodLength( Integer.parseInt( attributeBundle.getString( "duree")));
         mCurrentPgm.setSynchroDay( Integer.parseInt( attributeBundle.getString( "synchro")));
         break;
         
      case EXMLDEPARTS:
         break;
         
      case EXMLDEPART:
         // pour un départ donné, heure au format HH:MM
         String startTime= attributeBundle.getString( "heure");
         // Relies on the fixed HH:MM positions: 06:30 gives 6*60 + 30 = 390 minutes.
         int time= Integer.parseInt(startTime.substring(0, 2)) * 60;
         time+= Integer.parseInt(startTime.substring(3, 5));
         
         mCurrentPgm.setStartTimeAtIndex(mStartIndex, time);
         mStartIndex++;
         
         break;
         
      case EXMLVOIES:
         break;
         
      case EXMLVOIE:
         // num is 1-based: 12 gives index 11, while 0 or 13 fall back to index 0, so the first
         // station receives those values.
         int valveNo= Integer.parseInt( attributeBundle.getString( "num")) - 1;
         if( valveNo < 0 || 11 < valveNo) valveNo= 0; // éviter le plantage au cas où . . .
         
         IrrigationStation voie= mIrrigationData.mStations[ valveNo];
         String ps= attributeBundle.getString( "programme");
         int pi1= 0; // index du programme: A=0, B=1, C=2
         // Same letter rule as for programme: anything outside A-C maps to programme A.
         if( "ABC".contains( ps)) pi1= ps.charAt( 0) - 'A';
         voie.setPgm(pi1);
         
         // extraire la durée de la chaîne durée
         String duration = attributeBundle.getString("duree");
         // duree is HH:MM read as minutes: 01:30 gives 60 + 30 = 90.
         int t= Integer.parseInt(duration.substring(0, 2)) * 60;
         t+= Integer.parseInt(duration.substring(3, 5));
         
         voie.setDuration(t);
         voie.setName(attributeBundle.getString( "nom"));
         
         // nom affecté si vacant
         String name1= voie.getName();
         if( name1 == null || name1.equals( "")) {
            // The default name is the localised station label followed by the 1-based number, for
            // example 3 for num 3.
            name1= String.format( "%s %d", ApplicationStringSingleton.getStringResourceByName( "station"), valveNo + 1);
         }
         voie.setName( name1);
         
         break;
         
      case EXMLERREURS:
         break;
         
      case EXMLERREUR:
         // Makes parseXml return the erreurs list instead of data.
         getErrorsArray().add(attributeBundle.getString("libelle"));
         break;

      default:
         // type qui n'appartient pas a la classe; ignorer
         break;
      }
   }
   
   private static String xmlEncode( String value) {
      return value == null ? null : TextUtils.htmlEncode( value);
   }
   
   /**
    * Writes every station of ID, numbered from 1, with its programme letter and watering duration.
    */
   private String toXmlValves( IrrigationData ID)
   {
      String xmlValves= "<voies>";
      
      for( int i=0; i < ID.mStations.length; i++) {
         // The duration getter is read as seconds: 5400 gives 5400/3600 = 1 hour and 5400%3600/60
         // = 30 minutes, written 01:30, with leftover seconds dropped; 'A' plus the programme
         // index is an int that %c prints as a letter, so 1 gives B.
         xmlValves+= String.format( "<voie num=\"%d\" nom=\"%s\" programme=\"%c\" duree=\"%02d:%02d\"/>", 
               i + 1,
               xmlEncode( ID.mStations[i].getName()),
               'A' + ID.getEUProgramIndexForStationAtIndex( i), // lettre du programme
               ID.getEUWateringDurationForStationAtIndex( i) / 3600, 
               (ID.getEUWateringDurationForStationAtIndex( i) % 3600) / 60);
      }
      xmlValves+= "</voies>";
      return xmlValves;
   }
   
   // Programmes A, B et C: cycle, jours ou période, départs
   private String toXmlPrograms( IrrigationData ID)
   {
      String xmlPrograms= "<programmes>";
      
      // Always writes exactly three programmes, A to C, reading mPrograms[0] to mPrograms[2].
      for( int i=0; i < 3; i++) {
         // program type
         xmlPrograms+= String.format( "<programme type=\"%c\" waterbudget=\"%d\">", 'A' + i, ID.mPrograms[i].getWaterBudget());
         
         // traduire le type en la version donnée par le protocole
         xmlPrograms+= String.format( "<cycle type=\"%s\">", ID.mPrograms[i].getCycleType()); // pour le cycle il doit toujours y avoir un type
         // Cycle 0 lists the days and cycle 4 writes a period; any other cycle leaves the cycle
         // element with only its type.
         if( ID.mPrograms[i].getCycle() == 0) {
            // jours: boucler sur les 7 jours et indiquer tous les jours cochés
            xmlPrograms+= "<jours>";
            for( int j=0; j < 7; j++) {
               // Bit j of the week-day mask selects day title j: a mask of 5 (binary 101) writes
               // titles 0 and 2.
               int w= 1 << j;
               if( (ID.mPrograms[i].getWeekDays() & w) != 0) {
                  xmlPrograms+= String.format( "<jour val=\"%s\" />", ID.mPrograms[i].getDayTitles().get(j));
               }
            }
            xmlPrograms+= "</jours>";
         }
         if( ID.mPrograms[i].getCycle() == 4) {
            xmlPrograms+= String.format( "<periode duree=\"%d\" synchro=\"%d\" />", 
                  ID.mPrograms[i].getPeriodLength(),
                  ID.mPrograms[i].getSynchroDay());
         }
         xmlPrograms+= "</cycle>";
         // départs définis uniquement (heure >= 0)
         xmlPrograms+= "<departs>";
         // Eight start slots are read; a negative time marks an empty slot, and 390 is written as
         // 06:30.
         for( int j=0; j < 8; j++) {
            int w; if( (w= ID.mPrograms[i].getStartTimeAtIndex(j)) >= 0) {
               xmlPrograms+= String.format( "<depart heure=\"%02d:%02d\" />", w / 60, w % 60);
            }
         }
         xmlPrograms+= "</departs>";
         
         xmlPrograms+= "</programme>";
      }
      xmlPrograms+= "</programmes>";
      return xmlPrograms;
   }
   
   // en-tête des commandes manuelles
   private String manualHdr( String serno) {
      // Leaves wfbe open; each manual request appends its action element and the closing tag.
      String xmlHdr= "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
      xmlHdr+= String.format( "<wfbe commande=\"manuel\" numeroserie=\"%s\" %s>", xmlEncode( serno), dateEtHeure());
      return xmlHdr;
   }
   
   // envoi de la configuration au module
   public String configurationRequest( ManufacturerData MD, GeneralData GD, IrrigationData ID) {
      String xmlText;
      
      xmlText= "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
      // The serial comes from the manufacturer data and the product name from the general data;
      // the irrigation block holds the valves, then the programmes.
      xmlText+= String.format( "<wfbe commande=\"configuration\" numeroserie=\"%s\" %s>", 
            xmlEncode( MD.getSN()), dateEtHeure());
      xmlText+= String.format( "<nomproduit>%s</nomproduit>", xmlEncode( GD.getName()));
      xmlText+= "<irrigation>";
      xmlText+= toXmlValves( ID);
      xmlText+= toXmlPrograms( ID);
      xmlText+= "</irrigation>";
      xmlText+= "</wfbe>";
      
      return xmlText;
   }
   
   // MANUEL
   
   // action sur l'ensemble du système
   public String manualOnRequest( String serno) {
      return String.format( "%s<action type=\"ON\"></action></wfbe>", 
            manualHdr( serno));
   }
   
   // délai non nul => ajouté à la commande
   public String manualOffRequest( String serno, int theDelay) {
      String xmlText;
      
      // A zero delay omits the delai element; any other value, including a negative one, is
      // written as given.
      if( theDelay == 0)
         xmlText= String.format( "%s<action type=\"OFF\"></action></wfbe>", 
               manualHdr( serno));
      else
         xmlText= String.format( "%s<action type=\"OFF\"><delai>%d</delai></action></wfbe>", 
               manualHdr( serno), theDelay);
      return xmlText;
   }

   public String manualStopRequest( String serno) {
      return String.format( "%s<action type=\"ARRET\"></action></wfbe>", 
            manualHdr( serno));
   }

   // test de toutes les voies
   public String manualTestValvesRequest( String serno, int theduration) {
      // The duration in minutes is split into HH:MM: 90 gives 01:30.
      return String.format( "%s<action type=\"TESTVOIES\"><duree>%02d:%02d</duree></action></wfbe>", 
            manualHdr( serno), theduration / 60, theduration % 60);
   }
   
   // action sur une voie donnée
   public String manualRunValveRequest( String serno, int theValve, int theduration) {
      // theValve is zero-based and is sent 1-based, so 0 becomes voie 1.
      return String.format( "%s<action type=\"LANCERVOIE\"><voie>%d</voie><duree>%02d:%02d</duree></action></wfbe>", 
            manualHdr( serno), theValve + 1, theduration / 60, theduration % 60);
   }
   
   // lancement d'un programme
   public String manualRunProgramRequest( String serno, int thePgm) {
      // %c prints thePgm + 'A' as a letter: 2 gives C.
      return String.format( "%s<action type=\"LANCERPROGRAMME\"><programme>%c</programme></action></wfbe>", 
            manualHdr( serno), thePgm + 'A');
   } 
   
   // remise à zéro défaut
   public String manualResetValveRequest( String serno, int theValve) {
      // Uses the same 1-based valve numbering as manualRunValveRequest.
      return String.format( "%s<action type=\"VALIDERVOIE\"><voie>%d</voie></action></wfbe>", 
            manualHdr( serno), theValve + 1);
   }
}
