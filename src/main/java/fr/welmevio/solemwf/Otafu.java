/*
 * Runs an over-the-air firmware update of a device from bundled binary images. Start shows a
 * progress dialog, then getFilesName picks three images by device type and copies each into the
 * app's private files through RawCopyToDataApp. firmwareUpdate turns the resulting paths into File
 * parts, and doMultipartPost sends them in one multipart POST whose URL and credentials depend on
 * the module's major software version. The progress dialog stored by Start is shared with the
 * request callbacks. Those callbacks close it, then either signal the parent handler or show a
 * failure alert that finishes the activity.
 */
package fr.welmevio.solemwf;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.gainspancommonlib.nw.MultiPartRequest;
import fr.welmevio.httplink.gainspancommonlib.nw.RestResult;
import fr.welmevio.httplink.gainspancommonlib.nw.RestTaskCallback;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Otafu {

	/**
	 * Supplies the module data (type, output count, serial number, web id and software version)
	 * that selects the images and the upload URL.
	 */
	private Product mProduct = null;
	/**
	 * Receives a message with what = -1 once the upload returns HTTP 200.
	 */
	private Handler mParentHandler;
	private AppCompatActivity mParentActivity;
	/**
	 * Set in Start before the request is built; the request callbacks dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	
	public Otafu(AppCompatActivity parentActivity, Handler parentHandler, Product product)
	{
		mProduct = product;
		mParentActivity = parentActivity;
		mParentHandler = parentHandler;
	}
	
  private void doMultipartPost (final Map<String,File> multipart)
  {  	
  	String midStr = mProduct.mMD.getIDWeb();
  	String otafuPostUrl = null;
  	String user = null;
  	String password = null;
  	
		// Major version 1 posts to the fixed fwuploc path with a user and password; any other
		// version posts to the per-module otafu path and passes null credentials.
		if (mProduct.mMD.getMajorVSoft()==0x01) {
			otafuPostUrl = "http://" + CtesWFBL.ADDRESSE_INSTALLATION + "/gainspan/system/fwuploc";
			user = "<USERNAME>";
			password = "<PASSWORD>";
		} else {
			otafuPostUrl = "http://" + CtesWFBL.ADDRESSE_INSTALLATION + "/v1/module/" + midStr + "/otafu";
		}
		
		// Every callback path dismisses the progress dialog before any alert is shown.
		final MultiPartRequest multipartPost = new MultiPartRequest (otafuPostUrl, multipart, new RestTaskCallback() {
			@Override
			public void onTaskComplete (RestResult result)
			{
				OtafuUtils.dismissProgressDialog(mProgressDialog);
				// A completed call with any other status only closes the dialog; no alert and no
				// message follow.
				if (result.getResponseCode() == 200) {
					Message msg = Message.obtain(mParentHandler);
					msg.what = -1;
					msg.sendToTarget();
				}
			}
			
			@Override
			public void onPreRestCall()
			{
			}
			
			@Override
			public void onTaskFailure (Throwable e)
			{
				OtafuUtils.dismissProgressDialog(mProgressDialog);
				// A socket error is reported as a lost connection, and every other exception as a
				// failed update.
				if (e instanceof SocketException) {
					OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.connectperdue));	
				} else {
					OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.majechouee));
				}
			}
			
			@Override
			public void onTaskFailure (int httpResponseCode)
			{
				super.onTaskFailure(httpResponseCode);
				
				// HTTP Status <> 200 OK
				OtafuUtils.dismissProgressDialog(mProgressDialog);
				OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.majechouee));

			}
		}, user, password);

  	multipartPost.execute();
  }
  
    /**
     * Keys pass through unchanged, and LinkedHashMap keeps the app1, app2, wlan order built in
     * Start; any exception is printed and swallowed.
     */
    private void firmwareUpdate(final Map<String,String> partsMap) {
        try {
			  final Map<String, File> multipart = new LinkedHashMap<String, File>();
			  
			  for (Map.Entry<String,String> entry : partsMap.entrySet()) {
				 String key = entry.getKey();
				 String value = entry.getValue();
				 File file = new File(value);
			     multipart.put(key, file);
			  }
			  doMultipartPost (multipart);
        } catch (Exception e) {
        	e.printStackTrace();
        }
   }
   
   /**
    * This method is used to retrieve OTAFU resources name.
    * 0 -> App1
    * 1 -> App2
    * 2 -> Wifi
    */
   public static String[] getFilesName(Context ctx, Product product) 
   {
	   // Indexes 0 and 1 hold the two application images for the device type, and index 2 holds
	   // the same wlan image for every matched type.
	   String[] ret = new String[3];
	   
	   // Types 1 and 9 use the eu and us main-board images and type 67 has its own pair; type 18
	   // switches on output count, with 6 or fewer outputs using one pair and 7 or more the 912
	   // pair.
	   if(product.mMD.getType() == 1) {
		   // Only the entry name is taken from R, so each entry becomes an absolute
		   // /res/raw/<name>.bin classpath path that RawCopyToDataApp reads.
		   ret[0] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_eu_app1));
		   ret[1] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_eu_app2));
		   ret[2] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
	   }
	   else if(product.mMD.getType() == 9) {
		   ret[0] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_us_app1));
		   ret[1] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_us_app2));
		   ret[2] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
	   }
	   else if (product.mMD.getType() == 67) {
		   ret[0] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_ol_4_2_5_app1));
		   ret[1] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_ol_4_2_5_app2));
		   ret[2] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
	   }
	   else if (product.mMD.getType() == 18) {
		   if(product.mMD.getNbOut() <= 6) {
			   ret[0] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_is_4_2_5_app1));
			   ret[1] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_is_4_2_5_app2));
			   ret[2] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
		   }
		   else {
			   ret[0] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_is_912_4_2_5_app1));
			   ret[1] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wf_is_912_4_2_5_app2));
			   ret[2] = String.format("/res/raw/%s.bin", ctx.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
		   }
	   }
	   
	   if(ret != null) {
		   int nb = 0;
		   
		   // Copy files to data app ...
		   for (nb = 0; nb < ret.length; nb++) {
			   // Each image is copied to <serial>_app<n>.bin with n = index + 1, so the wlan image
			   // becomes <serial>_app3.bin. The entry is replaced by the copy's full path, or by
			   // an empty string when the copy failed.
			   ret[nb] = RawCopyToDataApp(ret[nb], String.format("%s_app%d.bin", product.mMD.getSN(), nb + 1));
		   }
		   // Check if all files are present ...
		   if(ret.length == 3) {
			   for (int i = 0; i < ret.length; i++)  {
				   if( ret[i].isEmpty() == true) {
					   return null;
				   }
			   }
		   }
	   }
	   
	   return ret;
   }
   
   /**
    * Copies a classpath resource into the app's private files directory in 1024-byte chunks and
    * returns the copy's absolute path. It returns an empty string if opening, reading or writing
    * throws, and an existing file of the same name is overwritten.
    */
   protected static String RawCopyToDataApp(String resourcePath, String destFileName) {
   	String ret = "";
   	
   	try {
   		// The leading slash makes the name absolute, so it resolves from the classpath root rather
   		// than from the package of HTTP_BaseLink.
   		InputStream is = HTTP_BaseLink.class.getResourceAsStream(resourcePath);
       
       FileOutputStream out = new FileOutputStream(App.context().getFileStreamPath(destFileName));
       byte buff[] = new byte[1024];
       int    read = 0;
       try {                 	
      	 // read() returns -1 at end of stream, which ends the loop.
      	 while ((read = is.read(buff)) > 0) {
      		 out.write(buff, 0, read);
      	 }	           
       } 
       finally {
      	 is.close();    	
      	 out.close();
       } 
   	} catch (Exception e) {
   		e.printStackTrace();
   		return ret;
   	}

   	ret = App.context().getFileStreamPath(destFileName).toString();
   	return ret;
}
   
   public void Start()
   {
		// Shown before any work; the request callbacks and the null branch below dismiss it.
		mProgressDialog = ProgressDialog.show(mParentActivity, "", mParentActivity.getString(R.string.majencours));
    Map<String, String> partsMap = new LinkedHashMap<String, String>();
  	String[] names = getFilesName(mParentActivity, mProduct);
  	// When names is null nothing is uploaded; the progress dialog is dismissed and the user is told
  	// the update failed.
  	if (names != null) {
  		try {
	  		// The keys app1, app2 and wlan become the multipart part names, and their insertion
	  		// order is the order of the parts.
	  		partsMap.put("app1", names [0]);
	  		partsMap.put("app2", names [1]);
	  		partsMap.put("wlan", names [2]);
  		} catch (Exception e) {
  			e.printStackTrace();
  			return;
  		}
  	} else {
  		OtafuUtils.dismissProgressDialog(mProgressDialog);
  		OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.majechouee));
  		return;
  	}
    firmwareUpdate(partsMap);
   }
}
