package fr.welmevio.blelink.bl;

/**
 * Shared constants for the BLE link: broadcast action names, DFU notification codes, client
 * variants, processing step ids (ITRT_*) and frame command codes (Y*). Each group is compared by
 * value elsewhere, so a value inside a group must not be reused or renumbered.
 */
public class CtesBLEWFV4 {
    /**
     * The action strings are full dotted names so that listeners can match them exactly. Changing
     * the text breaks every receiver that filters on the old name.
     */
    public final static String NOTIFICATION_ETAPE_SN = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN";
    public final static String NOTIFICATION_ETAPE_PARAMETRE = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE";
    public final static String NOTIFICATION_ETAPE_RESULTAT = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT";

    /**
     * DFU progress codes run from 1 to 11 with no gaps. A new code should take the next free value
     * so that existing switches keep their meaning.
     */
    public  final static int DFUNOTIFICATION_VERIFIE_ETAT = 1;
    public  final static int DFUNOTIFICATION_PASSE_EN_DFU = 2;
    public  final static int DFUNOTIFICATION_ADVERTISE_EN_DFU = 3;
    public  final static int DFUNOTIFICATION_DFU_CONNEXION = 4;
    public  final static int DFUNOTIFICATION_DFU_START = 5;
    public  final static int DFUNOTIFICATION_DFU_VALIDATION = 6;
    public  final static int DFUNOTIFICATION_DFU_DECONNEXION = 7;
    public  final static int DFUNOTIFICATION_DFU_FIN = 8;
    public  final static int DFUNOTIFICATION_DFU_PROGRESSION = 9;
    public  final static int DFUNOTIFICATION_ADVERTISE = 10;
    public  final static int DFUNOTIFICATION_FIN_INSTALLATION = 11;

    /**
     * Default scan length used for the bootloader search. It is passed as is to the scan base
     * class, which sets the unit.
     */
    public final static int DUREE_SCAN_DS_BLDFU = 30000;

    public static final short SNBREEMISSIONS =  2 ;
    public static final short SFINTRAITEMENT = 3 ;

    public final static String TAG = "nRFUART";

    /**
     * The three ETAPE_* values form the state of the sub-action loop. Only their being distinct
     * matters. The order 0, 1, 2 does not follow the declaration order.
     */
    public final static int TEMPORISATION_ATTENTE_SSACTION = 20;    // nombre max de secondes d'attente d'une sous-action
    public final static int ETAPE_ATTENTE_NEW_SSACTION = 2;    // On attend une nouvelle sous-action
    public final static int ETAPE_SOUS_ACTION = 1;             // une sous action en cours
    public final static int ETAPE_ATTENTE_CONNEXION = 0;          // On attend l'action de manager

    public final static int TEMPORISATION_ATTENTE_CNX = 20; // nombre max de secondes d'attente d'un statut connexion

    /**
     * Connection status results. HRSTPS_CNX is the timeout outcome, kept separate from both the
     * connect and the disconnect success.
     */
    public static final int OK_CNX = 0;
    public static final int OK_DCNX = 1;
    public static final int HRSTPS_CNX = 2;        // permet de différencier la validation d'une entree et d'une sortie

    public static final int HORSTEMPS_GENERAL = 10;        // temporisation générale

    /**
     * Client variant ids are not contiguous: KRAIN_2 takes 8 while 6 and 7 are unused. Code that
     * uses these ids as array indexes or loop bounds would break.
     */
    public final static int CLIENT_WELMEVIO = 1;          // précise la variante du client BLE
    public final static int CLIENT_JARDIBRIC = 2;
    public final static int CLIENT_KRAIN = 3;
    public final static int CLIENT_KRAIN_2 = 8;
    public final static int CLIENT_BEEWI = 4;
    public final static int CLIENT_TRYME = 5;

    public static final int ITLLTRAME = 20;

    // ********* Les Traitements.   ***************************
    public static final int ITRT_ATTENTEIDENTIFICATION = 1;
    public static final int ITRT_IDENTIFICATION_IT0 = 2;
    public static final int ITRT_IDENTIFICATION_IT1 = 3;
    public static final int ITRT_IDENTIFICATION_IT2 = 4;
    public static final int ITRT_MAH = 5;                   // Maintien à la vie
    public static final int ITRT_WR_IRRI_IT0 = 7;
    public static final int ITRT_WR_IRRI_IT1 = 8;
    public static final int ITRT_WR_IRRI_IT2 = 9;
    public static final int ITRT_RD_IRRI_IT0 = 10;
    public static final int ITRT_RD_IRRI_IT1 = 11;
    public static final int ITRT_RD_IRRI_IT2 = 12;

    /**
     * The write and read variants after IT2 jump to 53 and 63. Each family stays sequential
     * (IT3..IT11 = 53..61 and 63..71), so an index can be added to the IT3 base of its family.
     */
    public static final int ITRT_WR_IRRI_IT3 = 53;
    public static final int ITRT_WR_IRRI_IT4 = 54;
    public static final int ITRT_WR_IRRI_IT5 = 55;
    public static final int ITRT_WR_IRRI_IT6 = 56;
    public static final int ITRT_WR_IRRI_IT7 = 57;
    public static final int ITRT_WR_IRRI_IT8 = 58;
    public static final int ITRT_WR_IRRI_IT9 = 59;
    public static final int ITRT_WR_IRRI_IT10 = 60;
    public static final int ITRT_WR_IRRI_IT11 = 61;

    public static final int ITRT_RD_IRRI_IT3 = 63;
    public static final int ITRT_RD_IRRI_IT4 = 64;
    public static final int ITRT_RD_IRRI_IT5 = 65;
    public static final int ITRT_RD_IRRI_IT6 = 66;
    public static final int ITRT_RD_IRRI_IT7 = 67;
    public static final int ITRT_RD_IRRI_IT8 = 68;
    public static final int ITRT_RD_IRRI_IT9 = 69;
    public static final int ITRT_RD_IRRI_IT10 = 70;
    public static final int ITRT_RD_IRRI_IT11 = 71;

    public static final int ITRT_RD_STATUT = 13;
    public static final int ITRT_WR_NOM = 14;
    public static final int ITRT_INST_NOM = 15;
    public static final int ITRT_PASSAGE_BOOTLOADER = 17;    // pour le passage en BOOTLOADER
    public static final int ITRT_TEMPORISATION = 18;            // pour la temporisation suivant une installation
    public static final int ITRT_RD_CLESECURITE = 19;

    public static final int ITRT_DEMANDE_INSTALLATION = 16; // On commence par une demande d'installation, l'écran d'install doit être actif
    public static final int ITRT_FIN_INSTALLATION = 20; // L'installation s'est déroulée correctement, enchainement sur une déconnexion

    // & pour la campagne de production
    public static final int ITRT_DEMANDE_PRODUCTION = 21;
    public static final int ITRT_IDENTIFICATION_PROD_IT0 = 22;
    public static final int ITRT_IDENTIFICATION_PROD_IT1 = 23;
    public static final int ITRT_RAZ = 24;

    public static final int ITRT_RESET_VALVE_IT0 = 84;
    public static final int ITRT_RESET_VALVE_IT1 = 85;

    /**
     * Sixteen consecutive write ids (86..101) followed by sixteen consecutive read ids (102..117).
     * For example, ITRT_WR_PROG_OL_IT0 + 5 = 91 = IT5.
     */
    public static final int ITRT_WR_PROG_OL_IT0 = 86;
    public static final int ITRT_WR_PROG_OL_IT1 = 87;
    public static final int ITRT_WR_PROG_OL_IT2 = 88;
    public static final int ITRT_WR_PROG_OL_IT3 = 89;
    public static final int ITRT_WR_PROG_OL_IT4 = 90;
    public static final int ITRT_WR_PROG_OL_IT5 = 91;
    public static final int ITRT_WR_PROG_OL_IT6 = 92;
    public static final int ITRT_WR_PROG_OL_IT7 = 93;
    public static final int ITRT_WR_PROG_OL_IT8 = 94;
    public static final int ITRT_WR_PROG_OL_IT9 = 95;
    public static final int ITRT_WR_PROG_OL_IT10 = 96;
    public static final int ITRT_WR_PROG_OL_IT11 = 97;
    public static final int ITRT_WR_PROG_OL_IT12 = 98;
    public static final int ITRT_WR_PROG_OL_IT13 = 99;
    public static final int ITRT_WR_PROG_OL_IT14 = 100;
    public static final int ITRT_WR_PROG_OL_IT15 = 101;

    public static final int ITRT_RD_PROG_OL_IT0 = 102;
    public static final int ITRT_RD_PROG_OL_IT1 = 103;
    public static final int ITRT_RD_PROG_OL_IT2 = 104;
    public static final int ITRT_RD_PROG_OL_IT3 = 105;
    public static final int ITRT_RD_PROG_OL_IT4 = 106;
    public static final int ITRT_RD_PROG_OL_IT5 = 107;
    public static final int ITRT_RD_PROG_OL_IT6 = 108;
    public static final int ITRT_RD_PROG_OL_IT7 = 109;
    public static final int ITRT_RD_PROG_OL_IT8 = 110;
    public static final int ITRT_RD_PROG_OL_IT9 = 111;
    public static final int ITRT_RD_PROG_OL_IT10 = 112;
    public static final int ITRT_RD_PROG_OL_IT11 = 113;
    public static final int ITRT_RD_PROG_OL_IT12 = 114;
    public static final int ITRT_RD_PROG_OL_IT13 = 115;
    public static final int ITRT_RD_PROG_OL_IT14 = 116;
    public static final int ITRT_RD_PROG_OL_IT15 = 117;

    public static final int ITRT_WR_IRRI_NR_IT0 = 118;
    public static final int ITRT_WR_IRRI_NR_IT1 = 119;
    public static final int ITRT_WR_IRRI_NR_IT2 = 120;

    public static final int ITRT_RD_IRRI_NR_IT0 = 121;
    public static final int ITRT_RD_IRRI_NR_IT1 = 122;
    public static final int ITRT_RD_IRRI_NR_IT2 = 123;

    public static final int ITRT_RD_STATUT_OL = 124;

    /**
     * The two manual command steps are far apart in value (125 and 6) but share the same frame
     * code YCMDMAN or YMANOL depending on the variant.
     */
    public static final int ITRT_CMD_MAN_OL = 125;     // Commande des voies en cours
    public static final int ITRT_CMD_MAN = 6;          // Autre type de commandes

    public static final int ITRT_WR_CONFIG_BRUMI = 127;
    public static final int ITRT_RD_CONFIG_BRUMI = 128;
    public static final int ITRT_IRRI_BRUMI = 129;
    public static final int ITRT_CMD_MAN_BRUMI = 126;

    public static final int ITRT_BLE_TX = 81;
    public static final int ITRT_CONSOM = 83;

    public static final int ITRT_RD_HEURE = 78;

    public  static final int ITRT_RD_TEMP = 82;                   // lecture de la température


    // pour les reglages de PW et Mise a l'heure
    public static final int ITRT_WR_PARAM_PROD = 79;
    public static final int ITRT_RD_PARAM_PROD = 80;

    public  static final int ITRT_WR_PARAM_USINE_IT0 = 76;
    public  static final int ITRT_WR_PARAM_USINE_IT1 = 77;

    public  static final int ITRT_PWM_BLNR = 73;
    public  static final int ITRT_VOIE_BLIP = 74;
    public  static final int ITRT_VOIE_BLIS = 75;

    public static final int ITRT_VOIE_BLNR = 72;


// trames
    public  final static byte YSPOOLERVIDE = 0;               // Le spooler de récéption est vide
    public  final static byte YSPOOLERATTENTE = 1;            // Le spooler de réception est en attente d'un ack
    public  final static byte YSPOOLERWACQUIT = 2;            // Le spooler est en attente de validation par Demaitrise

    // les commandes

    public static final byte YIDWF = 1;                           // Action principale : identification
    public static final byte YRDIRRI = 9;                         // Lecture des paramètres de l'action principale
    public static final byte YRDHEURE = 91;                       // Lecture de l'heure
    public static final byte YWRIRRI = 7;                         // Ecriture des paramètres de l'action principale
    public static final byte YRAZ = 89;                           // RAZ de l'équipement / remplacemetn de DDMMAA
    public static final byte YWROL = 21;                          // écriture des paramètres pour programme ouvreur ligne
    public static final byte YRDOL = 23;                          // lecture des paramètres programme ouvreur ligne
    public static final byte YMANOL = 29;                         // Action de stop du programme OL
    public static final byte YRDSTATOL = 27;                      // Demande de statut du programme OL
    public static final byte YRESETVALVE = 25;                    // Reset de la valve débrayée
    public static final byte YMAH = 3;                            // Maintient à la vie
    public static final byte YCAPA = 97;                          // Gestion de la capa
    public static final byte YIDWFPROD = 81;                      // identification campagne de production
    public static final byte YWRPARAM = 83;                       // paramètres par défaut de l'équipement
    public static final byte YWRPARAMPROD = 85;                   // paramètres par défaut de l'équipement
    public static final byte YRDPARAMPROD = 87;                   // paramètres par défaut de l'équipement
    /**
     * Negative values exist because Java bytes are signed. -11 is the same byte as 0xF5 on the
     * wire. Compare received bytes as byte, not as an unsigned int, or these codes never match.
     */
    public static final byte YDEMINST = -11;                      // demande d'installation
    public static final byte YRD_CODE = -9;                       // demande de clé de sécurité
    public static final byte YIRRIBRUMI = 39;                     // Irrigation fonction Brumisation

    public static final byte YRDSTATUT = 13;
    public static final byte YWRNOM = 11;
    public static final byte YINST_NOM = -13;
    public static final byte YBOOTLOADER = -15;
    public static final byte YFININST = -7;
    public static final byte YDEMPROD = -5;
    public static final byte YFINPROD = 113;

    /**
     * The NACK code -16 lies outside the request/ack pairs and is the answer that covers any
     * rejected request.
     */
    public static final byte YNACK = -16;

    public static final byte YWRCONFIGBRUM = 35;
    public static final byte YRDCONFIGBRUM = 37;
    public static final byte YVOIEIP = 99;
    public static final byte YVOIEIS = 101;
    public static final byte YBLETX = 105;
    public static final byte YPWM = 103;
    public static final byte YRDTEMP = 107;
    public static final byte YCONSOM = 109;
    public static final byte YWRIRRIIP = 17;
    public static final byte YRDIRRIIP = 19;

    public static final byte YMANBRUM = 33;
    /**
     * Sub-values of YMANBRUM (ON, OFF, AUTO), sent as a parameter byte rather than as command
     * codes, so they may overlap with other Y* values.
     */
    public static final byte MANBRUM_ON = 1;
    public static final byte MANBRUM_OFF = 2;
    public static final byte MANBRUM_AUTO = 3;

    public static final byte YACKIRRIBRUMI = 40;
    public static final byte YACKWRCONFIGBRUM = 36;
    public static final byte YACKRDCONFIGBRUM = 38;



    public static final byte YACKIDWF = 2;                        // identification possible du DF
    public static final byte YACKIDWFPROD = 82;                   // identification possible du DF
    public static final byte YACKMANBRUM = 34;

    public static final byte YACKWRIRRI = 8;                      // programmation des paramètres de l'action principale
    public static final byte YACKRDIRRI = 10;                     // lecture des paramètres de l'action principale
    public static final byte YACKRDHEURE = 92;                    // lecture de l'heure
    public static final byte YACKMAH = 4;                         // ack maintien à la vie
    public static final byte YACKWROL = 22;                       // validation réception des paramètres
    public static final byte YACKRDOL = 24;                       // envoi des paramètres de l'OL
    public static final byte YACKMANOL = 30;                      // Validation de la requête de stop
    public static final byte YACKRDSTATOL = 28;                   // Le programme OL envoie son statut
    public static final byte YACKRESETVALVE = 26;                 // Reset de la valve débrayée
    public static final byte YACKCAPA = 98;                       // ack capa
    public static final byte YACKWRNOM = 12;                      // ACK écriture nom et STATUT
    public static final byte YACKRDSTATUT = 14;                   // ACK lecture Statut
    public static final byte YACKWRPARAM = 84;                    // ACK paramétrage des données par défaut
    public static final byte YACKWRPARAMPROD = 86;                // ACK paramétrage des données par défaut
    public static final byte YACKRDPARAMPROD = 88;

    public static final byte YACKRD_CODE = -8;                    // ACK réception Code
    public static final byte YACKRAZ = 90;                        // ACK RAZ de l'équipement
    public static final byte YACKDEMINST = -10;
    public static final byte YACKFININST = -6;
    public static final byte YACKINST_NOM = -12;
    public static final byte YACKBOOTLOADER = -14;
    public static final byte YACKDEMPROD = -4;
    public static final byte YACKFINPROD = 114;
    public static final byte YACKWRIRRIIP = 18;
    public static final byte YACKRDIRRIIP = 20;
    public static final byte YACKCMDMAN = 6;
    public static final byte YACKVOIEIP = 100;
    public static final byte YACKVOIEIS = 102;
    public static final byte YACKPWM = 104;
    public static final byte YACKBLETX = 106;
    public static final byte YACKRDTEMP = 108;
    public static final byte YACKCONSOM = 110;

    public static final byte YCMDMAN = 5;

    // demande de statut 13 / reponse 14
    // demande de Nom Rx 11 / reponse 12
}
