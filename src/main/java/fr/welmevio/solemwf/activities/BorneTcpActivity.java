/*
 * Runs a device's commands over TCP and applies each answer to the stored product and to the
 * on-screen lists. Every operation first records a phase in mTcpPhase and then hands an XML
 * request from mXmlBorne to sendCommand. sendCommand runs a new TcpManager on its own thread, and
 * that manager reports back through messages to mTcpHandler. The handler picks a parser by phase,
 * checks that the answering serial matches the stored product, and passes the parsed bundle to
 * manageAnswer. manageAnswer reads mTcpPhase again to decide which lists, product fields and
 * status polls to update, so the phase must be set before the command is sent.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlBorne;
import fr.welmevio.xmllink.XmlModule;

import java.util.ArrayList;

public class BorneTcpActivity extends BorneActivity
{
    /**
     * Phase codes held in mTcpPhase. An answer carries no phase of its own, so the handler and
     * manageAnswer interpret it by the phase current when it arrives.
     */
    static final int PHASE_NONE         =0;
    static final int PHASE_INVENTORY    =1;
    static final int PHASE_CONFIG       =2;
    static final int PHASE_DETECT       =3;
    static final int PHASE_CANCEL       =4;
    static final int PHASE_DETECTSTATE  =5;
    static final int PHASE_ASSOCIATE    =6;
    static final int PHASE_DISSOCIATE   =7;

    /**
     * A new manager is built for each command, and the handler sets this back to null after
     * handling any message.
     */
    private TcpManager      mTcpMgr;
    private int             mTcpPhase=PHASE_NONE;
    /**
     * mXmlBorne builds every request and parses every answer except inventory answers, which
     * mXmlModule parses.
     */
    private XmlBorne        mXmlBorne=new XmlBorne();
    private XmlModule       mXmlModule=new XmlModule();


    /**
     * The phase is set first so the answer is parsed by mXmlModule and rebuilds mKnownArray. The
     * progress bar shown here is hidden again by the handler.
     */
    @Override
    protected void FaisInventaire()
    {
        mTcpPhase=PHASE_INVENTORY;
        enableTxtAndBtn(false);
        progress.setVisibility(View.VISIBLE);
        sendCommand(mXmlBorne.inventoryRequest(),CtesXMLWF.HRSTEMPS_XML_SECTEUR);
    }

    /**
     * Both names are captured before sending. The new name is written to the products only after
     * the device acknowledges, in the PHASE_CONFIG branch. The request is addressed with the
     * original product's serial.
     */
    @Override
    protected void ecritLeNom()
    {
        mTcpPhase=PHASE_CONFIG;
        mOldName=   mApp.getOrgProduct().mGD.getName();
        mNewName=   mApp.getCpyProduct().mGD.getName();
        enableTxtAndBtn(false);
        progress.setVisibility(View.VISIBLE);
        sendCommand(mXmlBorne.configNameRequest(mApp.getOrgProduct().mMD.getSN(),
                        mNewName),CtesXMLWF.HRSTEMPS_XML_SECTEUR);
    }

    /**
     * Sends the serials in mSelectedArray. The PHASE_DISSOCIATE branch compares the answer's count
     * with mSelectedArray to decide between success and failure.
     */
    @Override
    protected void Dissocie()
    {
        mTcpPhase=PHASE_DISSOCIATE;
        sendCommand(mXmlBorne.dissociateRequest(mSelectedArray,
                    mApp.getOrgProduct().mMD.getSN()),CtesXMLWF.HRSTEMPS_XML_SECTEUR);
    }

    /**
     * Each call creates a fresh TcpManager bound to mTcpHandler and the product's address, then
     * runs it on a new thread so network I/O stays off the UI thread. The timeout array is passed
     * through unchanged.
     */
    private void sendCommand(String xmlCmd,int[] timeout)
    {
        enableTxtAndBtn(false);
        mTcpMgr =new TcpManager(mTcpHandler,mApp.getOrgProduct().mCD.getAddress());
        mTcpMgr.setCommand(xmlCmd,timeout);
        Thread tcpThread = new Thread(mTcpMgr);
        tcpThread.start();
    }

    /**
     * Built without a Looper argument, so the handler is tied to the thread that creates the
     * activity and can update views directly.
     */
    protected Handler mTcpHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // gere le retour TCP
            Bundle        resultBundle=null;

            // Controls are re-enabled and progress hidden for every message before branching. Some
            // branches then disable the controls again.
            enableTxtAndBtn(true);
            progress.setVisibility(View.INVISIBLE);

            switch(msg.what)
            {
            // This message code carries the reply text under "answer". Inventory replies are
            // parsed by mXmlModule and all others by mXmlBorne.
            case 5524737:
                resultBundle=new Bundle(1);
                String xmlData=msg.getData().getString("answer");
                if (mTcpPhase==PHASE_INVENTORY)
                    resultBundle=mXmlModule.parseXml(xmlData);
                else
                    resultBundle=mXmlBorne.parseXml(xmlData);
                String sn;
                if (mTcpPhase==PHASE_INVENTORY)
                    sn=mXmlModule.getSernoString();
                else
                    sn=mXmlBorne.getSernoString();
                // A serial that differs from the stored product's means another device answered.
                // If checkSsidSame is false the product is marked offline and the controls are
                // locked. Otherwise the answer is dropped. Only a matching serial reaches
                // manageAnswer.
                if ((sn.equalsIgnoreCase(mApp.getOrgProduct().mMD.getSN()))==false)
                {
                    if (checkSsidSame()==false)
                    {
                        mApp.getOrgProduct().mCD.setOffLine();
                        enableTxtAndBtn(false);
                    }
                }
                else
                    manageAnswer(resultBundle);
                break;

            // These three codes are treated as a lost connection. A failure sound plays, then
            // either a message is shown when checkSsidSame is true, or the product is marked
            // offline.
            case 5524738:
            case 5524753:
            case 5524754:
                mSoundPlayer.playSound(false);
                enableTxtAndBtn(true);
                if (checkSsidSame()==true)
                    mApp.mInfoManager.showMessage(mThisActivity,R.string.connectperdue);
                else
                {
                    mApp.getOrgProduct().mCD.setOffLine();
                    enableTxtAndBtn(false);
                }
                break;

            default:
                break;
            }
            // Cleared after every message, including unhandled codes.
            mTcpMgr=null;
        }
    };

    /**
     * Returns false only when the parsed bundle holds an "erreurs" list. Every other outcome
     * returns true, even when the list a phase expects is missing and nothing changes.
     */
    protected boolean manageAnswer(Bundle resultBundle)
    {
        boolean                 ret=true;
        ArrayList<String>       errorsArray=resultBundle.getStringArrayList("erreurs");
        if (errorsArray!=null)
        {
            ret = false;
            mSoundPlayer.playSound(false);
            enableTxtAndBtn(true);
        }
        else
        {
            switch (mTcpPhase)
            {
                case PHASE_INVENTORY:
                    enableTxtAndBtn(true);
                    // When "devices" is missing, mKnownArray keeps its old content, but
                    // notifyInventory is still called.
                    ArrayList<Bundle> inventoryArray=resultBundle.getParcelableArrayList("devices");
                    if (inventoryArray!=null)
                    {
                        mKnownArray.clear();
                        for (int d=0;d<inventoryArray.size();d++)
                        {
                            Bundle deviceBundle=inventoryArray.get(d);
                            String ser=deviceBundle.getString("numeroserie");
                            String type=deviceBundle.getString("type");
                            String name=deviceBundle.getString("nom");
                            // Only serial, name and type are copied into a fresh bundle, so any
                            // other parsed keys are dropped.
                            Bundle knownBundle = new Bundle(3);
                            knownBundle.putString("numeroserie", ser);
                            knownBundle.putString("nom", name);
                            knownBundle.putString("type", type);
                            mKnownArray.add(knownBundle);
                        }
                    }
                    notifyInventory();
                    break;

                case PHASE_CONFIG:
                    // The name is set on both the original and the copy so they stay equal. Only
                    // the original is saved, and then a status poll is posted at once.
                    mApp.getOrgProduct().mGD.setName(mNewName);
                    mApp.getCpyProduct().mGD.setName(mNewName);
                    DataManager.saveProduct(mApp.getOrgProduct());
                    IJCReportModuleDatasSent(mApp.getOrgProduct());
                    mStatusDetectHandler.post(mStatusDetectRunnable);
                    break;

                case PHASE_DETECT:
                    // Only an acknowledgement of "detection" starts detection: the flag is set,
                    // the list is locked and a status poll is scheduled 5000 ms later. Any other
                    // acknowledgement leaves the state unchanged.
                    String acquit=resultBundle.getString("acquit");
                    if ((acquit!=null)&&(acquit.equals("detection")))
                    {
                        mApp.getOrgProduct().mMBSD.setCategorieDetectee(1);
                        mApp.getOrgProduct().mMBSD.setDetectionEnCours(true);
                        enableTxtAndBtn(false);
                        mSection1List.setEnabled(false);
                        mStatusDetectHandler.postDelayed(mStatusDetectRunnable,5000);
                    }
                    break;

                case PHASE_CANCEL :
                    // A confirmed cancel removes any pending status poll, so polling stops and the
                    // list is unlocked.
                    String ack=resultBundle.getString("acquit");
                    if ((ack!=null)&&(ack.equals("annuldetection")))
                    {
                        mApp.getOrgProduct().mMBSD.setCategorieDetectee(1);
                        mApp.getOrgProduct().mMBSD.setDetectionEnCours(false);
                        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                        enableTxtAndBtn(true);
                        mSection1List.setEnabled(true);
                    }
                    break;

                case PHASE_DETECTSTATE:
                    // A missing "produits" list schedules another poll 5000 ms later. An empty
                    // list neither shows a product nor polls again. Only the first product is
                    // kept, and it replaces mProductsArray.
                    ArrayList<Bundle> newProdsArray=resultBundle.getParcelableArrayList("produits");
                    if (newProdsArray!=null)
                    {
                        if (newProdsArray.size()>0)
                        {
                            mSoundPlayer.playSound(true);
                            Bundle prBundle = newProdsArray.get(0);
                            prBundle.putBoolean("selected", false);
                            String SN = prBundle.getString("numeroserie");
                            String Name = prBundle.getString("nom");
                            String Type = prBundle.getString("type");

                            prBundle.putString("numeroserie", SN);
                            mApp.getOrgProduct().mMBSD.setDetectedType(Type);
                            mApp.getOrgProduct().mMBSD.setDetectedMSN(SN);
                            mApp.getOrgProduct().mMBSD.setDetectedNom(Name);
                            mApp.getOrgProduct().mMBSD.setDetectionEnCours(false);

                            mProductsArray.clear();
                            // Update Detail Box List
                            mProductsArray.add(prBundle);

                            mSection1List.invalidateViews();
                        }
                    }
                    else
                    {
                        mStatusDetectHandler.postDelayed(mStatusDetectRunnable,5000);
                    }
                    break;

                case PHASE_ASSOCIATE:
                {
                    // Each associated serial is searched for in mKnownArray without regard to
                    // case, and reaching the end of the loop means it was not found. Example: with
                    // 2 known entries and no match, known ends at 2, so the bundle is appended.
                    ArrayList<Bundle> assocArray = resultBundle.getParcelableArrayList("associes");
                    if (assocArray != null)
                    {
                        int a;
                        for (a = 0; a < assocArray.size(); a++)
                        {
                            Bundle aBundle = assocArray.get(a);
                            String aSN = aBundle.getString("numeroserie");

                            int known;
                            for (known = 0; known < mKnownArray.size(); known++)
                            {
                                Bundle knownBundle = mKnownArray.get(known);
                                String knownSN = knownBundle.getString("numeroserie");
                                if (knownSN.equalsIgnoreCase(aSN)) {
                                    break;
                                }
                            }
                            // Not yet known: add it and remove it from the detected products
                            if (known >= mKnownArray.size())
                            {
                                // A device without a name is labelled with its serial so the list
                                // still shows text.
                                if (aBundle.getString("nom") == null)
                                    aBundle.putString("nom", aSN);
                                mKnownArray.add(aBundle);
                                for (int p = 0; p < mProductsArray.size(); p++)
                                {
                                    Bundle pBundle = mProductsArray.get(p);
                                    String pSN = pBundle.getString("numeroserie");
                                    // Removal from the detected list compares serials
                                    // case-sensitively, unlike the search of the known list.
                                    if (pSN.equals(aSN))
                                    {
                                        mProductsArray.remove(p);
                                        break;
                                    }
                                }
                            }
                        }
                        // Full success requires as many associated devices as were selected. The
                        // detected serial and name then go into the first of the 8 mMBTA slots
                        // whose serial is empty. The output count is read from characters 2 and 3
                        // of the serial, e.g. "AB12CD" gives "12", which is 12. If no slot is
                        // empty, nothing is stored.
                        if (assocArray.size() == mSelectedArray.size())
                        {
                            for (a = 0; a < 8; a++) {
                                if (mApp.getOrgProduct().mMBTA.getSN(a).equals(""))
                                {
                                    int NbOut = Integer.parseInt(mApp.getOrgProduct().mMBSD.getDetectedMSN().substring(2, 4));
                                    mApp.getOrgProduct().mMBTA.setSN(a,mApp.getOrgProduct().mMBSD.getDetectedMSN());
                                    mApp.getOrgProduct().mMBTA.setNom(a,mApp.getOrgProduct().mMBSD.getDetectedNom());
                                    mApp.getOrgProduct().mMBTA.setNbOut(a, NbOut);
                                    break;
                                }
                            }
                            mApp.getOrgProduct().mMBSD.doReset();
                            setResult(1);
                            mSoundPlayer.playSound(true);
                            mSection1List.setEnabled(true);
                        }
                        else
                        {
                            // On a partial result, a failure sound plays and the detected list is
                            // cleared, while any newly known devices remain in mKnownArray.
                            mSoundPlayer.playSound(false);
                            mProductsArray.clear();
                        }
                        // Update Detail Box List
                        enableTxtAndBtn(true);
                        mSection1List.invalidateViews();
                        updateAddRemoveButton();
                    }
                    break;
                }

                case PHASE_DISSOCIATE:
                    ArrayList<Bundle> dissocArray=resultBundle.getParcelableArrayList("dissocies");
                    if (dissocArray!=null)
                    {
                        // Success depends only on the count, but every returned serial is removed
                        // below either way.
                        if (dissocArray.size()==mSelectedArray.size())
                        {
                            setResult(1);
                            mSoundPlayer.playSound(true);
                            }
                        else
                            mSoundPlayer.playSound(false);
                        for (int d=0;d<dissocArray.size();d++)
                        {
                            Bundle dissocBundle=dissocArray.get(d);
                            String dissocSN=dissocBundle.getString("numeroserie");
                            // A throwaway product carrying only the serial is used as the key for
                            // the DataManager drops. Its class is WFIP_EU when the original's type
                            // is 1, otherwise WFIP_US.
                            Product wfip;
                            if (mApp.getOrgProduct().mMD.getType()==1)
                                wfip =new WFIP_EU();
                            else
                                wfip =new WFIP_US();
                            wfip.mMD.setSN(dissocSN);
                            DataManager.dropProduct(wfip);
                            DataManager.dropCurrent(wfip.mMD.getSN());

                            // No break here, so every slot holding this serial is emptied, not
                            // just the first.
                            for (int a = 0; a < 8; a++)
                            {
                                if (mApp.getOrgProduct().mMBTA.getSN(a).equals(dissocSN))
                                {
                                    mApp.getOrgProduct().mMBTA.setSN(a, "");
                                    mApp.getOrgProduct().mMBTA.setNom(a, "");
                                    mApp.getOrgProduct().mMBTA.setNbOut(a, 0);

                                }
                            }
                            // Only the first known entry that matches exactly is removed.
                            for (int k=0;k<mKnownArray.size();k++)
                            {
                                Bundle knownBundle=mKnownArray.get(k);
                                String knownSN=knownBundle.getString("numeroserie");
                                if (knownSN.equals(dissocSN))
                                {
                                    mKnownArray.remove(k);
                                    break;
                                }
                            }
                        }
                        // Runs only when a "dissocies" list was present. The inventory view is
                        // refreshed and the info message hidden once all serials are processed.
                        enableTxtAndBtn(true);
                        notifyInventory();
                        mApp.mInfoManager.hide();
                    }
                    break;

                default:
                    break;
            }
        }
        return(ret);
    }


    /**
     * Opens the TCP info screen with request code 4041 and the slide animation.
     */
    @Override
    public void clickInfo()
    {
        Intent infoIntent=new Intent(this,InfoTcpNGActivity.class);
        startActivityForResult(infoIntent,4041);
        overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
    }
}
