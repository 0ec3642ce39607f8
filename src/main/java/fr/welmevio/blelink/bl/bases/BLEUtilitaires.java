package fr.welmevio.blelink.bl.bases;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Liste de fonctions statiques publiques pour Bluetooth LE
 */
public class BLEUtilitaires {

    /**
     * Teste l'activation du Bluetooth
     * @param context Contexte appel
     * @return true si Bluetooth activé
     */
    public static boolean isBluetoothLEStarted(Context context)
    {
        // Stays false unless the device declares BLE support, the Bluetooth service exists, an
        // adapter exists and that adapter is enabled.
        boolean 			bRlt = false;

        // 1. Teste support Bluetooth LE
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            // 2. Détecte le système bluetooth
            BluetoothManager btm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if(btm != null)
            {
                // 3. Récupère l'adapter
                BluetoothAdapter bta = btm.getAdapter();
                if(bta != null)
                    bRlt = bta.isEnabled();
            }
        }

        return bRlt;
    }

    /**
     * Retourne en clair le nom complet du périphérique
     * @param scanRecord Advertisement de la publicité
     * @return Nom complet du périphérique
     */
    public static String getWholeName(byte[] scanRecord)
    {
        String 				sRlt = "";
        String 				str;
        byte[]				tbNom;
        int					i, iFin, index;

        // Il faut trouver l'emplacement du nom complet
        // Ce n'est pas un emplacement "fixe"

        // 1. Identifier le champ de donnees AD pour le nom potentiel
        i = 0;
        // AD structures are laid out as [length][type][data]; length counts the type byte plus the
        // data, so the next structure starts length+1 bytes further on.
        while(i < scanRecord.length)
        {
            // index sur la longueur du bloc
            if(i+1 >= scanRecord.length) return sRlt;
            // teste le type de bloc. 09 = nom complet
            if(scanRecord[i+1] == 9) break;
            // Masking with 0xFF reads the length byte as 0..255 instead of a negative value. A
            // zero length still advances by one byte, so the loop always moves forward.
            i += (scanRecord[i] & 0xFF) + 1;
        }

        // 2. Recupèrer la chaine du nom si trouvé
        if(i < scanRecord.length)
        {
            // iFin is the last byte of the name structure, clamped to the array end when the
            // length byte overruns the record.
            iFin = i+(scanRecord[i] & 0xFF);
            if(iFin >= scanRecord.length) iFin = scanRecord.length - 1;
            // Skips the length byte and the type byte, so i now points at the first character of
            // the name.
            i = i+2;	// car c'est le séparateur 00 qui compte pas dans la taille
            while((iFin >= i) && (scanRecord[iFin] == 0)) iFin--;
            // Math.max keeps the size at 0 when the structure holds no data, so an empty name
            // gives an empty string instead of an exception.
            tbNom = new byte[Math.max(0, iFin-i+1)];
            index = 0;
            while(i < (iFin+1))
            {
                tbNom[index] = scanRecord[i];
                i++;
                index++;
            }

            try {str = new String(tbNom, "UTF-8");}
            catch (UnsupportedEncodingException e) {str = "";}
            sRlt = str;
        }

        // Returns "" when no complete-name structure (type 9) is found.
        return sRlt;
    }

    /**
     * Extraire l'UUID du périphérique
     * @param scanRecord Advertisement de la publicité
     * @return UUID du périphérique
     */
    public static UUID extractUuid(byte[] scanRecord)
    {
        // The all-zero UUID is returned when no UUID structure is found or too few bytes remain.
        UUID		uuidRetour = new UUID((long) 0, (long) 0);
        UUID		uuid;
        int 		i, index;
        UUID 		shortUuid = new UUID((long) 0, (long) 0);

        // Il faut trouver l'emplacement du UUID
        // Ce n'est pas un emplacement "fixe"

        // 1. Identifier le champ de donnees AD pour l'UUID
        i = 0;
        while(i < scanRecord.length)
        {
            // index sur le bloc
            if(i+1 >= scanRecord.length) break;
            // teste le type de bloc.
            if(scanRecord[i+1] == 7) {i += 2; break;}
            if(scanRecord[i+1] == 6) {i += 2; break;}
            i += (scanRecord[i] & 0xFF) + 1; // Passer au suivant
        }

        // 2. Recupèrer la chaine du UUID si trouvé
        if(i < scanRecord.length)
        {
            // Only the first 16 bytes are read, even when the list holds more than one UUID.
            if((scanRecord.length - i) >= 16)
            {
                StringBuilder sb = new StringBuilder(40);
                // The bytes are read from last to first because the advertisement stores the UUID
                // least significant byte first.
                for(index = i+15; index >= i; index--)
                    sb.append(String.format("%02X", scanRecord[index]));
                // The dashes are inserted from the right so the earlier positions stay valid,
                // giving the 8-4-4-4-12 form of 32 hex digits.
                sb.insert(20, "-");
                sb.insert(16, "-");
                sb.insert(12, "-");
                sb.insert(8, "-");
                uuid = UUID.fromString(sb.toString());
                uuidRetour = uuid;
            }
            else uuidRetour = shortUuid;
        }

        return uuidRetour;
    }

    /**
     * Envoi une notification au handler appelant
     * @param handlerToUse Le handler de réception des notifications
     * @param codeAction Code interne identifiant l'action en cours
     * @param resultat Le resultat de l'execution de l'action
     * @param instance Instance utilisee
     * @param deviceBL Le BluetoothDevice manipulé
     */
    static public void notifieDfuDevice(Handler handlerToUse, int codeAction, int resultat, int instance, BluetoothDevice deviceBL )
    {
        try
        {
            Message 	 	notification = Message.obtain(handlerToUse);
            Bundle 			result;

            result = WFBLUtils.BundleNotification(codeAction, true, resultat, instance, deviceBL);

            // The what code is fixed for every notification sent through this method.
            notification.what = 53;

            notification.setData(result);
            notification.sendToTarget();
        }
        catch(Exception ex)	{SuiviErreurs.traiteErreurClassique("UtilitairesBLEWFV4", "notifieDfuDevice", ex, 0);}

    }

}
