/*
 * Turns a Product's status objects into one-line localized status text, copies device data
 * received as Bundles or lists into the Product, checks irrigation, misting and relay settings for
 * missing values, and decodes downsampled bitmaps. The setters write the fields that the string
 * builders read: off state, running program and station (both 1-based, 0 meaning none), remaining
 * time in minutes, and relay line times. The relay and irrigation setters stamp the status date
 * and clear earlier status before applying a bundle, so a key the bundle lacks leaves a cleared
 * value. The misting setter clears nothing first. Every localized text comes from App.context()
 * resources, so the application context must be available before any of these static methods run.
 */
package fr.welmevio.solemwf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;
import java.util.Scanner;

public class Utilitaires {
    /**
     * Builds "off" or "on" text, then the running station and its remaining time. For example, off
     * state 3 with station 2 and 125 minutes left gives the off text, " 3 ", the plural day text,
     * then the station text, " 2" and " 02:05".
     */
    public static String ChaineStatutIrrigation(IrrigationStatusData isd) {
        StringBuffer wstatus = new StringBuffer();

        // Traitement off
        if (isd.getOffState() > 0) {
            wstatus.append(App.context().getResources().getString(R.string.off));
            // 0xFF is what setStatusIrrigation stores when the bundle is OFF but has no "delai".
            // That case shows the off text alone, with no count and no day word.
            if (isd.getOffState() != 0xFF) {
                wstatus.append(String.format(" %d ", isd.getOffState()));
                if (isd.getOffState() == 1) {
                    wstatus.append(App.context().getResources().getString(R.string.jour));
                } else {
                    wstatus.append(App.context().getResources().getString(R.string.jours));
                }
            }
        } else    // on
        {
            wstatus.append(App.context().getResources().getString(R.string.on));
        }

        // The station part is added whether the state is off or on.
        if (isd.getEncoursStation() > 0) {
            wstatus.append(String.format(" %s %d", App.context().getResources().getString(R.string.station), isd.getEncoursStation()));
            // The remaining time is in minutes. Dividing by 60 gives the hours and the remainder
            // gives the minutes, so 125 prints as "02:05".
            wstatus.append(String.format(" %02d:%02d", isd.getDureeRestante() / 60, isd.getDureeRestante() % 60));
        }

        return wstatus.toString();
    }// ChaineStatutIrrigation

    /**
     * Same off handling as ChaineStatutIrrigation. When on, it uses the program and station names
     * held in product.mID, but only while the remaining time is positive.
     */
    public static String ChaineStatutIrrigationNG(Product product) {
        StringBuffer wstatus = new StringBuffer();
        IrrigationStatusData isd = product.mISD;

        // Traitement off
        if (isd.getOffState() > 0) {
            wstatus.append(App.context().getResources().getString(R.string.off));
            if (isd.getOffState() != 0xFF) {
                wstatus.append(String.format(" %d ", isd.getOffState()));
                if (isd.getOffState() == 1) {
                    wstatus.append(App.context().getResources().getString(R.string.jour));
                } else {
                    wstatus.append(App.context().getResources().getString(R.string.jours));
                }
            }
        } else    // on
        {
            String formatted;
            int index;

            int dureeRestante = isd.getDureeRestante();
            wstatus.append(App.context().getResources().getString(R.string.on));

            if (dureeRestante > 0) {
                // Si programme encours
                index = isd.getEncoursPgm();
                if (index > 0) {
                    // The running-program number is 1-based, so 1 selects mPrograms[0]. A value of
                    // 0 adds no program part.
                    formatted = String.format(" %s :", product.mID.mPrograms[index - 1].getName());
                    wstatus.append(formatted);
                }

                index = isd.getEncoursStation();
                if (index > 0) {
                    String name = product.mID.mStations[index - 1].getName();
                    // A station with no name falls back to the station resource text followed by
                    // its 1-based number.
                    if ((name == null) || (name.equals("")))
                        name = App.context().getResources().getString(R.string.station) + " " + Integer.toString(index);
                    formatted = String.format(" %s", name);
                    wstatus.append(formatted);
                    wstatus.append(String.format(" %02d:%02d", isd.getDureeRestante() / 60, isd.getDureeRestante() % 60));
                }
            }
        }

        return wstatus.toString();
    }

    public static String ChaineStatutRelais(RelayStatusData ird) {
        StringBuffer wstatus = new StringBuffer();
        int r;
        int nbEnCours = 0;

        wstatus.append(App.context().getResources().getString(R.string.ligne));
        for (r = 0; r < 4; r++) {
            if (ird.getTimeLeft(r) != 0) {
                wstatus.append(String.format(" %d,", r + 1));
                ++nbEnCours;
            }
        }

        if (nbEnCours != 0) {
            // Each number was added with a trailing comma, so the last one is removed before the
            // running text is added.
            wstatus.deleteCharAt(wstatus.length() - 1);
            wstatus.append(" ");
            wstatus.append(App.context().getResources().getString(R.string.encours));
        } else {
            // When no line is running, the line prefix is removed too, so the result is an empty
            // string.
            wstatus.delete(0, wstatus.length());
        }

        return wstatus.toString();
    }// ChaineStatutRelais

    /**
     * Picks one status text for the product. Offline gives the disconnected text. Types 66 and 67
     * get the relay-line listing built from product.mRSD. Type 82 in misting mode gets an empty
     * string. Every other case gets irrigation text, which may have a manual prefix, a program
     * name, a station and the remaining time.
     */
    public static String ChaineStatut(Product product) {
        StringBuffer wstatus = new StringBuffer();

        if (product.mCD.isOnline()) {
            if ((product.mMD.getType() == 66) || (product.mMD.getType() == 67)) {
                int r;
                int nbEnCours = 0;

                wstatus.append(App.context().getResources().getString(R.string.ligne));
                for (r = 0; r < 4; r++) {
                    if (product.mRSD.getTimeLeft(r) != 0) {
                        wstatus.append(String.format(" %d,", r + 1));
                        ++nbEnCours;
                    }
                }

                if (nbEnCours != 0) {
                    wstatus.deleteCharAt(wstatus.length() - 1);
                    wstatus.append(" ");
                    wstatus.append(App.context().getResources().getString(R.string.encours));
                } else {
                    wstatus.delete(0, wstatus.length());
                }
            }// if
            else if ((product.mMD.getType() == 82) && (product.mMiD.isMisting())) {
                // Mode brumisation : pas de statut
            } else {
                IrrigationStatusData isd = product.mISD;
                if (isd.getOffState() > 0) {
                    wstatus.append(App.context().getResources().getString(R.string.off));
                    if (isd.getOffState() != 0xFF) {
                        wstatus.append(String.format(" %d ", isd.getOffState()));
                        if (isd.getOffState() == 1) {
                            wstatus.append(App.context().getResources().getString(R.string.jour));
                        } else {
                            wstatus.append(App.context().getResources().getString(R.string.jours));
                        }
                    }
                    // Off returns at once, so the manual prefix, program and station are never
                    // shown while off.
                    return wstatus.toString();
                }

                if (product.isBluetoothAndNextGen()) {
                    // Si programme encours
                    int index = isd.getEncoursPgm();
                    if (index > 0) {
                        String name = product.mID.mPrograms[index - 1].getName();
                        if (name == null || name.equals("")) {
                            // With no stored name, the program letter is made from 65 + (index -
                            // 1): index 1 gives 'A' and index 3 gives 'C'.
                            name = App.context().getResources().getString(R.string.programme) + " " + (char) (65 + (index - 1));
                        }
                        // A leading program label plus space is removed, so only the rest (for
                        // example the letter) fills the programIsWatering format. This keeps the
                        // label from appearing twice.
                        if (name.startsWith(App.context().getResources().getString(R.string.programme) + " ")) {
                            name = name.replaceFirst(App.context().getResources().getString(R.string.programme) + " ", "");
                        }
                        wstatus.append(String.format(App.context().getResources().getString(R.string.programIsWatering), name) + " ");
                    }
                }

                int index = isd.getEncoursStation();

                if (index > 0) {
                    // Type 82 shows no station name, but it still gets the remaining time added
                    // below.
                    if (product.mMD.getType() != 82) {

                        // Bluetooth next-gen products show the stored station name, or a numbered
                        // fallback. Other products always show the station text with its number.
                        if (product.isBluetoothAndNextGen()) {
                            String name = product.mID.mStations[index - 1].getName();
                            if ((name == null) || (name.equals("")))
                                name = App.context().getResources().getString(R.string.station) + " " + Integer.toString(index);
                            wstatus.append(String.format("%s", name));
                        } else {
                            wstatus.append(String.format("%s %d", App.context().getResources().getString(R.string.station), isd.getEncoursStation()));
                        }
                    }
                    wstatus.append(String.format(" %02d:%02d", isd.getDureeRestante() / 60, isd.getDureeRestante() % 60));
                }
                if (isd.getOrgManuel()) {
                    // The manual prefix is inserted at position 0 after everything else is built,
                    // so it comes before the program and station text.
                    wstatus.insert(0, App.context().getResources().getString(R.string.manuel) + " ");
                }
            }// else
        }// if online
        else {
            // Page deconnecte
            wstatus.append(App.context().getResources().getString(R.string.deconnecte));
        }

        return wstatus.toString();
    }// ChaineStatut

    /**
     * Copies serial number, MAC address, software version and name from the bundle into the
     * product. "adressemac" must hold at least 12 characters with no separators.
     */
    public static void BundleInfosToProduct(Product prdTrt, Bundle infoBundle) {
        String ser;
        String mac;
        String nom;
        String soft;
        String macAddr;

        // Insertion des ":" dans l'adresse mac
        ser = infoBundle.getString("numeroserie");
        mac = infoBundle.getString("adressemac");
        // Inserts a colon every two characters, so "0123456789AB" becomes "01:23:45:67:89:AB". A
        // null or shorter string throws before the product is changed.
        macAddr = String.format("%s:%s:%s:%s:%s:%s", mac.substring(0, 2), mac.substring(2, 4), mac.substring(4, 6), mac.substring(6, 8), mac.substring(8, 10), mac.substring(10, 12));
        nom = infoBundle.getString("nom");
        soft = infoBundle.getString("software");

        prdTrt.mMD.setAddress(macAddr);
        prdTrt.mMD.setSN(ser);
        prdTrt.mMD.setVSoft(soft);
        prdTrt.mGD.setName(nom);
    }

    // checkConsistencyIrrigation : verification de la coherence des donnees d'irrigation
    // retourne les erreurs trouvees (chaine vide si la configuration est coherente)
    public static String checkConsistencyIrrigation(Product product) {
        int i, j, n, d;
        String mErrors = "";

        // A reset irrigation configuration is not checked, and the result is "".
        if (!product.mID.isReset()) {
            // In programming type 0, each station index maps to one program index, and each
            // station has its own duration.
            if (product.mID.mProgrammationType == 0) {
                int starTimesMask = 0;        // masques des programmes sans heure de démarrage
                int durationsMask = 0;        // masque des programmes sans durée
                int wateringDaysMask = 0;    // masques des programmes sans jour d'arrosage

                // Check de chaque programme associé à une station pour vérifier que l'heure de départ et le(s) jour(s) d'arrosage soi(en)t rensignés
                n = 0;
                // Only stations with a positive duration mark their program. A program is marked
                // when its first start time is negative, or when it has neither a cycle nor week
                // days. n adds up every station duration.
                for (i = 0; i < product.mMD.getNbOut(); i++) {
                    d = product.mID.getEUWateringDurationForStationAtIndex(i);
                    if (d > 0) {
                        IrrigationProgram pp = product.mID.mPrograms[product.mID.getEUProgramIndexForStationAtIndex(i)];

                        if (pp.getStartTimeAtIndex(0) < 0) {
                            // The bit position is the program index, so program 0 sets bit 0. The
                            // report later names it with code 65 + 0.
                            starTimesMask |= 1 << product.mID.getEUProgramIndexForStationAtIndex(i);
                        }

                        if ((pp.getCycle() == 0) && (pp.getWeekDays() == 0)) {
                            wateringDaysMask |= 1 << product.mID.getEUProgramIndexForStationAtIndex(i);
                        }
                    }
                    n += d;
                }// for i
                // A total of zero over all stations means no duration is set anywhere. That gives
                // one general error.
                if (n == 0) {
                    mErrors += App.context().getString(R.string.aucuneduree);
                }

                // Only the first numberOfSettedWateringPrograms bits are reported. The format gets
                // 65 + i, the code of 'A' plus the program index.
                n = product.mID.numberOfSettedWateringPrograms();
                for (i = 0; i < n; i++) {
                    if ((starTimesMask & (1 << i)) != 0) {
                        mErrors += String.format(App.context().getString(R.string.pgmsansdemarrage), 65 + i);
                    }
                    if ((wateringDaysMask & (1 << i)) != 0) {
                        mErrors += String.format(App.context().getString(R.string.pgmsansjour), 65 + i);
                    }
                }

            } else {
                int starTimesMask = 0;    // masques des programmes sans heure de démarrage
                int durationsMask = 0;    // masque des programme sans durée
                int wateringDaysMask = 0;    // masques des programmes sans jour d'arrosage

                // Check de chaque programme pour vérifier que l'heure de départ et le(s) jour(s) d'arrosage soi(en)t rensignés
                n = 0;
                // In the other programming type, each set program carries a duration for every
                // output.
                for (i = 0; i < product.mID.numberOfSettedWateringPrograms(); i++) {
                    IrrigationProgram program = product.mID.mPrograms[i];
                    for (j = 0; j < product.mMD.getNbOut(); j++) {
                        d = program.getDureeStation(j);
                        n += d;
                        // Only the first output with a positive duration decides the start-time
                        // and day checks, and the break stops the scan there. So each program is
                        // marked at most once, and n ends above 0 only when some program has a
                        // positive duration.
                        if (d > 0) {
                            if (program.getNbStartTimes() == 0) {
                                starTimesMask |= 1 << i;
                            }
                            if ((program.getCycle() == 0) && (program.getWeekDays() == 0)) {
                                wateringDaysMask |= 1 << i;
                            }
                            break;
                        }
                    }
                    // A program that has start times but zero duration on every output is marked
                    // in durationsMask. The inner loop stops at the first positive running sum.
                    if (program.getNbStartTimes() > 0) {
                        d = 0;
                        for (j = 0; j < product.mMD.getNbOut(); j++) {
                            d += program.getDureeStation(j);
                            if (d > 0) {
                                break;
                            }
                        }
                        if (d == 0) {
                            durationsMask |= 1 << i;
                        }
                    }
                }// for i
                if (n == 0) {
                    mErrors += App.context().getString(R.string.aucuneduree);
                }
                // Errors for each program are added only when the global no-duration error was not
                // added. Each one is prefixed with the program name and " : ".
                if (mErrors.isEmpty()) {
                    n = product.mID.numberOfSettedWateringPrograms();
                    for (i = 0; i < n; i++) {
                        if ((starTimesMask & (1 << i)) != 0) {
                            mErrors += String.format("%s : " + App.context().getString(R.string.sansdemarrage), product.mID.mPrograms[i].getName());
                        }
                        if ((wateringDaysMask & (1 << i)) != 0) {
                            mErrors += String.format("%s : " + App.context().getString(R.string.noWateringDay), product.mID.mPrograms[i].getName());
                        }
                        if ((durationsMask & (1 << i)) != 0) {
                            mErrors += String.format("%s : " + App.context().getString(R.string.noDuration), product.mID.mPrograms[i].getName());
                        }
                    }// for i
                }
            }
        }// if
        return mErrors;
    }// checkConsistencyIrrigation

    // checkConsistencyMisting : verification de la coherence des donnees de brumisation
    // retourne les erreurs trouvees (chaine vide si la configuration est coherente)
    public static String checkConsistencyMisting(Product product, int state) {
        String mErrors = "";

        // Only state 3 is checked. Any other state returns an empty string.
        if (state == 3) {
            int s;
            int n = 0;

            // The loop stops at the first start/end pair where both times differ from -1, so n
            // ends as 0 or 1. A zero means no time range is set.
            for (s = 0; s < product.mMiD.mStartEnds.length; s++) {
                if ((product.mMiD.mStartEnds[s].getFromTime() != -1) && (product.mMiD.mStartEnds[s].getUptoTime() != -1)) {
                    n++;
                }

                if (n != 0) {
                    break;
                }
            }

            if (n == 0) {
                mErrors += String.format("%s", App.context().getString(R.string.sansdemarrage));
            }

            // Zero running days gives a separate error. Both errors can appear together.
            if (product.mMiD.getRunningDays() == 0) {
                mErrors += App.context().getString(R.string.aucunjour);
            }

        }
        return mErrors;
    }// checkConsistencyMisting

    // checkConsistencyRelay : verification de la coherence des donnees de relais
    // retourne les erreurs trouvees (chaine vide si la configuration est coherente)
    public static String checkConsistencyRelay(Product product) {
        // These one-element arrays are output parameters filled by getTime for each slot.
        int[] from = new int[1];
        int[] upto = new int[1];
        int i, s;
        String mErrors = "";

        if (!product.mRD.isReset()) {
            for (i = 0; i < product.mRD.mLines.length; i++) {
                // verification uniquement pour les lignes en mode automatique
                if (product.mRSD.getState(i) == 2) {
                    int n;
                    n = 0;
                    // Checks up to 8 slots and stops at the first one where neither from nor upto
                    // equals 1440. A line with no such slot gets an error named after the line.
                    for (s = 0; s < 8 && n == 0; s++) {
                        product.mRD.mLines[i].mSlots[s].getTime(from, upto);
                        // VErification si au moins un créneau est paramètré
                        if ((from[0] != 1440) && (upto[0] != 1440)) {
                            n++;
                        }
                    }
                    if (n == 0) {
                        mErrors += String.format("%s : %s", product.mRD.mLines[i].getName(), App.context().getString(R.string.sansdemarrage));
                    }
                }
            }
        }
        return mErrors;
    }// checkConsistencyRelay

    /**
     * Stamps the status date and resets mRSD, then applies each bundle to the line given by its
     * 1-based "num". A null list leaves all lines in the reset state.
     */
    public static void setStatusRelay(Product product, ArrayList<Bundle> ListstatusBundle) {
        String etat;
        String dureeRst;
        String org, num;

        product.mCD.setStatusDate(System.currentTimeMillis());

        product.mRSD.doReset();

        // Interprétation en local du statut recu
        int numWire = 0;
        // numWire and origin are declared outside the loop, so a bundle without "num" or "origine"
        // reuses the previous bundle's value. The starting values are wire 0 and origin 1.
        int origin = 1;

        if (ListstatusBundle != null) {
            for (Bundle statusBundleOL : ListstatusBundle) {
                etat = statusBundleOL.getString("etat");
                org = statusBundleOL.getString("origine");
                dureeRst = statusBundleOL.getString("dureerestante");
                num = statusBundleOL.getString("num");

                // A non-numeric "num" makes parseInt throw NumberFormatException, which stops the
                // update partway.
                if (num != null)
                    numWire = Integer.parseInt(num);

                if (org != null) {
                    if (org.equalsIgnoreCase("manuel"))
                        origin = 0;
                    else
                        origin = 1;
                }
                if (etat != null) {
                    // "arret" maps to state 0 and "auto" to state 2. Any other text maps to state
                    // 1.
                    if (etat.equalsIgnoreCase("arret"))
                        product.mRSD.setState(numWire - 1, 0, origin, 0);
                    else if (etat.equalsIgnoreCase("auto")) {
                        if (dureeRst != null) {
                            // The duration is read by position: the first two characters are hours
                            // and everything from index 3 is minutes. So "01:30" gives 90 minutes.
                            int hh = Integer.parseInt(dureeRst.substring(0, 2));
                            int mm = Integer.parseInt(dureeRst.substring(3));
                            product.mRSD.setState(numWire - 1, 2, origin, hh * 60 + mm);
                        } else {
                            product.mRSD.setState(numWire - 1, 2, origin, 0);
                        }
                    } else {
                        // For the state-1 case, nothing is written when no duration is present, so
                        // the line keeps its reset state.
                        if (dureeRst != null) {
                            int hh = Integer.parseInt(dureeRst.substring(0, 2));
                            int mm = Integer.parseInt(dureeRst.substring(3));
                            product.mRSD.setState(numWire - 1, 1, origin, hh * 60 + mm);
                        }
                    }
                }
            }
        }
    }// setStatusRelay

    /**
     * Maps "off" to misting state 2, "on" to 1 and any other text to 3. It also reads the battery
     * level and the misting-mode flag. A missing "etat" leaves the earlier state in place.
     */
    public static void setMistingStatus(Product product, Bundle statusBundle) {
        MistingData mistingData = product.mMiD;
        String etat;
        String batterie;

        product.mCD.setStatusDate(System.currentTimeMillis());

        if (statusBundle != null) {
            etat = statusBundle.getString("etat");
            batterie = statusBundle.getString("batterie");

            if (etat != null) {
                if (etat.equalsIgnoreCase("off")) {
                    mistingData.setMistingState(2);
                } else if (etat.equalsIgnoreCase("on")) {
                    mistingData.setMistingState(1);
                } else {
                    mistingData.setMistingState(3);
                }
            }
            if (batterie != null) {
                product.mGD.setBatterie(Integer.parseInt(batterie));
            }
            // When "modebrumisation" is missing, it defaults to true. ChaineStatut gives type 82
            // products in this mode an empty status.
            mistingData.setMisting(statusBundle.getBoolean("modebrumisation", true));
        }
    }// setMistingStatus

    /**
     * Clears off state, manual origin, running program and station, remaining time and all station
     * anomalies. It then applies the bundle, so keys the bundle lacks leave an idle status.
     */
    public static void setStatusIrrigation(Product product, Bundle statusBundle) {
        int r;
        String sonde;
        String etat;
        String org;
        String delai;
        int ecPgm;
        String ecStation;
        String dureeRst;
        String batterie;
        String rssi;
        String defauts;

        product.mCD.setStatusDate(System.currentTimeMillis());

        product.mISD.setOffState(0);
        product.mISD.setOrgManuel(false);
        product.mISD.setEncoursPgm(0);
        product.mISD.setEncoursStation(0);
        product.mISD.setDureeRestante(0);
        for (r = 0; r < product.mID.mStations.length; r++) {
            product.mISD.setStationAnomaly(r, false);
        }

        if (statusBundle != null) {
            sonde = statusBundle.getString("sonde");
            etat = statusBundle.getString("etat");
            org = statusBundle.getString("origine");
            delai = statusBundle.getString("delai");
            // getInt returns 0 for a missing key, which means no running program.
            ecPgm = statusBundle.getInt("encourspgm");
            ecStation = statusBundle.getString("encoursvoie");
            dureeRst = statusBundle.getString("dureerestante");
            batterie = statusBundle.getString("batterie");
            rssi = statusBundle.getString("rssi");
            defauts = statusBundle.getString("defautsvoies");

            product.mISD.setSensorAlert(false);
            // The sensor alert is set only for the exact text "ouverte", ignoring case. It is
            // cleared first in every other case.
            if ((sonde != null) && (sonde.equalsIgnoreCase("ouverte"))) {
                product.mISD.setSensorAlert(true);
            }

            if (etat != null) {
                if (etat.equalsIgnoreCase("OFF")) {
                    // OFF with "delai" stores the day count. Without it, 0xFF is stored, which the
                    // status strings show as off with no count.
                    if (delai != null) {
                        product.mISD.setOffState(Integer.parseInt(delai));
                    } else {
                        product.mISD.setOffState(0xFF);
                    }
                } else {
                    product.mISD.setOffState(0);
                }
            }

            if (org != null) {
                product.mISD.setOrgManuel(org.equalsIgnoreCase("manuel"));
            }

            product.mISD.setEncoursPgm(ecPgm);

            // The remaining time is read only when a running station is given. It is split at the
            // colon, so both "1:05" and "01:05" give 65 minutes.
            if (ecStation != null) {
                product.mISD.setEncoursStation(Integer.parseInt(ecStation));
                if (dureeRst != null) {
                    int indexDeuxPoints = dureeRst.indexOf(":");
                    int hh = (Integer.parseInt(dureeRst.substring(0, indexDeuxPoints)));
                    int mm = (Integer.parseInt(dureeRst.substring(indexDeuxPoints + 1)));
                    product.mISD.setDureeRestante(hh * 60 + mm);
                }
            }

            if (batterie != null) {
                product.mGD.setBatterie(Integer.parseInt(batterie));
            }

            if (rssi != null) {
                product.mGD.setRssi(Integer.parseInt(rssi));
            }

            // "defautsvoies" is a comma-separated list of 1-based station numbers. For example,
            // "2,5" marks anomalies on indexes 1 and 4. Reading stops at the first token that is
            // not an integer, and numbers beyond the station count are skipped.
            if (defauts != null && defauts.length() > 0) {
                int n;
                Scanner s = new Scanner(defauts);

                s.useDelimiter(",");
                while (s.hasNextInt()) {
                    n = s.nextInt() - 1;
                    if (n < product.mID.mStations.length) {
                        product.mISD.setStationAnomaly(n, true);
                    }
                }
                s.close();
            }

        }

    }// setStatusIrrigation

    /**
     * Copies name, master-valve use and sensor use for the first getNbOut stations. valves and
     * mStations must both have at least that many entries.
     */
    public static void setStatusIrrigationStation(Product product, ArrayList<IrrigationStation> valves) {
        {
            int r;

            for (r = 0; r < product.mMD.getNbOut(); r++) {
                product.mID.mStations[r].setName(valves.get(r).getName());
                product.mID.mStations[r].setUseMasterValve(valves.get(r).getUseMasterValve());
                product.mID.mStations[r].setUseSensor(valves.get(r).getUseSensor());
            }
        }
    }// setStatusIrrigationStation

    /**
     * Copies each listed program's settings into the same index of mPrograms. The list must not be
     * longer than mPrograms.
     */
    public static void setStatusIrrigationPrograms(Product product, ArrayList<IrrigationProgram> programs) {
        {
            int n, s;

            for (n = 0; n < programs.size(); n++) {
                product.mID.mPrograms[n].setDayTitles(programs.get(n).getDayTitles());
                product.mID.mPrograms[n].setCycleTypes(programs.get(n).getCycleTypes());
                product.mID.mPrograms[n].setCycleTitles(programs.get(n).getCycleTitles());
                product.mID.mPrograms[n].setCycle(programs.get(n).getCycle());
                product.mID.mPrograms[n].setWeekDays(programs.get(n).getWeekDays());
                product.mID.mPrograms[n].setSynchroDay(programs.get(n).getSynchroDay());
                product.mID.mPrograms[n].setPeriodLength(programs.get(n).getPeriodLength());
                product.mID.mPrograms[n].setWaterBudget(programs.get(n).getWaterBudget());
                product.mID.mPrograms[n].setName(programs.get(n).getName());

                product.mID.mPrograms[n].setDureeStations(programs.get(n).getDureeStations());

                // Start times are written into the array returned by getStartTimes(), so that
                // target array's length decides how many values are copied.
                for (s = 0; s < product.mID.mPrograms[n].getStartTimes().length; s++) {
                    product.mID.mPrograms[n].getStartTimes()[s] = programs.get(n).getStartTimeAtIndex(s);
                }
            }
        }
    }// setStatusIrrigationPrograms

    // Copie du statut actuel du relais
    public static RelayStatusData CopyRelayStatusDataFrom(RelayStatusData rsdFrom) {
        // Builds a new RelayStatusData with state, time left, ON time and origin copied for all
        // four lines. Later changes to the source do not change the copy's arrays.
        RelayStatusData rsd = new RelayStatusData();

        for (int i = 0; i < 4; i++) {
            rsd.mLineState[i] = rsdFrom.mLineState[i];
            rsd.mTimeLeft[i] = rsdFrom.mTimeLeft[i];
            rsd.setONTime(i, rsdFrom.getONTime(i));
            rsd.mOrigine[i] = rsdFrom.mOrigine[i];
        }

        return rsd;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                         int resId, int reqWidth, int reqHeight) {

        // Decodes in two passes. The first pass, with inJustDecodeBounds, reads only outWidth and
        // outHeight. Then the sample size is computed, and the second pass decodes the pixels.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        // This flag must be cleared, or the second decodeResource would again read only the bounds
        // and return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns the largest power of two that keeps both decoded dimensions at least as large as
     * requested. For a 2000 by 1000 image and a 200 by 200 request, the halves are 1000 and 500.
     * The size goes from 1 to 2 to 4 and stops because 500 / 4 = 125 is not above 200. The result
     * is 4, which decodes to 1000 divided by 4 and 2000 divided by 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Testing the halved sizes means the loop doubles only while the next, larger sample
            // would still leave both dimensions above the request.
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}// Utilitaires
