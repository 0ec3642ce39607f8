/*
 * Runs HTTP commands against the current product and handles their replies in a single Handler.
 * Each command method disables the controls, shows progress and asks the original product to start
 * a request that reports to mHttpHandler; if the request cannot start, PBLancementCommande runs
 * instead. The handler reads an action code, a result and a get/write flag from the message
 * bundle. It then updates mKnownArray, mProductsArray, the stored products and the list, or marks
 * the product offline on error. mOldName, mInternetChange and mAssociationToDo carry state from a
 * command method to the reply that follows it.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.httplink.CommandeAssociation;
import fr.welmevio.httplink.CommandeDetection;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BorneHTTPActivity extends BorneActivity {

	/**
	 * Read only by the action 31 branch, which compares its mbActiveDetection with the product's
	 * detection-in-progress flag; this class never replaces it.
	 */
	private CommandeDetection mDetectionToDo = new CommandeDetection();
	/**
	 * Dissocie replaces this object before each request. On reply, mbAssociation picks the
	 * association or dissociation path, and mTblAssocieDissocie lists the serials to remove.
	 */
	private CommandeAssociation mAssociationToDo = new CommandeAssociation();

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds the
	 * activity, so handleMessage runs on that thread and can touch views.
	 */
	private Handler mHttpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive while the activity is not in the foreground are dropped whole:
			// nothing is saved and no view changes.
			if (mInForeground) {
				// Missing keys read as 0 or false, so a message without a result counts as an
				// error, because only a result of 1 takes the success path.
				int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
				int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
				boolean bGet = msg.getData().getBoolean("fr.welmevio.wfblbases.cteswfbl.fonction");

				// While an internet-parameter write is pending, the controls stay disabled and
				// progress stays visible until the delayed check below releases them.
				if (mInternetChange == false) {
					enableTxtAndBtn(true);
					progress.setVisibility(View.INVISIBLE);
				}

				if (resultat == 1) {
					if (action == 2 && bGet == false) {
						if (mInternetChange == true) {
							// Si on attend un vrai write de paramtres rseau...
							// On reporte la suite du check de quelques secondes
							Handler tempHandler = new Handler();
							// After 8000 ms, and only if still in the foreground, this clears the
							// pending flag, unlocks the UI, shows the copy's name and plays the
							// success sound. The return means this path skips the save and the
							// report below.
							tempHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mInForeground) {
										mInternetChange = false;
										enableTxtAndBtn(true);
										progress.setVisibility(View.INVISIBLE);
										mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
										mSoundPlayer.playSound(true);
									}
								}
							}, 8000L);
							return;
						}

						// Tout est bon.... update
						DataManager.saveProduct(mApp.getOrgProduct());
						IJCReportModuleDatasSent(mApp.getOrgProduct());

						mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
						// Vrifie que sa dtection fonctionne bien
						mStatusDetectHandler.post(mStatusDetectRunnable);

					} else if (action == 30) {// Associe_dissocie
						enableTxtAndBtn(true);
						progress.setVisibility(View.INVISIBLE);
						mApp.mInfoManager.hide();

						if (bGet == false) {
							// Each of the 8 slots with a non-empty serial is looked up
							// case-insensitively in mKnownArray. For example, with 2 known bundles
							// and no match, j ends at 2, and 2 >= 2 adds a new bundle.
							if (mAssociationToDo.mbAssociation) {
								for (int i = 0; i < 8; i++) {
									if (mApp.getOrgProduct().mMBTA.getSN(i).equals("") == false) {
										int j = 0;
										Bundle pi;
										for (j = 0; j < mKnownArray.size(); j++) {
											pi = mKnownArray.get(j);
											String mSN = pi.getString("numeroserie");
											if (mSN.equalsIgnoreCase(mApp.getOrgProduct().mMBTA.getSN(i))) {
												break;
											}
										}
										if (j >= mKnownArray.size()) {// N'existe pas encore
											Bundle pi2 = new Bundle(3);
											pi2.putString("numeroserie", mApp.getOrgProduct().mMBTA.getSN(i));
											pi2.putString("nom", mApp.getOrgProduct().mMBTA.getNom(i));
											pi2.putInt("type", mApp.getOrgProduct().mMBTA.getType(i));
											mKnownArray.add(pi2);

											// Attention il faut passer un WFIP au traitement inventaire
											if (mApp.getOrgProduct().mMBTA != null) {
												// Every non-empty slot becomes a WFIP: type 242
												// builds WFIP_EU and any other type builds WFIP_US.
												// Each one copies web, connection and parent data
												// from the original product and is then passed to
												// TraiteWFIPFromInventory.
												for (int k = 0; k < 8; k++) {
													if (mApp.getOrgProduct().mMBTA.getSN(k).equals("") == false) {
														Product NewWFIP = null;
														if (mApp.getOrgProduct().mMBTA.getType(k) == 242) {
															NewWFIP = new WFIP_EU();
														} else {
															NewWFIP = new WFIP_US();
														}

														NewWFIP.mMD.setNbOut(mApp.getOrgProduct().mMBTA.getNbOut(k));
														NewWFIP.mMD.setSN(mApp.getOrgProduct().mMBTA.getSN(k));
														NewWFIP.mMD.setIDWeb(mApp.getOrgProduct().mMD.getIDWeb());

														NewWFIP.mGD.setWebSrv(mApp.getOrgProduct().mGD.getWebSrv());
														NewWFIP.mGD.setWebGID(mApp.getOrgProduct().mGD.getWebGID());
														NewWFIP.mGD.setWebURL(mApp.getOrgProduct().mGD.getWebURL());
														NewWFIP.mGD.setWebSite(mApp.getOrgProduct().mGD.getWebSite());
														NewWFIP.mGD.setName(mApp.getOrgProduct().mMBTA.getNom(k));
														NewWFIP.mGD.setSsidInstall(mApp.getOrgProduct().mGD.getSsidInstall());
														NewWFIP.mGD.setParentSN(mApp.getOrgProduct().mMD.getSN());
														NewWFIP.mGD.setParentMajorVSoft(mApp.getOrgProduct().mMD.getMajorVSoft());

														NewWFIP.mCD.setAddress(mApp.getOrgProduct().mCD.getAddress());
														NewWFIP.mCD.setByNet(mApp.getOrgProduct().mCD.isByNet());
														NewWFIP.mCD.setByWebSrv(mApp.getOrgProduct().mCD.isByWebSrv());
														NewWFIP.mCD.setOnline();

														TraiteWFIPFromInventory(NewWFIP, mApp.getOrgProduct());
													}
												}
											}

											// On limine le Bundle de mProductsArray correspondant
											for (int k = 0; k < mProductsArray.size(); k++) {
												Bundle po = mProductsArray.get(k);
												String mSN = po.getString("numeroserie");
												if (mSN.equals(mApp.getOrgProduct().mMBTA.getSN(i))) {
													mProductsArray.remove(k);
													break;
												}
											}
										}
									}
								}

								// Result 1 tells the calling activity that the list of associated
								// modules changed.
								setResult(1);
								mSoundPlayer.playSound(true);
								mSection1List.setEnabled(true);
								enableTxtAndBtn(true);
								// Et la va y avoir besoin d'une mise  jour du contenu des listes...
								mSection1List.invalidateViews();
								updateAddRemoveButton();
							} else {
								setResult(1);
								mSoundPlayer.playSound(true);

								// On l'enlve de la liste des dtectable et on supprime ses fichiers
								for (int i = 0; i < 8; i++) {
									// equals is called on each entry, so every slot of the table
									// must be non-null; empty strings mark unused slots.
									if (mAssociationToDo.mTblAssocieDissocie[i].equals("") == false) {
										// Suppression forcee...
										Product ToTrt = new WFIP_EU();
										ToTrt.mMD.setSN(mAssociationToDo.mTblAssocieDissocie[i]);

										// Suppression forcee
										for (int j = 0; j < mApp.mProductArray.size(); j++) {
											// A stored product is dropped only if its type is 242
											// or 250, its serial matches and its IJC id is
											// non-empty. Each match also has its current data and
											// DFU files removed.
											if ((mApp.mProductArray.get(j).mMD.getType() == 242 || mApp.mProductArray.get(j).mMD.getType() == 250)
													&& mApp.mProductArray.get(j).mMD.getSN().equals(ToTrt.mMD.getSN())
													&& !mApp.mProductArray.get(j).mMD.getIdIJC().isEmpty()) {

												// Un petit message pour IJunCliq au passage (si elle est prsente)
												if (!mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) {

													// Both listeners are empty, so the outcome of this
													// request is ignored, and the local deletion below
													// goes ahead whether it succeeds or not.
													WebRequest disassignModuleRequest = WebConstants.createWebRequest(
															mThisActivity,
															18,
															new Response.Listener<JSONObject>() {
																@Override
																public void onResponse(JSONObject res) {
																}
															},
															new Response.ErrorListener() {
																@Override
																public void onErrorResponse(VolleyError error) {
																}
															}
													);

													Map<String, String> headers = new HashMap<>();
													headers.put(
															"Authorization",
															mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "")
													);
													disassignModuleRequest.addHeaders(headers);

													JSONObject params = new JSONObject();
													// If the stored user is not valid JSON or has no id,
													// the exception is swallowed and the params keep
													// whatever was put before it, such as the module
													// alone.
													try {
														params.put("module", mApp.mProductArray.get(j).mMD.getIdIJC());
														JSONObject user = new JSONObject(mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("user", ""));
														params.put("user", user.getString("id"));
													} catch (JSONException ignored) {
													}
													disassignModuleRequest.addParams(params);

													mApp.addToRequestQueue(disassignModuleRequest);
												}

												DataManager.dropProduct(mApp.mProductArray.get(j));
												DataManager.dropCurrent(mApp.mProductArray.get(j).mMD.getSN());
												DataManager.dropDfuFile(mApp.mProductArray.get(j).mMD.getType(), mApp.mProductArray.get(j).mMD.getAddress());
												DataManager.dropDfuProduct(mApp.mProductArray.get(j));
											}
										}

										// On l'enlve de la liste connus...
										for (int j = 0; j < mKnownArray.size(); j++) {
											Bundle pi = mKnownArray.get(j);
											String mSN = pi.getString("numeroserie");
											if (mSN.equals(mAssociationToDo.mTblAssocieDissocie[i])) {
												mKnownArray.remove(j);
												break;
											}
										}
									}
								}

								enableTxtAndBtn(true);
								// Et la va y avoir besoin d'une mise  jour du contenu des listes...
								notifyInventory();
							}
						} else {
							// A read reply rebuilds mKnownArray from scratch out of the 8 slots,
							// so the list mirrors the product as it was just read.
							enableTxtAndBtn(true);
							// j'importe mKnownArray
							mKnownArray.clear();
							for (int i = 0; i < 8; i++) {
								if (mApp.getOrgProduct().mMBTA.getSN(i).equals("") == false) {
									Bundle pi = new Bundle(3);
									pi.putString("numeroserie", mApp.getOrgProduct().mMBTA.getSN(i));
									pi.putString("nom", mApp.getOrgProduct().mMBTA.getNom(i));
									pi.putInt("type", mApp.getOrgProduct().mMBTA.getType(i));
									mKnownArray.add(pi);
								}
							}

							// Et la va y avoir besoin d'une mise  jour du contenu des listes...
							notifyInventory();
						}
					} else if (action == 31) {
						if (bGet == false) {
							// A write reply while detection is requested and still running
							// disables the controls and polls again in 5000 ms. If both flags are
							// false, polling stops and the controls unlock; mixed states leave the
							// UI as it is.
							if (mDetectionToDo.mbActiveDetection && mApp.getOrgProduct().mMBSD.getDetectionEnCours()) {
								enableTxtAndBtn(false); // Surtout le bouton annule, on laisse la liste en l'tat.
								mSection1List.setEnabled(false);
								// je reverifie dans 5. secondes pour ne pas matrailler la BL
								mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 5 * 1000);
							} else if (mDetectionToDo.mbActiveDetection == false && mApp.getOrgProduct().mMBSD.getDetectionEnCours() == false) {
								mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
								enableTxtAndBtn(true);
								mSection1List.setEnabled(true);
							}
						} else {
							// On a read reply, a detected product replaces the whole list;
							// otherwise the status is polled again after 5 s.
							if (mApp.getOrgProduct().mMBSD.estProduitDetecte() == true) {
								mSoundPlayer.playSound(true);

								Bundle pi = new Bundle();
								pi.putBoolean("selected", false);
								pi.putString("numeroserie", mApp.getOrgProduct().mMBSD.getDetectedMSN());
								pi.putString("nom", mApp.getOrgProduct().mMBSD.getDetectedNom());
								// Here the type is stored as a String, while bundles built for
								// mKnownArray store it as an int, so readers must use the matching
								// getter.
								pi.putString("type", mApp.getOrgProduct().mMBSD.getDetectedType());

								// La liste ne garde que le dernier produit dtect
								mProductsArray.clear();
								mProductsArray.add(pi);

								// Et la va y avoir besoin d'une mise  jour du contenu des listes...
								mSection1List.invalidateViews();
							} else {
								// je reverifie dans 5. secondes pour ne pas matrailler la BL
								mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 5 * 1000);
							}
						}
					}
				} else { // Erreur
					// A failed name write puts the saved old name back on the original product, so
					// it matches the product again; a failed internet write is no longer pending.
					if (action == 2 && bGet == false) {
						if (mInternetChange == false) {
							mApp.getOrgProduct().mGD.setName(mOldName);
						} else {
							mInternetChange = false;
						}
					}
					// Every failed reply plays the failure sound and marks the product offline,
					// whatever the action was.
					mSoundPlayer.playSound(false);

					setOnLine(false);
					mApp.getOrgProduct().mCD.setOffLine();

					progress.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	/**
	 * Called when a command could not start: it clears both connection flags on the original
	 * product, plays the failure sound and hides progress with GONE, which frees its layout space.
	 */
	private void PBLancementCommande() {
		mApp.getOrgProduct().mCD.setByNet(false);
		mApp.getOrgProduct().mCD.setByWebSrv(false);
		mSoundPlayer.playSound(false);
		progress.setVisibility(View.GONE);
	}

	@Override
	protected void FaisInventaire() {
		boolean bOK = false;

		enableTxtAndBtn(false);
		progress.setVisibility(View.VISIBLE);

		if (mApp.getOrgProduct().mCD.isByNet()) {
			bOK = mApp.getOrgProduct().FaitInventaire(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID());
		} else if (mApp.getOrgProduct().mCD.isByWebSrv()) {
			bOK = mApp.getOrgProduct().FaitInventaire(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID());
		}

		if (bOK == false) {
			PBLancementCommande();
		}
	}

	@Override
	protected void ecritLeNom() {
		boolean bOK = false;

		enableTxtAndBtn(false);
		progress.setVisibility(View.VISIBLE);

		// The old name is kept before the original is overwritten, so the error branch of the
		// handler can restore it if the write fails.
		mNewName = mApp.getCpyProduct().mGD.getName();
		mOldName = mApp.getOrgProduct().mGD.getName();
		mApp.getOrgProduct().mGD.setName(mNewName);

		if (mApp.getOrgProduct().mCD.isByNet()) {
			bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), "nom");
		} else if (mApp.getOrgProduct().mCD.isByWebSrv()) {
			bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), "nom");
		}

		if (bOK == false) {
			PBLancementCommande();
		}
	}

	@Override
	protected void ecritParametresInternet() {
		boolean bOK = false;

		progress.setVisibility(View.VISIBLE);
		enableTxtAndBtn(false);

		if (mApp.getOrgProduct().mCD.isByNet()) {
			// Uses the same EcritNom call as ecritLeNom, with the selector "internet" instead of
			// "nom".
			bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), "internet");
		} else if (mApp.getOrgProduct().mCD.isByWebSrv()) {
			bOK = mApp.getOrgProduct().EcritNom(mHttpHandler, true, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), "internet");
		}

		if (bOK == false) {
			PBLancementCommande();
		}
	}

	@Override
	protected void Dissocie() {
		boolean bOK = false;

		// A fresh object keeps serials from an earlier command from ending up in this table.
		mAssociationToDo = new CommandeAssociation();
		mAssociationToDo.mbAssociation = false;
		// The selection is copied into the fixed table without a bound check against its size.
		for (int i = 0; i < mSelectedArray.size(); i++) {
			mAssociationToDo.mTblAssocieDissocie[i] = mSelectedArray.get(i);
		}

		if (mApp.getOrgProduct().mCD.isByNet()) {
			bOK = mApp.getOrgProduct().Associe(mHttpHandler, false, WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(), mAssociationToDo);
		}

		if (bOK == false) {
			PBLancementCommande();
		}
	}

	@Override
	public void clickInfo() {
		Intent infoIntent = new Intent(this, InfoHTTPNGActivity.class);
		startActivityForResult(infoIntent, 4041);
		// Animation
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

}
