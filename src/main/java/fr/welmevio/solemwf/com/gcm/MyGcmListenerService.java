/*
 * Receives GCM push messages and acts on them in two ways. A JSON "payload" that names an action
 * and a module id starts a server fetch for that module. An "alert" string becomes a system
 * notification. The fetch handlers merge server data into the stored product, into the separate
 * "current" copy from DataManager, and into the products App holds for display (OrgProduct,
 * CpyProduct, LastProduct). Each handler then posts an "updateModule" MessageEvent on EventBus.
 */
package fr.welmevio.solemwf.com.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmListenerService;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.com.MessageEvent;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GCM library creates this service, and onCreate runs before any message arrives; every
 * handler below depends on the two fields set there.
 */
public class MyGcmListenerService extends GcmListenerService {

	private static final String TAG = "MyGcmListenerService";
	/**
	 * Set to the service itself in onCreate and used as the Context for requests, preferences and
	 * notifications.
	 */
	private Context 				mContext;
	/**
	 * Static, and fetched again from the system each time sendNotification shows a notification.
	 */
	private static NotificationManager	mNotificationManager;

	/**
	 * Application object holding the displayed products and the flags the response handlers set
	 * (pushHasBeenReceived, OLToRefresh).
	 */
	private App						mApp;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// The cast assumes the application class is App; both response handlers read mApp.
		mApp = (App) getApplication();
	}

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 *             For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		org.json.JSONObject dObj;

		// A null bundle ignores the whole message, including any alert.
		if (data != null) {
			Log.e("data:", data.toString());
			// Fallback object: if the payload is absent or not valid JSON, the parse below throws
			// and dObj stays empty, so the action is empty and no fetch starts.
			dObj = new JSONObject();
			try {
				dObj = new JSONObject(data.getString("payload", ""));

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			final String action = dObj.optString("action");
			if (!action.isEmpty()) {
				// A final copy is needed because dObj is assigned twice, so the anonymous Runnable
				// cannot capture it directly.
				final JSONObject finalPayload = dObj;
			    // GcmListenerService calls onMessageReceived on a background thread; posting to
			    // the main looper runs the product lookup and request queueing on the UI thread.
			    new Handler(getMainLooper()).post(
			    	new Runnable() {
			    		@Override
			    		public void run() {
							// Only these two action names are handled; any other non-empty action
							// is posted but does nothing.
							if (action.equals("updatedModulePrograms")) {
								String moduleId = finalPayload.optString("module");
								if (!moduleId.isEmpty()) {
									Product productToUse = null;
									// Matching is by server module id, not serial number; the
									// first match in DataManager's ordered list wins, and an
									// unknown id ends handling without a request.
									ArrayList<Product> sortedProducts = DataManager.getAllProductsInOrder();
									for (Product localProduct: sortedProducts) {
										if (localProduct.mMD.getIdIJC().equals(moduleId)) {
											productToUse = localProduct;
											break;
										}
									}
									if (productToUse != null) {
										getModulePrograms(productToUse);
									}
								}
							}
							else if (action.equals("updatedModule")) {
								// Same lookup as above, but a match fetches the module's
								// characteristics instead of its programs.
								String moduleId = finalPayload.optString("module");
								if (!moduleId.isEmpty()) {
									Product productToUse = null;
									ArrayList<Product> sortedProducts = DataManager.getAllProductsInOrder();
									for (Product localProduct: sortedProducts) {
										if (localProduct.mMD.getIdIJC().equals(moduleId)) {
											productToUse = localProduct;
											break;
										}
									}
									if (productToUse != null) {
										getModule(productToUse);
									}
								}
							}
			    		}
			    	});
			}

			// Handled independently of the action, so one message can both trigger a fetch and
			// show a notification.
			String message = data.getString("alert");
			if (message != null) {
				sendNotification(message);
			}
		}
	}

	/**
	 * Queues a request for the module's program list, authorized with the stored token; the
	 * listener merges the returned programs into the local copies, then into the displayed
	 * products.
	 */
	private void getModulePrograms(final Product productToUse) {
	    WebRequest wr = WebConstants.createWebRequest(
	    												(App) mContext.getApplicationContext(),
	    												14,
	    												new Response.Listener<JSONObject>() {

															@Override
															public void onResponse(JSONObject response) {

																JSONObject jo, params;
																int programType;
																Product localProduct;
																IrrigationProgram irrigationProgram;
																RelayLine relayLine;
																// Number of slots the programs array may fill,
																// chosen from the product type once an array
																// arrives.
																int maxProgramsForProduct = 1;
																long lastLocalSentAt, lastServerSentAt;
																boolean hasBeenSent = false;
																boolean currentAlreadyExist = false;
																boolean messageToShow = false;
																boolean saveCurrent = false;

																// A response carrying an err field is dropped
																// without changes.
																if (response.opt("err") == null) {
																	// Prefers the current copy for this serial number
																	// and falls back to the stored product;
																	// currentAlreadyExist records which was loaded, so
																	// the right copy is saved later.
																	localProduct = DataManager.loadCurrentProduct(productToUse.mMD.getSN());
																	if (localProduct == null)
																		localProduct = DataManager.loadProduct(productToUse.mMD.getType(), productToUse.mMD.getSN());
																	else
																		currentAlreadyExist = true;
																	if (localProduct != null) {
																		localProduct.getProgrammingLastUpdatedAt();
																		// Taken before the response timestamps are applied,
																		// so it can be compared with the server's sent time
																		// below.
																		lastLocalSentAt = localProduct.getProgrammingLastSentAt();
																		JSONArray ja = response.optJSONArray("programs");
																		if (ja != null) {
																			// Types 66 and 67 use four slots, which the code
																			// fills as relay lines; other types use twelve
																			// irrigation programs. Server entries past the cap
																			// are ignored.
																			if ((localProduct.mMD.getType() == 66) || (localProduct.mMD.getType() == 67))
																				maxProgramsForProduct = 4;
																			else
																				maxProgramsForProduct = 12;
																			for (int i = 0; (i < ja.length()) && (i < maxProgramsForProduct); i++) {
																				if ((jo = ja.optJSONObject(i)) != null) {
																					if ((params = jo.optJSONObject("programCharacteristics")) != null) {
																						programType = params.optInt("programType");
																						// Filters by what the product holds: type 0 is
																						// skipped, type 2 is skipped when the product has
																						// irrigation data, and any other type is skipped
																						// when it has relay data. Example: a product with
																						// mRD receiving type 1 fails the third test, so that
																						// slot is left as is.
																						if ((programType != 0) &&
																							((localProduct.mID == null) || (programType != 2)) &&
																							((localProduct.mRD == null) || (programType == 2))) { // RD ne gère que les programmes relayé
																							switch (programType) {
																								case 1:
																									irrigationProgram = new IrrigationProgram();
																									irrigationProgram.jsonIJCDecode(jo);
																									// Slot i takes array entry i, so entry order on the
																									// server decides which local program is overwritten;
																									// saveCurrent is raised only when the decoded
																									// program differs.
																									if (localProduct.mID.mPrograms[i].isDifferent(irrigationProgram))
																										saveCurrent = true;
																									irrigationProgram.copyFieldsToProgram(localProduct.mID.mPrograms[i]);
																									localProduct.mID.mPrograms[i].setId(irrigationProgram.getId());
																									break;
																								case 2:
																									relayLine = new RelayLine();
																									relayLine.jsonIJCDecode(jo);
																									// Same slot-by-index rule as above, for relay lines.
																									if (localProduct.mRD.mLines[i].isDifferent(relayLine))
																										saveCurrent = true;
																									relayLine.copyFieldsTo(localProduct.mRD.mLines[i]);
																									localProduct.mRD.mLines[i].setId(relayLine.getId());
																								 break;
																							}
																						}
																					}
																				}
																			}
																			// Slots the server no longer lists are cleared and
																			// given an empty id. Example: type 66 with 3 entries
																			// resets slot 3, and a twelve-slot product with 5
																			// entries resets slots 5 to 11. When the array is at
																			// least as long as the cap, this loop does not run.
																			for (int i = ja.length(); i < maxProgramsForProduct; i++) {
																				if ((localProduct.mMD.getType() == 66) || (localProduct.mMD.getType() == 67)) {
																					localProduct.mRD.mLines[i].doReset();
																					localProduct.mRD.mLines[i].setId("");
																					saveCurrent = true;
																				}
																				else {
																					localProduct.mID.mPrograms[i].resetAll();
																					localProduct.mID.mPrograms[i].setId("");
																					saveCurrent = true;
																				}
																			}
																		}
																		// An empty or missing timestamp keeps the local
																		// value.
																		if (!response.optString("programmingUpdatedAt", "").isEmpty())
																			localProduct.mGD.setProgrammingUpdatedAt(response.optString("programmingUpdatedAt", ""));
																		if (!response.optString("programmingSentAt", "").isEmpty())
																			localProduct.mGD.setProgrammingSentAt(response.optString("programmingSentAt", ""));
																		// Read after the server timestamps are applied, so
																		// it reflects the server's sent time whenever one
																		// was given.
																		lastServerSentAt = localProduct.getProgrammingLastSentAt();
																		// Example: a sent time of 2000 ms and an update time
																		// of 1000 ms give hasBeenSent true; equal values
																		// give false.
																		if (lastServerSentAt > localProduct.getProgrammingLastUpdatedAt())
																			hasBeenSent = true;
																		// Only a send newer than the one known locally
																		// overwrites the stored product. The product is
																		// reloaded, receives the programs, ids and both
																		// timestamps, and is saved. The current copy is
																		// re-saved only if one already existed, so none is
																		// created here.
																		if (hasBeenSent && (lastServerSentAt > lastLocalSentAt)) {
																			Product olderProduct = DataManager.loadProduct(productToUse.mMD.getType(), productToUse.mMD.getSN());
																			if (localProduct.mID != null) {
																				localProduct.mID.copyFieldsTo(olderProduct.mID);
																				for (int i = 0; (i < localProduct.mID.mPrograms.length) && (i < olderProduct.mID.mPrograms.length); i++) {
																					olderProduct.mID.mPrograms[i].setId(localProduct.mID.mPrograms[i].getId());
																				}

																			} else if (localProduct.mRD != null) {
																				localProduct.mRD.copyFieldsTo(olderProduct.mRD);
																				for (int i = 0; (i < localProduct.mRD.mLines.length) && (i < olderProduct.mRD.mLines.length); i++) {
																					olderProduct.mRD.mLines[i].setId(localProduct.mRD.mLines[i].getId());
																				}
																			}
																			olderProduct.mGD.setProgrammingUpdatedAt(localProduct.mGD.getProgrammingUpdatedAt());
																			olderProduct.mGD.setProgrammingSentAt(localProduct.mGD.getProgrammingSentAt());
																			DataManager.saveProduct(olderProduct);
																			if (currentAlreadyExist)
																				DataManager.saveCurrent(localProduct);
																		} else if (saveCurrent) {
																			// Otherwise the merged copy is saved as current only
																			// if some slot changed or was reset.
																			DataManager.saveCurrent(localProduct);
																		}
																		// Once the loaded copy counts as sent, its separate
																		// current copy is removed.
																		if (localProduct.dataHasBeenSent())
																			DataManager.dropCurrent(localProduct.mMD.getSN());
																		// Si on reçoit une mise à jour de la programmation du module affiché (OrgProduct, CpyProduct, LastProduct)
																		if ((mApp.getOrgProduct() != null) && (mApp.getOrgProduct().mMD.getIdIJC().equals(localProduct.mMD.getIdIJC()))) {
																			// Tells the App that a push updated the displayed
																			// module. OrgProduct is then refreshed from the
																			// stored product, keeping its own station names.
																			mApp.pushHasBeenReceived = true;
																			if (mApp.getOrgProduct() != null) {
																				Product olderProduct = DataManager.loadProduct(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getSN());
																				if ((mApp.getOrgProduct().mID != null) && (olderProduct.mID != null)) {
																					olderProduct.mID.copyFieldsWithoutStationsNameTo(mApp.getOrgProduct().mID);
																					for (int i = 0; (i < mApp.getOrgProduct().mID.mPrograms.length) && (i < olderProduct.mID.mPrograms.length); i++) {
																						mApp.getOrgProduct().mID.mPrograms[i].setId(olderProduct.mID.mPrograms[i].getId());
																					}
																				} else if ((mApp.getOrgProduct().mRD != null) && (olderProduct.mRD != null)) {
																					olderProduct.mRD.copyFieldsTo(mApp.getOrgProduct().mRD);
																					for (int i = 0; (i < mApp.getOrgProduct().mRD.mLines.length) && (i < olderProduct.mRD.mLines.length); i++) {
																						mApp.getOrgProduct().mRD.mLines[i].setId(localProduct.mRD.mLines[i].getId());
																					}
																				}
																				mApp.getOrgProduct().mGD.setProgrammingUpdatedAt(olderProduct.mGD.getProgrammingUpdatedAt());
																				mApp.getOrgProduct().mGD.setProgrammingSentAt(olderProduct.mGD.getProgrammingSentAt());
																			}
																			// CpyProduct is matched by serial number. If a
																			// current copy exists, it becomes LastProduct; when
																			// its programming differs from CpyProduct, it is
																			// copied in and messageToShow is set. Otherwise
																			// CpyProduct is reset from OrgProduct without
																			// raising the message.
																			if ((mApp.getCpyProduct() != null) && (mApp.getCpyProduct().mMD.getSN().equals(localProduct.mMD.getSN()))) {
																				mApp.setLastProduct(DataManager.loadCurrentProduct(mApp.getOrgProduct().mMD.getSN()));
																				if (mApp.getLastProduct() != null) {
																					if (mApp.getCpyProduct().mID != null) {
																						if (mApp.getCpyProduct().mID.isProgrammingDifferent(mApp.getLastProduct().mID)) {
																							messageToShow = true;
																							mApp.getLastProduct().mID.copyFieldsWithoutStationsNameTo(mApp.getCpyProduct().mID);
																						}
																						for (int i = 0; (i < mApp.getLastProduct().mID.mPrograms.length) && (i < mApp.getCpyProduct().mID.mPrograms.length); i++) {
																							mApp.getCpyProduct().mID.mPrograms[i].setId(mApp.getLastProduct().mID.mPrograms[i].getId());
																						}
																					} else if (mApp.getCpyProduct().mRD != null) {
																						if (mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getLastProduct().mRD)) {
																							messageToShow = true;
																							mApp.getLastProduct().mRD.copyFieldsTo(mApp.getCpyProduct().mRD);
																						}
																						for (int i = 0; (i < mApp.getLastProduct().mRD.mLines.length) && (i < mApp.getCpyProduct().mRD.mLines.length); i++) {
																							mApp.getCpyProduct().mRD.mLines[i].setId(mApp.getLastProduct().mRD.mLines[i].getId());
																						}
																					}
																				} else {
																					if (mApp.getCpyProduct().mID != null) {
																						mApp.getOrgProduct().mID.copyFieldsWithoutStationsNameTo(mApp.getCpyProduct().mID);
																						for (int i = 0; (i < mApp.getOrgProduct().mID.mPrograms.length) && (i < mApp.getCpyProduct().mID.mPrograms.length); i++) {
																							mApp.getCpyProduct().mID.mPrograms[i].setId(mApp.getOrgProduct().mID.mPrograms[i].getId());
																						}
																					} else if (mApp.getCpyProduct().mRD != null) {
																						mApp.getOrgProduct().mRD.copyFieldsTo(mApp.getCpyProduct().mRD);
																						for (int i = 0; (i < mApp.getOrgProduct().mRD.mLines.length) && (i < mApp.getCpyProduct().mRD.mLines.length); i++) {
																							mApp.getCpyProduct().mRD.mLines[i].setId(mApp.getOrgProduct().mRD.mLines[i].getId());
																						}
																					}
																				}
																				// CpyProduct always ends with OrgProduct's
																				// timestamps in this branch.
																				mApp.getCpyProduct().mGD.setProgrammingUpdatedAt(mApp.getOrgProduct().mGD.getProgrammingUpdatedAt());
																				mApp.getCpyProduct().mGD.setProgrammingSentAt(mApp.getOrgProduct().mGD.getProgrammingSentAt());
																			}
																			// For types 66 and 67, OLToRefresh is true only when
																			// no LastProduct is held and OrgProduct has been
																			// sent. Example: a null LastProduct with
																			// dataHasBeenSent true gives true; every other case
																			// gives false.
																			if ((mApp.getOrgProduct().mMD.getType() == 66) || (mApp.getOrgProduct().mMD.getType() == 67)) {
																				if ((mApp.getLastProduct() == null) && mApp.getOrgProduct().dataHasBeenSent())
																					mApp.OLToRefresh = true;
																				else
																					mApp.OLToRefresh = false;
																			}
																		}
																		// Posted whenever a product was loaded, even when
																		// nothing changed; messageToShow is true only when
																		// CpyProduct's data was replaced.
																		EventBus.getDefault().post(new MessageEvent("updateModule", localProduct.mMD.getIdIJC(), messageToShow));
																	}
																}
															}
													    },
													   new Response.ErrorListener() {
													   		// Network errors leave the stored and displayed
													   		// products unchanged.
													   		@Override
															public void onErrorResponse(VolleyError error) {
															}
													   });
		HashMap<String, String> headers = new HashMap<>();
		// The Authorization value is the token kept in the preferences file named by the App key;
		// without a stored token the header is sent empty.
		headers.put("Authorization", mContext.getSharedPreferences(((App) mContext.getApplicationContext()).getKey(), Context.MODE_PRIVATE).getString("token", ""));
		wr.addHeaders(headers);

		JSONObject jo = new JSONObject();
		try {
			// This request names the module under "id"; the characteristics request uses "module".
			jo.put("id", productToUse.mMD.getIdIJC());
		} catch (JSONException e) {}
		wr.addParams(jo);
		((App) mContext.getApplicationContext()).addToRequestQueue(wr);
	}

	/**
	 * Queues a request for the module's characteristics and merges the name, station names and
	 * location, following the same steps as getModulePrograms: pick a local copy, compare
	 * timestamps, save, then update the displayed products.
	 */
	private void getModule(final Product productToUse) {
	    WebRequest wr = WebConstants.createWebRequest(
	    												(App) mContext.getApplicationContext(),
	    												28,
	    												new Response.Listener<JSONObject>() {

															@Override
															public void onResponse(JSONObject r) {
																long 		localSentAt, updatedAt;
																boolean  	hasBeenSent = false;
																String 		tmpString;
																Product 	serverProduct;
																Product 	localProduct;
																JSONArray 	stationNameArray;
																boolean 	dataHasChanged = false;
																boolean 	currentAlreadyExist = false;
																boolean 	messageToShow = false;
																Product 	newProduct;

																if (r.opt("err") == null) {
																	serverProduct = DataManager.convertIJCModuleToProduct(r);
																	// Location is taken from the server only when it is
																	// set there; productToUse is saved either way,
																	// before the current copy is loaded.
																	if (serverProduct.mGD.isLocationSet()) {
																		productToUse.mGD.setLocationLabel(serverProduct.mGD.getLocationLabel());
																		productToUse.mGD.setLatitude(serverProduct.mGD.getLatitude());
																		productToUse.mGD.setLongitude(serverProduct.mGD.getLongitude());
																	}
																	DataManager.saveProduct(productToUse);
																	localProduct = DataManager.loadCurrentProduct(productToUse.mMD.getSN());
																	if (localProduct == null)
																		localProduct = DataManager.loadProduct(productToUse.mMD.getType(), productToUse.mMD.getSN());
																	else
																		currentAlreadyExist = true;
																	if (localProduct != null) {
																		// Local sent time, captured before the response
																		// timestamps overwrite it below.
																		localSentAt = WFBLUtils.getDateMillis(localProduct.mGD.getSentAt());
																		// Example: a sentAt of 2000 ms and a realyUpdatedAt
																		// of 1000 ms give hasBeenSent true; equal values
																		// give false.
																		if (WFBLUtils.getDateMillis(r.optString("sentAt")) > WFBLUtils.getDateMillis(r.optString("realyUpdatedAt")))
																			hasBeenSent = true;
																		updatedAt = WFBLUtils.getDateMillis(r.optString("realyUpdatedAt"));
																		// A zero update time skips the name merge and leaves
																		// both local timestamps untouched.
																		if (updatedAt != 0) {
																			// Names are taken only when the local copy was
																			// updated before the server's time; an empty server
																			// name never blanks a local one.
																			if (WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt()) < updatedAt) {
																				tmpString = r.optString("name");
																				if (!tmpString.isEmpty()) {
																					if (!tmpString.equals(localProduct.mGD.getName())) {
																						localProduct.mGD.setName(tmpString);
																						dataHasChanged = true;
																					}
																				}
																				stationNameArray = r.optJSONArray("stationsName");
																				if (stationNameArray != null) {
																					// Entries past the product's station count are
																					// ignored, and so is the whole array for a product
																					// without irrigation data.
																					for (int i = 0; i < stationNameArray.length(); i++) {
																						if ((localProduct.mID != null) && (i < localProduct.mID.mStations.length)) {
																							tmpString= stationNameArray.optString(i);
																							if (!tmpString.isEmpty()) {
																								if (!tmpString.equals(localProduct.mID.mStations[i].getName())) {
																									localProduct.mID.mStations[i].setName(tmpString);
																									dataHasChanged = true;
																								}
																							}
																						}
																					}
																				}
																			}
																			// Timestamps are taken whenever the server update
																			// time is non-zero, even when the local copy was
																			// newer and kept its own names.
																			localProduct.mGD.setSentAt(r.optString("sentAt"));
																			localProduct.mGD.setUpdatedAt(r.optString("realyUpdatedAt"));
																		}
																		// As with programs, only a server send newer than
																		// the local one overwrites the stored product's
																		// name, station names and timestamps; the current
																		// copy is re-saved only if it already existed.
																		if (hasBeenSent && (WFBLUtils.getDateMillis(r.optString("sentAt")) > localSentAt)) {
																			Product olderProduct = DataManager.loadProduct(productToUse.mMD.getType(), productToUse.mMD.getSN());
																			olderProduct.mGD.setName(localProduct.mGD.getName());
																			if (localProduct.mID != null) {
																				for (int i = 0; (i < localProduct.mID.mStations.length) && (i < olderProduct.mID.mStations.length); i++) {
																					olderProduct.mID.mStations[i].setName(localProduct.mID.mStations[i].getName());
																				}
																			}
																			olderProduct.mGD.setSentAt(localProduct.mGD.getSentAt());
																			olderProduct.mGD.setUpdatedAt(localProduct.mGD.getUpdatedAt());
																			DataManager.saveProduct(olderProduct);
																			if (currentAlreadyExist)
																				DataManager.saveCurrent(localProduct);
																		} else if (dataHasChanged) {
																			DataManager.saveCurrent(localProduct);
																		}
																		// Once the loaded copy counts as sent, its current
																		// copy is removed.
																		if (localProduct.dataHasBeenSent())
																			DataManager.dropCurrent(localProduct.mMD.getSN());
																		// Si on reçoit une mise à jour des caractéristiques du module affiché (OrgProduct, CpyProduct, LastProduct)
																		if ((mApp.getOrgProduct() != null) && (mApp.getOrgProduct().mMD.getIdIJC().equals(localProduct.mMD.getIdIJC()))) {
																			// OrgProduct takes the name, station names and
																			// timestamps of the stored product just saved, and
																			// takes the location from the merged copy when one
																			// is set.
																			mApp.pushHasBeenReceived = true;
																			newProduct = DataManager.loadProduct(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getSN());
																			mApp.getOrgProduct().mGD.setName(newProduct.mGD.getName());
																			if (localProduct.mGD.isLocationSet()) {
																				mApp.getOrgProduct().mGD.setLocationLabel(localProduct.mGD.getLocationLabel());
																				mApp.getOrgProduct().mGD.setLatitude(localProduct.mGD.getLatitude());
																				mApp.getOrgProduct().mGD.setLongitude(localProduct.mGD.getLongitude());
																			}
																			if ((mApp.getOrgProduct().mID != null) && (newProduct.mID != null))
																				newProduct.mID.copyStationsNameTo(mApp.getOrgProduct().mID);
																			mApp.getOrgProduct().mGD.setUpdatedAt(newProduct.mGD.getUpdatedAt());
																			mApp.getOrgProduct().mGD.setSentAt(newProduct.mGD.getSentAt());
																			// CpyProduct takes its name and station names from
																			// the current copy when one exists, setting
																			// messageToShow on any difference. Otherwise it
																			// copies them from OrgProduct with no message.
																			if ((mApp.getCpyProduct() != null) && (mApp.getCpyProduct().mMD.getSN().equals(localProduct.mMD.getSN()))) {
																				mApp.setLastProduct(DataManager.loadCurrentProduct(mApp.getOrgProduct().mMD.getSN()));
																				if (mApp.getLastProduct() != null) {
																					if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getLastProduct().mGD.getName())) {
																						messageToShow = true;
																						mApp.getCpyProduct().mGD.setName(mApp.getLastProduct().mGD.getName());
																					}
																					if ((mApp.getCpyProduct().mID != null) && (mApp.getCpyProduct().mID.areStationsNameDifferent(mApp.getLastProduct().mID))) {
																						messageToShow = true;
																						mApp.getLastProduct().mID.copyStationsNameTo(mApp.getCpyProduct().mID);
																					}
																					mApp.getCpyProduct().mGD.setUpdatedAt(mApp.getLastProduct().mGD.getUpdatedAt());
																					mApp.getCpyProduct().mGD.setSentAt(mApp.getLastProduct().mGD.getSentAt());
																				} else {
																					mApp.getCpyProduct().mGD.setName(mApp.getOrgProduct().mGD.getName());
																					if (mApp.getCpyProduct().mID != null)
																						mApp.getOrgProduct().mID.copyStationsNameTo(mApp.getCpyProduct().mID);
																					mApp.getCpyProduct().mGD.setUpdatedAt(mApp.getOrgProduct().mGD.getUpdatedAt());
																					mApp.getCpyProduct().mGD.setSentAt(mApp.getOrgProduct().mGD.getSentAt());
																				}
																			}
																			if ((mApp.getOrgProduct().mMD.getType() == 66) || (mApp.getOrgProduct().mMD.getType() == 67)) {
																				if ((mApp.getLastProduct() == null) && mApp.getOrgProduct().dataHasBeenSent())
																					mApp.OLToRefresh = true;
																				else
																					mApp.OLToRefresh = false;
																			}
																		}
																		// Posted whenever a product was loaded; listeners
																		// get the module id and whether CpyProduct was
																		// changed.
																		EventBus.getDefault().post(new MessageEvent("updateModule", localProduct.mMD.getIdIJC(), messageToShow));
																	}
																}
															}
													   },
													   new Response.ErrorListener() {

															// Network errors leave the stored and displayed
															// products unchanged.
															@Override
															public void onErrorResponse(VolleyError error) {
															}
													   });
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", mContext.getSharedPreferences(((App) mContext.getApplicationContext()).getKey(), Context.MODE_PRIVATE).getString("token", ""));
		wr.addHeaders(headers);
		JSONObject jo = new JSONObject();
		try {
			// This request names the module under "module".
			jo.put("module", productToUse.mMD.getIdIJC());
		} catch (JSONException e) {}
		wr.addParams(jo);
		((App) mContext.getApplicationContext()).addToRequestQueue(wr);
	}

	/**
	 * Create and show a simple notification containing the received GCM message.
	 *
	 * @param data GCM message received.
	 */
	public void sendNotification(String data) {
    	// The alert may be a JSON object with title and body, or plain text; plain text becomes
    	// the body under the app name. Example: "Hello" fails to parse, so the body is "Hello" and
    	// the title is the app name.
    	String alert = "", title = "";
    	JSONObject json;
    	JSONArray titleArray, locArray;

		json = null;
		titleArray = locArray = new JSONArray();
		try {
			json = new JSONObject(data.toString());
	    	title = json.optString("title");
	    	alert = json.optString("body");
			titleArray = json.optJSONArray("title-loc-args");
			locArray = json.optJSONArray("loc-args");
		} catch (JSONException e) {
			if (!data.isEmpty()) {
				alert = data;
				title = getResources().getString(R.string.app_name);
			}
		}
		// Nothing is shown when the body is empty, for instance JSON with no body field.
		if (!alert.isEmpty()) {
			if (title.isEmpty())
				title = getResources().getString(R.string.app_name);
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder;
			mBuilder = new NotificationCompat.Builder(mContext);
			mBuilder.setSmallIcon(R.drawable.notification_icon);
		    mBuilder.setColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(alert);
			Intent resultIntent = new Intent(this, MainActivity.class);

			// CLEAR_TOP reuses a MainActivity already in the task and removes the activities above
			// it.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent, which is updated in place.
			PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(
			    this,
			    0,
			    resultIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);

			mBuilder.setContentIntent(resultPendingIntent);
			// Green LED, 1000 ms on and 5000 ms off.
			mBuilder.setLights(ContextCompat.getColor(this, R.color.welmevio_green), 1000, 5000);
			mBuilder.setTicker(alert);
			// Tapping the notification dismisses it.
			mBuilder.setAutoCancel(true);

			// Seconds since the epoch, reduced modulo Integer.MAX_VALUE so the int cast cannot
			// overflow. Example: 1000000000500 ms gives 1000000000. Two notifications in the same
			// second share an id, so the later one replaces the earlier.
			int notifyID = (int)(new Date().getTime() / 1000L % Integer.MAX_VALUE);

	        // -1 sets every default flag: sound, vibration and lights.
	        mBuilder.setDefaults(-1);
        	Notification notif = mBuilder.build();

			mNotificationManager.notify(notifyID, notif);
		}
	}
}
