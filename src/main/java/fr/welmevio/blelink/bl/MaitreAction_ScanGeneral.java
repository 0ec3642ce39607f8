/*
 * Turns Bluetooth LE advertisements seen during a scan into product reports, which it sends to a
 * Handler as Android messages. Both scan callbacks take the complete name and a UUID from the
 * advertisement record and map the UUID to a product type code. They drop any record with no name
 * or with type 0. The first sighting of a type/address pair, tracked in mCheckList, sends message
 * what=1 with full details, and later sightings send what=2 with only address and RSSI. A
 * constructor type of 0 reports every recognised product; otherwise only records with the wanted
 * UUID, or DFU records whose name equals mNomDFU, are reported as new.
 */
package fr.welmevio.blelink.bl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.blelink.bl.bases.BLEUtilitaires;
import fr.welmevio.blelink.bl.bases.BaseAction_Scan;

import java.util.ArrayList;
import java.util.UUID;

	public class MaitreAction_ScanGeneral extends BaseAction_Scan {

		/**
		 * Holds keys of the form type + "/" + device address, for example "82/" followed by the
		 * address. IsInListe fills it, and the constructor and initialiseResultat empty it.
		 */
		private ArrayList<String> mCheckList = new ArrayList<String>();
		/**
		 * The UUID a filtered scan must match. When it is null, every recognised product is
		 * reported.
		 */
		private UUID mWantedUUID;
		/**
		 * The client code passed to BleUUID on each lookup, so the UUID set it chooses follows the
		 * client.
		 */
		private int mCodeClient;
		/**
		 * A type of 0 selects the scan-all mode with the "DFU-" prefix. Any other type resolves
		 * the UUID and the exact DFU name through nomDFU. A type outside 82, 226, 34 and 66 leaves
		 * mWantedUUID null, so the scan behaves as scan-all.
		 */
		public MaitreAction_ScanGeneral (Context context, Handler orgHandler, int mTypeToScan, int dureeScan, int codeClient) {
			super(context, orgHandler, dureeScan);
			mCheckList.clear();
			mCodeClient = codeClient;
			if (mTypeToScan != 0) {
				donneUUIDToScan(mTypeToScan, codeClient);
				mNomDFU = nomDFU(mTypeToScan);
			} else {
				mWantedUUID = null;
				mNomDFU = "DFU-";
			}
		}

		/**
		 * When the scan time runs out, this sends a fixed notification through
		 * BLEUtilitaires.notifieDfuDevice.
		 */
		@Override
		protected void notificationHorsTemps () {
			BLEUtilitaires.notifieDfuDevice(mOrgHandler, 50, 1, 0, null);
		}

		/**
		 * Empties the seen list, so each type/address pair met afterwards goes through
		 * notifieNouveauProduit once more.
		 */
		@Override
		protected void initialiseResultat() {
			mCheckList.clear();
		}

		/**
		 * Maps a type code to the UUID that identifies it. For example, 226 with client code 8
		 * gives getUUID_BL_IP_2, and 226 with any other code gives getUUID_BL_IP.
		 */
		private void donneUUIDToScan(int typeToScan, int codeClient) {
			BleUUID bleUUID = new BleUUID (codeClient);
			mWantedUUID = null;
			if (typeToScan == 82)
				mWantedUUID = bleUUID.getUUID_BL_NR();
			else if (typeToScan == 226) {
				// Client code 8 advertises the alternate IP UUID
				if (codeClient == 8)
					mWantedUUID = bleUUID.getUUID_BL_IP_2();
				else 
					mWantedUUID = bleUUID.getUUID_BL_IP();
			} else if (typeToScan == 34)
				mWantedUUID = bleUUID.getUUID_BL_IS();
			else if (typeToScan == 66)
				mWantedUUID = bleUUID.getUUID_BL_OL();
		}

		/**
		 * The reverse of donneUUIDToScan: both IP UUIDs give 226, and the DFU UUID hands the
		 * decision to typeFromDFUName using the advertised name. Any other UUID gives 0, which the
		 * callers discard. Because equals is called on uuid, uuid must not be null here.
		 */
		private int productTypeFromAdvertise(UUID uuid, int codeClient, String name) {
			BleUUID bleUUID = new BleUUID(codeClient);
			int type = 0;
			if (uuid.equals(bleUUID.getUUID_BL_NR())) {
				type = 82;
			}
			else if (uuid.equals(bleUUID.getUUID_BL_IP())) {
				type = 226;
			}
			else if (uuid.equals(bleUUID.getUUID_BL_IP_2())) {
				type = 226;
			}
			else if (uuid.equals(bleUUID.getUUID_BL_IS())) {
				type = 34;
			}
			else if (uuid.equals(bleUUID.getUUID_BL_OL())) {
				type = 66;
			}
			else if (uuid.equals(BleUUID.UUID_WELMEVIO_DFU)) {
				type = typeFromDFUName(name);
			}
			return type;
		}

		@Override
		protected void traiteAdvertisement(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String nomStr = BLEUtilitaires.getWholeName(scanRecord);
			UUID uuid = BLEUtilitaires.extractUuid(scanRecord);
			if (nomStr != null) {
					int type = productTypeFromAdvertise(uuid, mCodeClient, nomStr);
					if (type != 0) {
						// Trimming happens only after the type lookup, so typeFromDFUName receives
						// the untrimmed name.
						nomStr = nomStr.trim();
						// IsInListe both tests and records the pair. A device that fails the
						// filter below is still recorded, so its next sighting goes to
						// notifieAncienProduit.
						if (!IsInListe(type,device.getAddress())) {
							if (mWantedUUID == null) {	// Scanner tous les produuits
								BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
											newDevice.mAdresse=device.getAddress();
											newDevice.mRssi=rssi;
											newDevice.mBLEDevice=device;
											// A DFU advertisement keeps its full name and is never
											// marked as installing.
											if (nomStr.contains("DFU-") && uuid.equals(BleUUID.UUID_WELMEVIO_DFU)) {
												newDevice.mbIsInDFU=true;
												newDevice.mbIsInInstall=false;
												newDevice.mName=nomStr;
											} else {
												newDevice.mbIsInDFU=false;
												 // The last character of a normal name is a mode
												 // flag. For example, "ABC12I" gives the name "ABC12"
												 // with install true, and "ABC12X" gives "ABC12" with
												 // install false. An empty name is kept as it is, and
												 // mbIsInInstall keeps its default.
												 if (nomStr.length()<1)
								  				     newDevice.mName = nomStr;
								  			     else {
								  				   newDevice.mName = nomStr.substring(0,nomStr.length()-1);
								  			       if (nomStr.substring(nomStr.length()-1).equalsIgnoreCase("I"))
								  				      newDevice.mbIsInInstall=true;
								  			       else
								  				      newDevice.mbIsInInstall=false;				  			    
								  			     }
											}
											newDevice.mType = type;
											notifieNouveauProduit(newDevice); 
							} else {
							   // In filtered mode, a DFU device counts only if its trimmed name
							   // equals mNomDFU exactly, not just shares the prefix.
							   if (mNomDFU.equals(nomStr) &&  uuid.equals(BleUUID.UUID_WELMEVIO_DFU) ) { 
												    BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
												    newDevice.mAdresse=device.getAddress();
												    newDevice.mbIsInDFU=true;
												    newDevice.mName = nomStr;
												    newDevice.mbIsInInstall=false;				  			    
												    newDevice.mRssi=rssi;
												    newDevice.mBLEDevice=device;
												    newDevice.mType = type;	
												    notifieNouveauProduit(newDevice);
							   } else if (uuid.equals(mWantedUUID)) {
								  BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
								  newDevice.mAdresse=device.getAddress();
								  newDevice.mbIsInDFU=false;
								  if (nomStr.length()<1)
				  				     newDevice.mName = nomStr;
				  			     else {
				  				   newDevice.mName = nomStr.substring(0,nomStr.length()-1);
				  			       if (nomStr.substring(nomStr.length()-1).equalsIgnoreCase("I"))
				  				      newDevice.mbIsInInstall=true;
				  			       else
				  				      newDevice.mbIsInInstall=false;				  			    
				  			     }
								  newDevice.mRssi=rssi;	
								  newDevice.mBLEDevice=device;
								  newDevice.mType = type;
								  notifieNouveauProduit(newDevice);
									}								  
							   }
						} else {
							 // This is a repeat sighting. Only address, RSSI, name and type are
							 // filled, and notifieAncienProduit forwards just the address and
							 // RSSI.
							 BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
							 newDevice.mAdresse=device.getAddress();
							 newDevice.mRssi=rssi;	
							 if (nomStr.length()<1)
			  				     newDevice.mName = nomStr;
			  			else {
			  		     	 newDevice.mName = nomStr.substring(0,nomStr.length()-1);
			  			     if (nomStr.substring(nomStr.length()-1).equalsIgnoreCase("I"))
			  				  newDevice.mbIsInInstall=true;
			  			     else
			  				  newDevice.mbIsInInstall=false;				  			    
			  			}
							 newDevice.mType= type;
							 notifieAncienProduit(newDevice);								 
						  }
					} 
			  }
		} 
		
		
		@TargetApi(21)
	    @Override
	    protected void traiteScanResult (ScanResult result) {
			// On API 21 and later, the record bytes, device and RSSI come from the ScanResult, and
			// the rest follows traiteAdvertisement step for step.
			byte[] scanRecord = result.getScanRecord().getBytes();
			BluetoothDevice device=result.getDevice();
			int rssi = result.getRssi();
			
			
			String nomStr = BLEUtilitaires.getWholeName(scanRecord);
			UUID uuid = BLEUtilitaires.extractUuid(scanRecord);
			if (nomStr != null) {
					int type = productTypeFromAdvertise(uuid, mCodeClient, nomStr);
					if (type != 0) {
						// As in the older callback, the name is trimmed only after
						// productTypeFromAdvertise has used the raw name.
						nomStr = nomStr.trim();
						if (!IsInListe(type,device.getAddress())) {
							if (mWantedUUID == null) {	// Scanner tous les produuits
								BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
								    newDevice.mAdresse=device.getAddress();
								    newDevice.mRssi=rssi;
								    newDevice.mBLEDevice=device;
								    if (nomStr.contains("DFU-") && uuid.equals(BleUUID.UUID_WELMEVIO_DFU)) {
								    	newDevice.mbIsInDFU=true;
									    newDevice.mbIsInInstall=false;
									    newDevice.mName=nomStr;
								    } else {
								    	newDevice.mbIsInDFU=false;
								    	 if (nomStr.length()<1)
								  				     newDevice.mName = nomStr;
								  			     else {
								  				   newDevice.mName = nomStr.substring(0,nomStr.length()-1);
								  			       if (nomStr.substring(nomStr.length()-1).equalsIgnoreCase("I"))
								  				      newDevice.mbIsInInstall=true;
								  			       else
								  				      newDevice.mbIsInInstall=false;				  			    
								  			     }
								    }
								    newDevice.mType = type;
								    notifieNouveauProduit(newDevice); 
							} else {
							   // This filtered-mode branch keeps the same order: first an exact
							   // DFU name match, then a match on the wanted UUID.
							   if (mNomDFU.equals(nomStr) &&  uuid.equals(BleUUID.UUID_WELMEVIO_DFU) ) { 
												    BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
												    newDevice.mAdresse=device.getAddress();
												    newDevice.mbIsInDFU=true;
												    newDevice.mName = nomStr;
												    newDevice.mbIsInInstall=false;				  			    
												    newDevice.mRssi=rssi;
												    newDevice.mBLEDevice=device;
												    newDevice.mType = type;	
												    notifieNouveauProduit(newDevice);
							   } else if (uuid.equals(mWantedUUID)) {
								  BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
								  newDevice.mAdresse=device.getAddress();
								  newDevice.mbIsInDFU=false;
								  if (nomStr.length()<1)
				  				     newDevice.mName = nomStr;
				  			     else {
				  				   newDevice.mName = nomStr.substring(0,nomStr.length()-1);
				  			       if (nomStr.substring(nomStr.length()-1).equalsIgnoreCase("I"))
				  				      newDevice.mbIsInInstall=true;
				  			       else
				  				      newDevice.mbIsInInstall=false;				  			    
				  			     }
								  newDevice.mRssi=rssi;	
								  newDevice.mBLEDevice=device;
								  newDevice.mType = type;
								  notifieNouveauProduit(newDevice);
									}								  
							   }
						} else {
							 // A repeat sighting sends an update message rather than a new
							 // product.
							 BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();
							 newDevice.mAdresse=device.getAddress();
							 newDevice.mRssi=rssi;	
							 if (nomStr.length()<1)
			  				     newDevice.mName = nomStr;
			  			else {
			  		     	 newDevice.mName = nomStr.substring(0,nomStr.length()-1);
			  			     if (nomStr.substring(nomStr.length()-1).equalsIgnoreCase("I"))
			  				  newDevice.mbIsInInstall=true;
			  			     else
			  				  newDevice.mbIsInInstall=false;				  			    
			  			}
							 newDevice.mType= type;
							 notifieAncienProduit(newDevice);								 
						  }
					  
					}
			 }
	  }

		
		/**
		 * On the first call for a pair, this adds the key and returns false; afterwards it returns
		 * true. If an exception occurs, it returns true, so the device is treated as already seen.
		 */
		private Boolean IsInListe(int type, String addrLue) {
			Boolean bRlt = true;
			try {
				if (!mCheckList.contains(type+"/"+addrLue)) {
					mCheckList.add(type+"/"+addrLue);
					bRlt = false;
				} 
			} catch (Exception e) {
			}	
			return bRlt;
		}
		   /**
		    * Formats each byte as two uppercase hex digits followed by a space, for example {0x0A,
		    * 0xFF} gives "0A FF ".
		    */
		   private static String toHexa(byte[] bytes) {
		        StringBuilder hexa = new StringBuilder(bytes.length * 3);
		        for (int i = 0; i < bytes.length; i++) {
		            hexa.append(String.format("%02X ",bytes[i]));
		        }
		        return hexa.toString();
		    }
		   /**
		    * Sends message what=1 to mOrgHandler, carrying address, type, DFU flag, install flag,
		    * name, RSSI and the BluetoothDevice as a Parcelable. Any exception is caught and
		    * ignored, so the scan callback keeps running.
		    */
		   public void notifieNouveauProduit (BLEDiscoveredDevices  deviceToAdd){ 
			      try {
			    	  Message notification = Message.obtain(mOrgHandler);
				      Bundle result = new Bundle(5);
					  result.putString("fr.welmevio.wfblbases.cteswfbl.madresse",deviceToAdd.mAdresse);
					  result.putInt("fr.welmevio.wfblbases.cteswfbl.type",deviceToAdd.mType);
					  result.putBoolean("fr.welmevio.wfblbases.cteswfbl.indfu",deviceToAdd.mbIsInDFU);
					  result.putBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall",deviceToAdd.mbIsInInstall);
					  result.putString("fr.welmevio.wfblbases.cteswfbl.name",deviceToAdd.mName);
					  result.putInt("fr.welmevio.wfblbases.cteswfbl.rssi",deviceToAdd.mRssi);
					  result.putParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice",deviceToAdd.mBLEDevice);
					  notification.what = 1;
					  notification.setData(result);
					  notification.sendToTarget();
			      } catch (Exception e)  {
			      }  
			  }
	   			
		   /**
		    * Sends message what=2 carrying only the address and RSSI, which is enough for the
		    * receiver to update a product it already knows.
		    */
		   public void notifieAncienProduit (BLEDiscoveredDevices  deviceToUpdate){ 
			      try {
			    	  Message notification = Message.obtain(mOrgHandler);
				      Bundle result = new Bundle(5);
					  result.putString("fr.welmevio.wfblbases.cteswfbl.madresse",deviceToUpdate.mAdresse);
					  result.putInt("fr.welmevio.wfblbases.cteswfbl.rssi",deviceToUpdate.mRssi);
					  notification.what = 2;
					  notification.setData(result);
					  notification.sendToTarget();
			      } catch (Exception e)  {
			      }  
			  }
	   }
