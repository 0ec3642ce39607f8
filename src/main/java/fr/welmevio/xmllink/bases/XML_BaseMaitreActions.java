package fr.welmevio.xmllink.bases;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class XML_BaseMaitreActions extends Thread
{
	public String TAG = XML_BaseMaitreActions.class.getSimpleName();
	enum Event {
		Step, Stop
	}

	// Parametre a transmettre en retour à l'appelant
	protected Context mUsrContext;
	protected Handler mUsrHandler;
	
	// memo la premiere fois apres le lancement de la tache
	private boolean mbFirstFinTrt;

	// Type de l'action à mémoriser afin de l'indiquer dans le message
	protected int mCodeSsAction;

	// control d'accès au reseau tcp
	public Liaison mLANXMLLink;

	// Evenements de controle
	private BlockingQueue<Event> mWaitHandle;
	// Mis a false pour fermer le thread quand on n'a plus besoin de cette action
	private boolean mbControleBoucle;
	// Si mis a true on est dans l'arret du traitement (entre recu du stop et stopAction
	private boolean mbInArretSsAction;
	
	// indice du traitement en cours
	private int mITrtSsAction;
	
	// Liste des traitements de la sous-action
	protected ListeTraitements mTrtSsAction;

	// Message recu du produit
	public MessageRecu mRecu;
	
	// Datas to use
	public ManufacturerData mMDToUse;
	public GeneralData mGDToUse;
	public CommunicationData mCDToUse;
	public IrrigationData mIDToUse;
	public IrrigationStatusData mISDToUse;
	
	// Resultat de l'action
	protected int mResultatAction;

	// Constructeur
	public XML_BaseMaitreActions(Context usrContext)
	{
		mUsrContext = usrContext;
		mUsrHandler = null;

		// memo la premiere fois apres le lancement de la tache
		mbFirstFinTrt = true;
		// Type de l'action à mémoriser afin de l'indiquer dans le message
		mCodeSsAction = 0;

		// control d'accès au reseau tcp
		mLANXMLLink = null; 

		// Evenements de controle
		mbInArretSsAction = false;
		// Quand mit a false pour fermer le thread quand on n'a plus besoind e cet action
		// ce fait avec l'appel a stopAction ou bien apres la fin du traitement complet de tous les traitements
		// la premiere fois c'est a vrai pour lancer la boucle

		mITrtSsAction = -1;

		// Liste des traitements de la sous-action
		mTrtSsAction = new ListeTraitements(this);

		// Message recu du produit
		mRecu = new MessageRecu();
		// Datas necessaire
		mMDToUse = null;
		mGDToUse = null;
		mCDToUse = null;
		mIDToUse = null;
		mISDToUse = null;
		
		logi("BaseMaitreActions");
	}

	@Override
	public void run()
	{
		try
		{
			logi("run - start");
			mbControleBoucle = true;
			// Tant que le thread doit travailler
			while (mbControleBoucle)
			{
				// The first pass creates the event queue and runs the first step without waiting;
				// later passes block on take() until a Step or Stop event arrives.
				if (mbFirstFinTrt)
				{
					mWaitHandle = new LinkedBlockingQueue<Event>();
					// Notification du debut de la sous-action lors du premier cycle
					notifieDebutSsAction();
		 		}
				else
				{
					// A Stop event ends the loop; a Step event runs one more step.
					switch( mWaitHandle.take())
					{
					case Step:
						mbControleBoucle = true;
						logi("run - 2");
						break;
					case Stop:
						mbControleBoucle = false;
						logi("run - 3");
						break;
					}				
				}
				if (mbControleBoucle)
				{
					logi("run - 4");
					// The index starts at -1, so the first step handled is step 0; every Step
					// event moves to the next step.
					mITrtSsAction++;
					traiteUneFinDeTraitement();
					mbFirstFinTrt = false;
				}
			}
			logi("run - end");
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "run", ex, 0);
		}
	}

	// Demande de connexion au produit
	private boolean demandeConnexionInitiale(String addrToConnect)
	{
		boolean bRlt = false;
		try
		{
			logi("demandeConnexionInitiale - 1");
			// The thread is not started unless manufacturer, general and communication data are
			// all set; only the address is written here.
			if ((mMDToUse != null) && (mGDToUse != null) && (mCDToUse != null))
			{
				logi("demandeConnexionInitiale - 2");
				mCDToUse.setAddress(addrToConnect);
				// The thread is started only when no network link exists yet; a second call with a
				// link in place returns false and does not start it again.
				if (mLANXMLLink == null)
				{
					bRlt = true;
					this.start();
				}
			}
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "demandeConnexionInitiale", ex, 0);
		}
		return bRlt;
	}

	// liaison au produit
	public boolean emissionReseau(String toSend, int valHTps)
	{
		boolean bResultat = false;
		try
		{
			// Only one link is opened per action; while mLANXMLLink is set, later calls send
			// nothing and return false. The valHTps argument is not used; the command is always
			// set with 500.
			if (mLANXMLLink == null)
			{
				mLANXMLLink = new Liaison(this,  mXmlHandler, mCDToUse.getAddress(), 8255);
				mLANXMLLink.setCommand(toSend, 500);
		        Thread tcpThread = new Thread(mLANXMLLink);
		        tcpThread.start();
				bResultat = true;
			}
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "emissionReseau", ex, 0);
		}
		return bResultat;
	}

	public boolean demarreAction(String addrToConnect)
	{
		boolean bSuiteTrt = false;
		try
		{
			logi("demandeConnexionProduit - 1");
			bSuiteTrt = demandeConnexionInitiale(addrToConnect);
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "Initialisation", ex, 0);
		}
		return bSuiteTrt;
	}

	protected void demandeDemarrageSsAction( String addrToConnect)
	{
		try
		{
			logi("demandeDemarrageSsAction - 1");
			// Going back to -1 makes the next Step event run step 0 again.
			mITrtSsAction = -1;
			notifieDebutSsAction();
			signaleUneFinTraitement();
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "demandeDemarrageSsAction", ex, 0);
		}
	}

	// Methode de synchronisation de la fin d'un traitement
	public synchronized void signaleUneFinTraitement()
	{
		try
		{
			logi("signaleUneFinTraitement - 1");
			// Called from outside the run thread when a step ends; it queues a Step event that
			// wakes the run loop.
			mWaitHandle.put(Event.Step);
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "signaleUneFinTraitement", ex, 0);
		}
	}

	private void traiteUneFinDeTraitement()
	{
		try
		{
			// Traitement du resultat precedent
			SuiviExecutionTraitement SExec = new SuiviExecutionTraitement();
			int resultatDernierTraitement = resultatsDernierTraitement();
			int resultat = resultatDernierTraitement;
			// Lancement du traitement suivant	
			if (traitementAExecuter())  
				resultat = commandeUnTraitement(SExec, resultatDernierTraitement);
			else		
			{
				// En cas de reussite on passe a la suite sinon arret puir cause d'echec
				if (resultatDernierTraitement < 10)
					notifieFinSsAction(1, 0);
				else
				{
					logi("traiteUneFinDeTraitement appel arretSsAction");
					arretSsAction();
					notifieFinSsAction(resultatDernierTraitement, 0);
				}
			}
			// On positionne le resultat que si on se termine normalement 
			if (SExec.mbFinTraitements)
			{
				logi("traiteUneFinDeTraitement SExec.mbFinTraitements");
				mResultatAction = resultat;
				// When the steps report they are finished, the result is stored and a Stop is
				// queued so the run loop can exit.
				mWaitHandle.put(Event.Stop);
			}
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "traiteUneFinDeTraitement", ex, 0);
		}
	}

	private void arretSsAction()
	{
		// Protection en entree de travailler seteuleent apres le premier Signalisation complete de fin de traitement
		// le message arretSsAction peut etre venir de fin de traitement mais aussi amost deux fois pour le message stopAction
		if (!mbInArretSsAction)
		{
			mbInArretSsAction = true;
			try
			{
				logi("arretSsAction - 1");
				// Resetting the first-pass flag means a later run pass builds a new queue and
				// restarts from the first step.
				mbFirstFinTrt = true;
				mWaitHandle.put(Event.Stop);
				logi("arretSsAction - 2");
			} catch (Exception ex)
			{
				SuiviErreurs.traiteErreurClassique(TAG, "arretSsAction", ex, 0);
			}
			mbInArretSsAction = false;
		}
	}

	private int resultatsDernierTraitement()
	{
		 int Rlt = 1;
		 
		 try
		 {
			 // Before the second step there is no earlier result, so 1 (success) is returned;
			 // otherwise this reads the result of step index - 1.
			 if ((mITrtSsAction > 0)  && !mbFirstFinTrt) 
				 Rlt = mTrtSsAction.resultatsDernierTraitement(mITrtSsAction - 1);
		 } catch (Exception ex)
		 {
			 SuiviErreurs.traiteErreurClassique(TAG, "resultatsDernierTraitement", ex, 0);
		 }
		 return Rlt;
	}

	private boolean traitementAExecuter()
	{
		Boolean bRlt = false;
		try
		{
			bRlt = mTrtSsAction.traitementAExecuter(mITrtSsAction);
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "traitementAExecuter", ex, 0);
		}
		return bRlt;
	}
	
	// Lancement du traitement courant
	private int commandeUnTraitement(SuiviExecutionTraitement SExec, int resultatDernierTraitement)
	{
		int resultat = resultatDernierTraitement;
		try
		{
			resultat = mTrtSsAction.commandeUnTraitement(mITrtSsAction, SExec, resultatDernierTraitement);
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "commandeUnTraitement", ex, 0);
		}
		return resultat;
	}

	
	// Notification du debut de la sous-action
	protected void notifieDebutSsAction()
	{
	}
	
	// Notification de la fin de la sous-action
	protected void notifieFinSsAction(int resultat, int parametre)
	{
		if (mMDToUse != null)
			mMDToUse.getAddress();
	}
	
	// Message début d'un traitement
	public void notifieDebutTraitement(int code)
	{
	}
	
	// Message fin d'un traitement
	public void notifieFinTraitement(int code, int resultatCode, int P1)
	{
	}

	// Envoi d'un evenement a l'appelant
	public void notifieEvenement(int typeEvenement, int codeResultat, String adresse)
	{
		try
		{
			// Message.obtain with a null handler gives a message with no target, so sending it
			// fails and the failure is logged by the catch.
			Message notification = Message.obtain(mUsrHandler);
			Bundle result = WFBLUtils.BundleNotification(mCodeSsAction, true, codeResultat, 0, adresse);
			notification.what = typeEvenement;
			notification.setData(result);
			notification.sendToTarget();
		}
		catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "notifieEvenement", ex, 0);
		}
	}
	
	// Arret de l'action
	public void stopAction()
	{
		try
		{
			logi("stopAction - 1");
			mTrtSsAction.stopAction();
			arretSsAction();
		} catch (Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "stopAction", ex, 0);
		}
	}

	//-----------------------------------------------------------------------
	/// <summary>
	// Afficheurs de trace
	/// </summary>
	//-----------------------------------------------------------------------
	public void	loge(String message)
	{
		Log.e(TAG, message);
	}
	public void logi(String message)
	{
		Log.i(TAG, message);
	}

    /**
     * This handler receives the link's messages and passes them to the current step, using the
     * step index as it is when the message arrives.
     */
    private Handler mXmlHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	Bundle datas;
        	String result;
        	
        	// Received data are handed to the step only for the reply message code; FinTraitement
        	// is called for every message, whatever its code.
        	switch (msg.what){
	        	// Reponse XML recue
	        	case 5524737:
	        		datas = new Bundle(2);
	        		result = msg.getData().getString("answer");
	        		mTrtSsAction.DatasRecues(mITrtSsAction);
	        		break;
	        	default:
	        		break;
        	}
    		mTrtSsAction.FinTraitement(mITrtSsAction);
        }
    };
}
