package fr.welmevio.wfblbases;

// Classe utilitaire centralisant les constantes utilisees entre plusieurs packages

public class CtesWFBL {

        // une liste d'action de commandes
        public static final int ACTION_IND          =    0; // Indefini

        public static final int ACTION_TB           =    1; // Toutes Bases
        public static final int ACTION_IDENTIFIE    =    2; // Identification d'une base
        public static final int ACTION_MAH          =    3; // Lit l'historique d'arrosage de la base

        // Segment pour BluetoothLE
        public static final int ACTION_BLE_SCANNER  =   50; // Scanner des base BlueTooth LE
        public static final int ACTION_BLE_DFUSCAN  =   51; // Scanner des base DFU BlueTooth LE
        public static final int ACTION_BLE_LITCLESECURITE=52; // Lire securite
        public static final int ACTION_BLE_PASSAGEBOOTLOADER= 53; // Passer en BootLoader
        public static final int ACTION_BLE_FIN_MODE_INSTALL= 54; // Fin du mode Installation
        public static final int ACTION_BLE_DEBUT_INSTALLATION= 55; // Debut de l'installation de nouvelle versions OTA
        public static final int ACTION_BLE_FIN_INSTALLATION = 56; // Fin de l'installation de nouvelle versions OTA


        // Indices des erreurs
        public static final int IECHEC_STARTCODE    =   10; // Absence de l'octet de demarrage
        public static final int IECHEC_INDEFINI     =   10;
        public static final int IECHEC_HRSTPS       =   11; // Longueur du traitement depassee
        public static final int IECHEC_CHECKSUM     =   12; // Checksum incorrect
        public static final int IECHEC_PBACTION     =   13; // Probleme recuperation action
        public static final int IECHEC_PBPRODUIT    =   14; // Probleme produit
        public static final int IECHEC_PBLIAISON    =   15; // Probleme Liaison
        public static final int IECHEC_INITSERVICE  =   16; // Le service com n'est pas initialise
        public static final int IECHEC_PBNACK       =   17; // Un NACK au lieu d'un SACK
        public static final int IECHEC_CODAGE_XML   =   18; // Erreur de codage XML (manque ou excede produits)
        public static final int IECHEC_CODAGE_HTTP  =   19; // HtmlErreur (cnx web).

        // constantes de nomage des champs des bundles d'au moins un type de Notification Intent

        public static final String INBUNDLE_RSSI = "fr.welmevio.wfblbases.cteswfbl.rssi";
        public static final String INBUNDLE_SSID = "fr.welmevio.wfblbases.cteswfbl.ssid";
        public static final String INBUNDLE_ADRESSEIP = "fr.welmevio.wfblbases.cteswfbl.adresseip";
        public static final String INBUNDLE_TYPE = "fr.welmevio.wfblbases.cteswfbl.type";
        public static final String INBUNDLE_IHARD = "fr.welmevio.wfblbases.cteswfbl.ihard";
        public static final String INBUNDLE_NBOUT = "fr.welmevio.wfblbases.cteswfbl.nbout";
        public static final String INBUNDLE_VSOFT = "fr.welmevio.wfblbases.cteswfbl.vsoft";
        public static final String INBUNDLE_NAME = "fr.welmevio.wfblbases.cteswfbl.name";
        public static final String INBUNDLE_MSN = "fr.welmevio.wfblbases.cteswfbl.msn";
        public static final String INBUNDLE_MID = "fr.welmevio.wfblbases.cteswfbl.mid";
        public static final String INBUNDLE_MADRESSE = "fr.welmevio.wfblbases.cteswfbl.madresse";
        public static final String INBUNDLE_BLEDEVICE = "fr.welmevio.wfblbases.cteswfbl.bledevice";
        public static final String INBUNDLE_IN_DFU = "fr.welmevio.wfblbases.cteswfbl.indfu";
        public static final String INBUNDLE_IN_INST = "fr.welmevio.wfblbases.cteswfbl.ininstall";
        public static final String INBUNDLE_ADVERTISED = "fr.welmevio.wfblbases.cteswfbl.advertised";
        public static final String INBUNDLE_NOTIFICATION_FONCTION = "fr.welmevio.wfblbases.cteswfbl.fonction";
        /**
         * Same string as INBUNDLE_BLEDEVICE, so both names read and write one bundle entry.
         */
        public static final String INBUNDLE_NOTIFICATION_DEVICE = "fr.welmevio.wfblbases.cteswfbl.bledevice"; // le même que INBUNDLE_BLEDEVICE
        public static final String INBUNDLE_NOTIFICATION_PARAMETRE = "fr.welmevio.wfblbases.cteswfbl.parametre";
        public static final String INBUNDLE_NOTIFICATION_CODE_RESULTAT = "fr.welmevio.wfblbases.cteswfbl.resultat";
        public static final String INBUNDLE_NOTIFICATION_URL_ACTION = "fr.welmevio.wfblbases.cteswfbl.urlaction";
        /**
         * Same string as INBUNDLE_MSN, so both names read and write one bundle entry.
         */
        public static final String INBUNDLE_NOTIFICATION_MSN = "fr.welmevio.wfblbases.cteswfbl.msn"; // le même que INBUNDLE_MSN


        // Codes de resultat d'une action
        public static final int IRLT_SUCCES        =    1; // Sans erreur
        public static final int IRLT_INDEFINI      =    0; // Toute autre erreur
        public static final int IRLT_INTERROMPU    =    2; // Perte de la liaison avec la passerelle
        public static final int IRLT_SUCCES_IN_DFU =    3; // Connecte en DFU
        public static final int IRLT_SUCCES_IN_I   =    4; // Connecte en Inst
        public static final int IRLT_SUCCES_IN_N   =    5; // Connecte en Normal

        // Types materiels des bases
        public static final int MTYPE_BLIP=226;
        public static final int MTYPE_BLOL=66;
        public static final int MTYPE_BLNR=82;
        public static final int MTYPE_WFIS=18;
        public static final int MTYPE_WFIP_EU=242;
        public static final int MTYPE_WFIP_US=250;
        public static final int MTYPE_WFMB_EU=1;
        public static final int MTYPE_WFMB_US=9;
        public static final int MTYPE_BLIS=34;
        public static final int MTYPE_WFOL=67;
        public static final int MTYPE_BLIP2=3618;

        // Codes clients
        public static final String CLIENT_WELMEVIO="0001";
        public static final String CLIENT_JARDIBRIC="0002";
        public static final String CLIENT_KRAIN="0003";
        /**
         * A second code for the same client as CLIENT_KRAIN; checks for that client have to accept
         * both values.
         */
        public static final String CLIENT_KRAIN_2="0008";
        public static final String CLIENT_BEEWI="0004";

        // Adresse pour les Bases en Installation dans le sous reseau 192.168.240.0/24
        public static final String ADDRESSE_INSTALLATION = System.getProperty("fr.welmevio.install.address", "192.168.240.1");

        public static final int MODE_AP  = 0;

        // Notifications de service et de fin de traitement
        public static final int NOTIFICATION_SERVICE_DNSSD = 9;
        public static final int NOTIFICATION_END_DNSSD = 10;
        public static final int NOTIFICATION_END_SCANXML = 11;
        public static final int NOTIFICATION_END_WORKURL = 12;
    // constantes de demande de permission
        public static final int MY_PERMISSIONS_REQUEST = 123;

        // Niveaux maximum (RSSI, batterie)
        public static final int MAX_RSSI_LEVEL    = 4;
        public static final int MAX_BATTERIE_LEVEL = 5;



        // Codes de notification des appareils
        public static final int NOTIFIE_NEW_DEVICE = 1;
        public static final int NOTIFIE_OLD_DEVICE = 2;

        public static final int NOTIFIE_SERVICEINIT  = 50;
        public static final int NOTIFIE_CONNEXION_DECONNEXION = 51;
        public static final int NOTIFIE_DEBUT_SSACTION = 52;
        public static final int NOTIFIE_FIN_SSACTION = 53;

        // Les parametres variables d'une ligne d'une base
        public static final int REL_LINE_STATEOFF=0;
        public static final int REL_LINE_STATEON=1;
        public static final int REL_LINE_STATEAUTO=2;
        public static final int REL_LINE_ORIGINE_MANUAL=0;
        public static final int REL_LINE_ORIGINE_CONFIGURATION=1;

        // Format date/heure
        public static final String SZ_FORMAT_DATEHEURE="yyyy-MM-dd'T'HH:mm:ss";

        public static final int TAILLE_SZNOMWF   =32;
        public static final int TAILLE_SZNOWFIP  =15;
        public static final int TAILLE_SZADCNXWEB=64;


        // une liste d'action des commandes IRRI en general
        public static final int IRRI_CMD_MANUEL_PROGRAMME = 3;
        public static final int IRRI_CMD_MANUEL_STATION   = 2;
        public static final int IRRI_CMD_TEST             = 1;
        public static final int IRRI_CMD_STOP             = 0;
        public static final int IRRI_CMD_ACQUITTE_STATION = 4;

        // Types de Programmes
        public static final int IRRI_PGM_CYCLE_PERSONNALISE = 0;
        public static final int IRRI_PGM_CYCLE_JOURSPAIRS = 1;
        public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS = 2;
        public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS31 = 3;
        public static final int IRRI_PGM_CYCLE_PERIODIQUE = 4;

        // etats du Misting
        public static final int IRRI_MISTING_STATEON = 1;
        public static final int IRRI_MISTING_STATEOFF = 2;
        public static final int IRRI_MISTING_STATEAUTO = 3;


        // contraintes tailles objets relatives aux FORMULES COMMUNES de compilations du firmware
        //      CBLI_MAXNB_PGMES        3
        public static final int IRRI_MAX_PGMES=      3;
        //      SBKK_MAXNB_PGMES        12 = 3*4
        public static final int IRRI_MAX_PGMES_NG=  12;

        //      CBLI_MAXNB_STATIONS     12
        public static final int IRRI_MAX_STATIONS_IS=12;
        //      SBKK_MAXNB_STATIONS     6
        public static final int IRRI_MAX_STATIONS_IP= 6;

        // Brumi: Maximum associated with show value to users
        public static final int IRRI_MAX_MINSTARTTIME = 24*60;
        public static final int IRRI_MAX_START_TIME = 8;
        public static final int IRRI_MAX_RAINDELAY = 15;
        public static final int IRRI_MAX_MISTING_STARTEND = 8;

        // Brumi : valeurs minimales
        public static final int IRRI_MISTING_MININTERVAL = 30;
        public static final int IRRI_MISTING_MINSPAN = 5;

        public static final int TAILLE_NOMPROGRAMME=31;
        //      SBKK_TAILLE_SZNOMSTATION  31
        public static final int TAILLE_SZNOMSTATION_NG=31;

        //      CBLI_TAILLE_SZNOMSTATIONWF "XXXXXXXXX-XX"
        public static final int TAILLE_SZNOMSTATIONWF=12;
        //      CBLI_TAILLE_SZNOMSTATIONBL "XX_Xyyyy-XX"
        public static final int TAILLE_SZNOMSTATIONBL=12;

        /**
         * 127 sets the low seven bits, one per weekday; 254 sets bits 1 to 7, the same seven days
         * shifted up by one bit.
         */
        public static final int IRRI_ALL_JRSPERSO_DANS_BASE = 127;
        public static final int IRRI_ALL_JRSPERSO_DANS_WFBL = 254;
        /**
         * 255 means permanently off and 0 means on.
         */
        public static final int IRRI_OFF_PERMANENT = 255;
        public static final int IRRI_ON = 0;

        //      CBLI_TAILLE_SZNOMBL "XXXXXXXXX  XX"
        public static final int TAILLE_SZNOMBL      =15;
        //      CBLI_TAILLE_SZNOMLIGNEWF  16
        public static final int REL_TAILLE_SZNOMLIGNEWF =16;
        //      CBLI_TAILLE_SZNOMLIGNEBL 15
        public static final int REL_TAILLE_SZNOMLIGNEBL =15;

        // WFBL
        //      CITF_MAX_WFMB             8
        public static final int MB_MAX_WFXIP=8;

        //      SBKK_MAXLIGNES              4
        public static final int REL_MAX_LIGNES=4;
        public static final int REL_MAX_SLOTS=8;
        public static final int REL_TIME_MAXONEDAY=24*60; // Duree max en Minutes
        /**
         * Equal to REL_TIME_MAXONEDAY (1440 minutes), so an unused slot cannot be told apart from
         * a full day by value alone.
         */
        public static final int REL_TIME_UNUSED=24*60; // Sentinelle

        // CBLI_PROGRAMME_IRRIGATION  1
        // CBLI_PROGRAMME_ECLAIRAGE   2
        public static final int PRG_IRRI=1;
        public static final int PRG_ECL=2;
        public static final int PRG_BRUMI=3;

        // Le Type de la base dans la structure BasesInfos
        public static final int MB_DETECTE_IRRIGATION=1;
        public static final int MB_DETECTE_RELAIS=2;
        public static final int MB_DETECTE_PISCINE=3;

        // Codes d'actions URL
        public static final int URL_LISTE_ID = 1;
        public static final int URL_INFORMATION = 2;
        public static final int URL_INSTALLATION = 3;
        public static final int URL_ABORTINST = 4;
        public static final int URL_OTAFU = 5;

        public static final int URL_IRRISTATE = 10;
        public static final int URL_IRRICONTROL = 11;
        public static final int URL_IRRICFG = 12;

        public static final int URL_RELAYSTATE = 21;
        public static final int URL_RELAYCONTROL = 22;
        /**
         * Relay config is 20, below state 21 and control 22, unlike the irrigation codes where
         * config comes last.
         */
        public static final int URL_RELAYCFG = 20;

        public static final int URL_INVENTORY = 30;
        public static final int URL_DETECTION = 31;

        // Prefixes OUI des adresses MAC
        public static final String OUI_WELMEVIO_BLE = "C8:B9:61";
        public static final String OUI_WELMEVIO_WIFI = "58:B9:61";

}
