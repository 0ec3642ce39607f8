/*
 * Drives a lighting product over HTTP, either through the network or through a web server, chosen
 * from the original product's connection data. Every reply goes through mHttpHandler. Each request
 * method sets mPhase and calls a method on the original product with the base URL, the preference
 * GID and a flag: false for the network path, true for the web-server path. When that call returns
 * false, or neither path applies, the method falls back to PBLancementCommande. The handler first
 * requires the copy's serial number to equal the original's, then chains a manual command, a
 * configuration read or gereReponseOK, and sends failures to gereReponseAvecErreur.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.WebConstants;

/**
 * joue le role de telecommande pour HTTP - fortement apparenté à LightActivity
 */
public class LightHTTPActivity extends LightActivity
{

    /**
     * Messages that arrive while mInForeground is false are dropped, so no follow-up starts from a
     * screen that is not shown.
     */
    private Handler mHttpHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Si l'activité n'est pas active on ignore le message
            if (!mInForeground) return;

            // Each int field defaults to 0 and the boolean to false when its key is missing, so a
            // bundle with no result takes the error branch.
            int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
            int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
            int parametre = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre", 0);
            boolean bGet = msg.getData().getBoolean("fr.welmevio.wfblbases.cteswfbl.fonction");

            if (resultat == 1)
            {
                // ....d'abord on verifie si l'identité est la bonne ?
                if (!mApp.getOrgProduct().mMD.getSN().equalsIgnoreCase(mApp
                        .getCpyProduct().mMD.getSN()))
                {
                    // On a serial mismatch the product stays online only if checkSsidSame returns
                    // true. Either way the busy state is cleared and no follow-up is sent.
                    if (checkSsidSame() == false)
                    {
                        mApp.getOrgProduct().mCD.setOffLine();
                        updateSendButton();
                        updateState();
                    }

                    showBusy(false);
                }
                else
                {
                    // ... les lectures suivent une écriture ?
                    if (action == 20
                            && !bGet)
                    {
                        // on attend sur un nouveau handler
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                traiteManuel();
                            }
                        }, 100);
                    }

                    else
                    {
                        // ... une lecture apres une identification
                        if (action == 2 && bGet)
                        {
                            // The blacklist is checked only for network access with web server
                            // setting 1; a blacklisted serial gets the popup instead of the read.
                            if (mApp.getOrgProduct().mCD.isByNet()
                                    && mApp.getOrgProduct().mGD.getWebSrv() == 1)
                            {
                                if (DataManager.checkBlacklisted(mApp.getOrgProduct().mMD.getSN()))
                                {
                                    showBlackListedPopup();
                                }
                                else
                                {
                                    // lecture des parametres de l'appareil
                                    requestRead();
                                }
                            }
                            else
                            {
                                // lecture des parametres de l'appareil
                                requestRead();
                            }
                        }

                        else
                        {
                            // .... une simple reponse OK
                            // on temporise de 8 secondes si changement des parametres internet
                            if (mInternetChange)
                            {
                                new Handler().postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        gereReponseOK();
                                    }
                                }, 8000);
                            }
                            else 
                            {
                                gereReponseOK();
                            }
                        }
                    }
                }
            }
            else
            {
                // Any result other than 1, including the default 0, goes to the error path.
                gereReponseAvecErreur(action, bGet, resultat, parametre);
            }
        }

    };

    /**
     * Echec du lancement d'une commande : passage hors ligne
     */
    private void PBLancementCommande()
    {
        // Only the original product goes offline here; the false sound plays before the busy state
        // clears.
        mApp.getOrgProduct().mCD.setOffLine();
        updateState();
        mSoundPlayer.playSound(false);
        showBusy(false);
    }

    /**
     * Ecrit le nom, par wifi ou par internet
     */
    @Override
    protected void ecritLeNom()
    {
        // bOK stays false when the product is on neither the network nor a web server, so that
        // case also ends in PBLancementCommande.
        boolean bOK = false;
        showBusy(true);

        if (mApp.getOrgProduct().mCD.isByNet())
        {
            bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, false,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID(), "nom");
        }
        else if (mApp.getOrgProduct().mCD.isByWebSrv())
        {
            bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, true,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID(), "nom");
        }

        if (!bOK)
        {
            PBLancementCommande();
        }
    }

    /**
     * Ecrit les parametres internet
     */
    @Override
    protected void ecritParametresInternet()
    {
        boolean bOK = false;
        showBusy(true);
        // Phase 13 marks this write. It uses the same EcritNom call as the name write, with
        // "internet" instead of "nom" as the last argument.
        mPhase = 13;
        if (mApp.getOrgProduct().mCD.isByNet())
        {
            bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, false,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID(), "internet");
        }
        else if (mApp.getOrgProduct().mCD.isByWebSrv())
        {
            bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, true,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID(), "internet");
        }

        if (!bOK)
        {
            PBLancementCommande();
        }
    }

    @Override
    protected void configRequest()
    {
        boolean bOK = false;
        // Sends the copy's mRD as the new configuration; phase 4 is set before the call, so the
        // reply handling sees it.
        mPhase = 4;
        mApp.mInfoManager.showProgress(this);
        if (mApp.getOrgProduct().mCD.isByNet())
        {
            bOK = mApp.getOrgProduct().EcritConfiguration(mHttpHandler, false,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID(), mApp.getCpyProduct().mRD);
        }
        else if (mApp.getOrgProduct().mCD.isByWebSrv())
        {
            bOK = mApp.getOrgProduct().EcritConfiguration(mHttpHandler, true,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID(), mApp.getCpyProduct().mRD);
        }

        if (!bOK)
        {
            PBLancementCommande();
        }
    }

    /**
     * HTTP Requete d'identification
     */
    @Override
    protected void requestInfo()
    {
        boolean bOK = false;
        // Identification shares phase 1 with requestRead, so the phase alone does not tell the two
        // apart.
        mPhase = 1;
        mApp.mInfoManager.showProgress(this);
        if (mApp.getOrgProduct().mCD.isByNet())
        {
            bOK = mApp.getOrgProduct().Identifie(mHttpHandler, false,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID());
        }
        else if (mApp.getOrgProduct().mCD.isByWebSrv())
        {
            bOK = mApp.getOrgProduct().Identifie(mHttpHandler, true,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID());
        }

        if (!bOK)
        {
            PBLancementCommande();
        }
    }

    @Override
    protected void requestRead()
    {
        boolean bOK = false;
        // Besides direct calls, the handler calls this after a successful reply with action 2 and
        // GET set, unless the serial is blacklisted.
        mPhase = 1;
        mApp.mInfoManager.showProgress(this);
        if (mApp.getOrgProduct().mCD.isByNet())
        {
            bOK = mApp.getOrgProduct().LitConfiguration(mHttpHandler, false,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID());
        }
        else if (mApp.getOrgProduct().mCD.isByWebSrv())
        {
            bOK = mApp.getOrgProduct().LitConfiguration(mHttpHandler, true,
                    WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID());
        }

        if (!bOK)
        {
            PBLancementCommande();
        }
    }

    @Override
    protected void nameRequest()
    {
        mNewName = mApp.getCpyProduct().mGD.getName();
        mOldName = mApp.getOrgProduct().mGD.getName();
        // The new name is put on the original product before writing. mOldName keeps the previous
        // one, so gereReponseAvecErreur can restore it when phase 8 fails.
        mApp.getOrgProduct().mGD.setName(mNewName);

        mPhase = 8;
        ecritLeNom();
    }

    @Override
    protected void requestStatus()
    {
        if (mApp.getOrgProduct().mCD.isOnline())
        {
            // An immediate request is used once. Otherwise mStatusLaps allows at most 11 polls
            // counting up from 0. An offline product is never polled.
            boolean status = false;
            if (mImmediateStatus)
            {
                mImmediateStatus = false;
                status = true;
            }
            else if (mStatusLaps < 11)
            {
                mStatusLaps++;
                status = true;
            }

            if (status)
            {
                boolean bOK = false;
                showBusy(true);
                mPhase = 3;
                if (mApp.getOrgProduct().mCD.isByNet())
                {
                    bOK = mApp.getOrgProduct().LitEtat(mHttpHandler, false,
                            WebConstants.getBaseUrl(mThisActivity),
                            mApp.GetPreferenceGID());
                }
                else if (mApp.getOrgProduct().mCD.isByWebSrv())
                {
                    bOK = mApp.getOrgProduct().LitEtat(mHttpHandler, true,
                            WebConstants.getBaseUrl(mThisActivity),
                            mApp.GetPreferenceGID());
                }

                if (!bOK)
                {
                    PBLancementCommande();
                }
            }
        }

    }

    /**
     * Envoi de la commande manuelle
     */
    private void traiteManuel()
    {
        // Sends the copy's mRSD as a manual command over whichever path applies; within this class
        // only the handler's action 20 branch calls it.
        boolean bOK = false;
        if (mApp.getOrgProduct().mCD.isByNet())
        {
            bOK = mApp.getOrgProduct().EffectueCommandeManuelle(mHttpHandler,
                    false, WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID(), mApp.getCpyProduct().mRSD);
        }
        else if (mApp.getOrgProduct().mCD.isByWebSrv())
        {
            bOK = mApp.getOrgProduct().EffectueCommandeManuelle(mHttpHandler,
                    true, WebConstants.getBaseUrl(mThisActivity),
                    mApp.GetPreferenceGID(), mApp.getCpyProduct().mRSD);
        }

        if (!bOK)
        {
            PBLancementCommande();
        }
    }

    private void gereReponseAvecErreur(int action, boolean bGET, int erreur,
            int parametre)
    {
        // Any failure reports the lost connection, sets the original offline and refreshes the
        // view. Phase 8 then puts back mOldName, and mPhase returns to 0.
        showBusy(false);
        mSoundPlayer.playSound(false);
        {
            mApp.mInfoManager.showMessage(mThisActivity, R.string.connectperdue);
        }
        mApp.getOrgProduct().mCD.setOffLine();
        updateState();
        updateSendButton();

        switch (mPhase)
        {
            case 8:
                mApp.getOrgProduct().mGD.setName(mOldName);
                break;

            default:
                break;
        }
        mPhase = 0;
    }

    @Override
    public void clickInfo()
    {
        // Opens InfoHTTPNGActivity with request code 4041 and the slide animation.
        Intent infoIntent = new Intent(this, InfoHTTPNGActivity.class);
        startActivityForResult(infoIntent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
