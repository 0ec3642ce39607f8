/*
 * Carries out the detection screen's hooks over HTTP. Each hook fills a detection or association
 * command and passes it, with mHttpHandler, the base URL and the GID preference, to a
 * getOrgProduct call; if the connection is not by network or the call returns false,
 * PBLancementCommande closes the screen. Replies come back as Messages on mHttpHandler, keyed by
 * url action: action 31 drives start/stop and the five-second status polling until a module is
 * detected, and action 30 refreshes the known list or applies an association or dissociation. Any
 * reply whose result is not 1 marks the product offline and closes the screen.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import fr.welmevio.httplink.CommandeAssociation;
import fr.welmevio.httplink.CommandeDetection;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;

public class BorneDetectHTTPActivity extends BorneDetectActivity
{
    // ////////////////////////////////////////////////////////////////////////
    // declarations pour la gestion de la communication vers le serveur
    // distant
    private Handler mHttpHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Si l'activité est passée en arrière-plan...
            if (mInForeground == false)
            {
                // Replies that arrive while the screen is in the background are dropped, failures
                // included, so they neither update the list nor close the screen.
                return; // .. on ne fait rien
            }

            // A missing action defaults to 0 and matches neither branch, while a missing result
            // defaults to 0 and is handled as a failure. The boolean flag chooses between the
            // branch that reads device state and the branch that handles a command's outcome.
            int urlaction = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
            int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
            boolean bGet = msg.getData().getBoolean("fr.welmevio.wfblbases.cteswfbl.fonction");

            // Tout est OK ?
            if (resultat == 1)
            {
                // traitement de la reception des données serveur
                if (urlaction == 30)
                {
                    // The progress is left showing while mInternetChange is set.
                    if (!mInternetChange)
                    {
                        mThisActivity.mApp.mInfoManager.hide();
                    }
                    if (bGet)
                    {
                        // on récupère la liste des produits connus paires ou non
                        mKnownArray.clear();
                        // The known list is rebuilt from the eight slots of mMBTA, and a slot
                        // whose serial is empty is skipped. For example, three filled slots give
                        // three Bundles.
                        for (int idx = 0; idx < 8; idx++)
                        {
                            if (!mThisActivity.mApp.getOrgProduct().mMBTA.getSN(idx).equals(""))
                            {
                                Bundle prBundle;
                                prBundle = new Bundle(3);
                                prBundle.putString("numeroserie", mThisActivity.mApp.getOrgProduct().mMBTA.getSN(idx));
                                prBundle.putString("nom", mThisActivity.mApp.getOrgProduct().mMBTA.getNom(idx));
                                prBundle.putInt("type", mThisActivity.mApp.getOrgProduct().mMBTA.getType(idx));
                                mKnownArray.add(prBundle);
                            }
                        }
                    }
                    else
                    {
                        // l'association est ok et il faut ajouter le produit
                        // dans les produits connus
                        if (mAssociationToDo.mbAssociation == true)
                        {
                            // After a successful association, each filled slot whose serial is not
                            // yet in the known list is added to it. That lookup ignores case.
                            for (int cpt = 0; cpt < 8; cpt++)
                            {
                                if (!mThisActivity.mApp.getOrgProduct().mMBTA.getSN(cpt).equals(""))
                                {
                                    Bundle prBundle;
                                    boolean bTrouve = false;
                                    for (int idx = 0; idx < mKnownArray.size(); idx++)
                                    {
                                        prBundle = mKnownArray.get(idx);
                                        String sn = prBundle.getString("numeroserie");
                                        if (sn.equalsIgnoreCase(mThisActivity.mApp.getOrgProduct().mMBTA.getSN(cpt)))
                                        {
                                            bTrouve = true;
                                            break;
                                        }
                                    }
                                    if (!bTrouve)
                                    {
                                        // le s/n n'existe pas dans notre liste
                                        // de produits et il faut l'ajouter
                                        prBundle = new Bundle(3);
                                        prBundle.putString("numeroserie", mThisActivity.mApp.getOrgProduct().mMBTA.getSN(cpt));
                                        prBundle.putString("nom", mThisActivity.mApp.getOrgProduct().mMBTA.getNom(cpt));
                                        prBundle.putInt("type", mThisActivity.mApp.getOrgProduct().mMBTA.getType(cpt));
                                        mKnownArray.add(prBundle);

                                        //ajout de la borne dans les DataManager
                                        if (mThisActivity.mApp.getOrgProduct().mMBTA != null)
                                        {
                                            Product wfip;

                                            // For each newly added serial this loop builds a
                                            // product for every filled slot, not only for slot
                                            // cpt, and hands each one to TraiteWFIPFromInventory.
                                            for (int i = 0; i < 8; i++)
                                            {
                                                if (!mThisActivity.mApp.getOrgProduct().mMBTA.getSN(i).equals(""))
                                                {
                                                    // Slot type 242 selects WFIP_EU; any other type
                                                    // selects WFIP_US.
                                                    if (mThisActivity.mApp.getOrgProduct().mMBTA.getType(i) == 242)
                                                    {
                                                        wfip = new WFIP_EU();
                                                    }
                                                    else
                                                    {
                                                        wfip = new WFIP_US();
                                                    }

                                                    // The new product takes its outputs, serial and name
                                                    // from the slot. It takes its web and connection
                                                    // settings from the current product, and records
                                                    // that product's serial and major version as its
                                                    // parent. It is then set online.
                                                    wfip.mMD.setNbOut(mThisActivity.mApp.getOrgProduct().mMBTA.getNbOut(i));
                                                    wfip.mMD.setSN(mThisActivity.mApp.getOrgProduct().mMBTA.getSN(i));
                                                    wfip.mMD.setIDWeb(mThisActivity.mApp.getOrgProduct().mMD.getIDWeb());

                                                    wfip.mGD.setWebSrv(mThisActivity.mApp.getOrgProduct().mGD.getWebSrv());
                                                    wfip.mGD.setWebGID(mThisActivity.mApp.getOrgProduct().mGD.getWebGID());
                                                    wfip.mGD.setWebURL(mThisActivity.mApp.getOrgProduct().mGD.getWebURL());
                                                    wfip.mGD.setWebSite(mThisActivity.mApp.getOrgProduct().mGD.getWebSite());
                                                    wfip.mGD.setName(mThisActivity.mApp.getOrgProduct().mMBTA.getNom(i));
                                                    wfip.mGD.setSsidInstall(mThisActivity.mApp.getOrgProduct().mGD.getSsidInstall());
                                                    wfip.mGD.setParentSN(mThisActivity.mApp.getOrgProduct().mMD.getSN());
                                                    wfip.mGD.setParentMajorVSoft(mThisActivity.mApp.getOrgProduct().mMD.getMajorVSoft());

                                                    wfip.mCD.setAddress(mThisActivity.mApp.getOrgProduct().mCD.getAddress());
                                                    wfip.mCD.setByNet(mThisActivity.mApp.getOrgProduct().mCD.isByNet());
                                                    wfip.mCD.setByWebSrv(mThisActivity.mApp.getOrgProduct().mCD.isByWebSrv());
                                                    wfip.mCD.setOnline();

                                                    TraiteWFIPFromInventory(wfip, mThisActivity.mApp.getOrgProduct());
                                                }
                                            }
                                        }

                                        // on supprime le produit de la liste
                                        for (int idx = 0; idx < mProductsArray.size(); idx++)
                                        {
                                            // The associated module is removed from the detected
                                            // list. This match is case-sensitive, unlike the
                                            // known-list lookup above.
                                            prBundle = mProductsArray.get(idx);
                                            String sn = prBundle.getString("numeroserie");
                                            if (sn.equals(mThisActivity.mApp.getOrgProduct().mMBTA.getSN(cpt)))
                                            {
                                                mProductsArray.remove(idx);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // On a successful association the screen closes. finish does not
                            // return early, so the view refresh below still runs.
                            mSoundPlayer.playSound(true);

                            finish();

                            // on rafraichit la vue
                            mSection1List.invalidateViews();
                        }
                        else
                        // c'est une dissociation
                        {
                            // Dissociation: each non-empty entry of mTblAssocieDissocie is dropped
                            // from DataManager, through a WFIP_EU carrying only that serial, and
                            // the first known Bundle with the same serial is removed.
                            mSoundPlayer.playSound(true);

                            for (int cpt = 0; cpt < 8; cpt++)
                            {
                                if (!mAssociationToDo.mTblAssocieDissocie[cpt].equals(""))
                                {
                                    //suppression dans les DataManager
                                    Product ToTrt = new WFIP_EU();
                                    ToTrt.mMD.setSN(mAssociationToDo.mTblAssocieDissocie[cpt]);
                                    DataManager.dropProduct(ToTrt);
                                    DataManager.dropCurrent(ToTrt.mMD.getSN());

                                    for (int idx = 0; idx < mKnownArray.size(); idx++)
                                    {
                                        Bundle prBundle = mKnownArray.get(idx);
                                        String sn = prBundle.getString("numeroserie");
                                        if (sn.equals(mAssociationToDo.mTblAssocieDissocie[cpt]))
                                        {
                                            mKnownArray.remove(idx);
                                            break;
                                        }
                                    }
                                }
                            }

                            // on rafraichit la vue
                            mProductsArray.clear();
                            // The whole detected list is emptied after a dissociation, not only
                            // the dissociated entries.
                            mSection1List.invalidateViews();
                        }
                    }
                }
                else if (urlaction == 31)
                {
                    // Command reply. When a start is confirmed and the device reports detection
                    // running, the list is locked and the first status poll runs in 5 s. When a
                    // stop is confirmed and nothing is running, polling stops and the list
                    // unlocks. A mismatch changes nothing.
                    if (!bGet)
                    {
                        if ((mDetectionToDo.mbActiveDetection == true) && (mThisActivity.mApp.getOrgProduct().mMBSD.getDetectionEnCours() == true))
                        {
                            mSection1List.setEnabled(false);
                            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, TEMPO_REFRESH_STATUS_DETECT);
                        }
                        else if ((mDetectionToDo.mbActiveDetection == false) && (mThisActivity.mApp.getOrgProduct().mMBSD.getDetectionEnCours() == false))
                        {
                            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                            mSection1List.setEnabled(true);
                        }
                    }
                    else
                    {
                        // A detected module ends the wait: a sound plays, the progress hides, the
                        // two-minute timeout is disarmed and the module is added unticked. Here
                        // "type" is stored as a String, while the known list stores it as an int.
                        if (mThisActivity.mApp.getOrgProduct().mMBSD.estProduitDetecte())
                        {
                            mSoundPlayer.playSound(true);
                            mThisActivity.mApp.mInfoManager.hide();
                            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                            mSection1Title.setVisibility(View.VISIBLE);

                            // on ajoute le produit à la liste
                            Bundle prBundle;
                            prBundle = new Bundle();
                            prBundle.putBoolean("selected", false);
                            prBundle.putString("numeroserie", mThisActivity.mApp.getOrgProduct().mMBSD.getDetectedMSN());
                            prBundle.putString("nom", mThisActivity.mApp.getOrgProduct().mMBSD.getDetectedNom());
                            prBundle.putString("type", mThisActivity.mApp.getOrgProduct().mMBSD.getDetectedType());
                            mProductsArray.add(prBundle);
                            // on rafraichit la vue
                            mSection1List.invalidateViews();

                            mSection1List.setEnabled(true);
                        }
                        else
                        // il se peut qu'un produit soit en cours de
                        // détection...
                        {
                            // No module yet, so status is asked again in 5 s. This repeats on each
                            // reply until a module is found, a reply fails or the screen closes.
                            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, TEMPO_REFRESH_STATUS_DETECT);
                        }
                    }
                }
            }
            else
            {
                // Sinon, on prévient l'utilisateur et on quitte
                mThisActivity.mApp.mInfoManager.hide();
                // The failure path takes the same steps as PBLancementCommande.
                mSoundPlayer.playSound(false);
                mThisActivity.mApp.getOrgProduct().mCD.setOffLine();
                mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                finish();
            }
        }
    };

    /**
     * One command object of each kind is reused for every request, and its fields are overwritten
     * before each send.
     */
    private CommandeDetection mDetectionToDo = new CommandeDetection();
    private CommandeAssociation mAssociationToDo = new CommandeAssociation();

    /**
     * Used when a request can't be sent: it hides the progress, plays the failure sound, marks the
     * product offline, disarms the timeout and closes the screen. Because onCreate checks
     * isFinishing after LanceDetection, a failed start shows neither the progress nor the timeout.
     */
    private void PBLancementCommande()
    {
        mThisActivity.mApp.mInfoManager.hide();
        mSoundPlayer.playSound(false);
        mThisActivity.mApp.getOrgProduct().mCD.setOffLine();
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        finish();
    }

    @Override
    protected void LanceDetection()
    {
        // on lance une détection
        boolean bOK = false;

        // The category is set to 1 for both start and stop.
        mDetectionToDo.mbActiveDetection = true;
        mDetectionToDo.mCategorie = 1;
        // Without a network connection bOK stays false, so the screen closes at once.
        if (mThisActivity.mApp.getOrgProduct().mCD.isByNet())
        {
            bOK =
                    mThisActivity.mApp.getOrgProduct().PiloteDetection(
                            mHttpHandler,
                            false,
                            WebConstants.getBaseUrl(mThisActivity),
                            mThisActivity.mApp.GetPreferenceGID(),
                            mDetectionToDo);
        }
        if (!bOK)
            PBLancementCommande();
    }

    @Override
    protected void StoppeDetection()
    {
        // on stope la detection
        boolean bOK = false;

        // Dans tous les cas on stope la détection en cours
        mDetectionToDo.mbActiveDetection = false;
        mDetectionToDo.mCategorie = 1;
        // Also called from onPause. A stop that can't be sent closes the screen through
        // PBLancementCommande.
        if (mThisActivity.mApp.getOrgProduct().mCD.isByNet())
        {
            bOK =
                    mThisActivity.mApp.getOrgProduct().PiloteDetection(
                            mHttpHandler,
                            false,
                            WebConstants.getBaseUrl(mThisActivity),
                            mThisActivity.mApp.GetPreferenceGID(),
                            mDetectionToDo);
        }
        if (!bOK)
            PBLancementCommande();
    }

    @Override
    protected void EtatDetection()
    {
        // on vérifie si une détection est en cours
        boolean bOK = false;

        // Sends no command object. The state request is made with mHttpHandler, and the reply is
        // handled there.
        if (mThisActivity.mApp.getOrgProduct().mCD.isByNet())
        {
            bOK =
                    mThisActivity.mApp.getOrgProduct().EtatDetection(
                            mHttpHandler,
                            false,
                            WebConstants.getBaseUrl(mThisActivity),
                            mThisActivity.mApp.GetPreferenceGID());
        }
        if (!bOK)
            PBLancementCommande();
    }

    @Override
    protected void Associe()
    {
        // associe le produit sélectionné avec la borne
        boolean bOK = false;

        mAssociationToDo.mbAssociation = true;
        // Only the first ticked serial is sent, placed in slot 0, even when several modules are
        // ticked.
        mAssociationToDo.mTblAssocieDissocie[0] = mSelectedArray.get(0);
        if (mThisActivity.mApp.getOrgProduct().mCD.isByNet())
        {
            bOK =
                    mThisActivity.mApp.getOrgProduct().Associe(
                            mHttpHandler,
                            false,
                            WebConstants.getBaseUrl(mThisActivity),
                            mThisActivity.mApp.GetPreferenceGID(),
                            mAssociationToDo);
        }
        if (!bOK)
            PBLancementCommande();
    }
}
