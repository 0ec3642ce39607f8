/*
 * Shows an account screen made of two one-row lists, one opening the personal-information screen
 * and one logging the user out. The current user is kept as a JSON object, reloaded from shared
 * preferences on every resume, and its id drives the avatar download through Volley's ImageLoader.
 * A result from PersonalActivity replaces both the in-memory user and the stored copy, but only
 * when the ids match. Logout may first queue a request to unregister the push id, then clears the
 * stored token and user and posts a "logout" UserEvent on the EventBus.
 */
package fr.welmevio.solemwf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.PersonalActivity;
import fr.welmevio.solemwf.com.UserEvent;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment {
	 private CircularImageView profileImageView;
	 private ListView mSection1List;
	 private Section1Adapter mSection1Adapter;
	 private ListView mSection2List;
	 private Section2Adapter mSection2Adapter;
	 private MainActivity mActivity;

	 /**
	  * Current user. It starts empty, is reloaded in onResume and replaced in onActivityResult,
	  * and is never null once onActivityCreated has run.
	  */
	 private JSONObject user;

	 
	 @Override
	 	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	    {
			super.onActivityCreated(savedInstanceState);
			// The cast requires the host to be MainActivity, because mApp is reached through it
			// throughout the fragment.
			mActivity = (MainActivity) getActivity();
			
			// An empty object lets the click handler serialize a user even before onResume has
			// loaded one.
			user = new JSONObject();
			
	        // The list views were found in onCreateView, which runs before onActivityCreated, so
	        // they are set by this point.
	        mSection1Adapter = new Section1Adapter(mActivity, R.layout.custom_listitem);
	        mSection1List.setAdapter(mSection1Adapter);
	        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                handleSection1ListClick(position);
	            }
	        });
	        
	        mSection2Adapter = new Section2Adapter(mActivity, R.layout.custom_listitem);
	        mSection2List.setAdapter(mSection2Adapter);
	        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                handleSection2ListClick(position);

	            }
	        });
	        
	    }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 
		 SharedPreferences sharedprefs =  mActivity.getSharedPreferences(mActivity.mApp.getKey(), Context.MODE_PRIVATE);

		 try {
			 // When no user is stored, the empty default is not valid JSON and the constructor
			 // throws. The catch then leaves an empty user, which is the logged-out case.
			 user = new JSONObject(sharedprefs.getString("user", ""));
		} catch (JSONException e) {
			user = new JSONObject();
		}
		 
		refreshAvatar();
	 }
	 
	 public void refreshAvatar() {
		 String id = "";
		 try {
			// getString throws when "id" is missing, so id stays empty and no image request is
			// made.
			id = user.getString("id");
		} catch (JSONException e) {
		}

		 if (!id.isEmpty()) {
			 ImageLoader imageLoader = mActivity.mApp.getImageLoader();
				// When the avatar URL is not yet cached, R.drawable.avatar is shown while loading
				// and on error. When it is cached, resource id 0 makes the listener set no
				// placeholder, so the cached bitmap replaces the current image without a flash.
				if (mActivity.mApp.mLruBitmapCache.getCachedBitmap( mActivity.mApp.mLruBitmapCache.getCachedKey(WebConstants.getAvatarUrl(mActivity, id))) == null) {
					imageLoader.get(WebConstants.getAvatarUrl(mActivity, id), ImageLoader.getImageListener(profileImageView, R.drawable.avatar,  R.drawable.avatar));
				}
				else {
					imageLoader.get(WebConstants.getAvatarUrl(mActivity, id), ImageLoader.getImageListener(profileImageView,  0, 0));
				}
		 }
	 }
	 
	 @Nullable
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // The view is not attached to the container here; the fragment manager adds the
	        // returned view itself.
	        View view = inflater.inflate(R.layout.account_fragment, container, false);
	        
     		profileImageView = (CircularImageView) view.findViewById(R.id.profileImageView); 
	        mSection1List = (ListView) view.findViewById(R.id.section1);
	        mSection2List = (ListView) view.findViewById(R.id.section2);

	        return view;
	    }

	 private void handleSection1ListClick(int position)
	    {
        	Intent intent = new Intent(mActivity,PersonalActivity.class);
     		// The user travels as its JSON string, so PersonalActivity receives a copy and any
     		// changes come back only through onActivityResult.
     		intent.putExtra("personal", user.toString());
 			intent.putExtra("requestType", 20);
 			startActivityForResult(intent, PersonalActivity.PERSONAL_ACTIVITY);
			mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	
	 @Override  
	 public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		 // Only RESULT_OK with request code 16962 is handled; every other result is ignored.
		 if (resultCode == Activity.RESULT_OK) {
			 switch(requestCode) {
				 case 16962:
					 
					 String userString = data.getStringExtra("user");
					 try {
						 JSONObject newUser = new JSONObject(userString);
						 // get throws JSONException if either user lacks an "id", and the catch
						 // drops the result. Equal ids are required, so a returned user for
						 // another account is never stored.
						 if (user.get("id").equals(newUser.get("id"))) {
							 user = newUser;
							 
								 SharedPreferences sharedprefs = mActivity.getSharedPreferences(mActivity.mApp.getKey(), Context.MODE_PRIVATE);
								 SharedPreferences.Editor editor = sharedprefs.edit();
								 
								 // The raw string is saved so the next onResume reparses exactly
								 // what was returned.
								 editor.putString("user", userString);
								 // commit writes synchronously, so the new value is already stored
								 // before any later read of the preferences.
								 editor.commit();
						 }
					} catch (JSONException e) {
					}
					 break;
			 }
	 	 }
	 }
	 
	 /**
	  * The adapter holds no items; getCount fixes the row count at 1, so the list only ever asks
	  * for position 0.
	  */
	 private class Section1Adapter extends ArrayAdapter<String> {
	        private Context mContext;
	        private int mColor;

	        private Section1Adapter(Context context, int layoutResourceId)
	        {
	            super(context, layoutResourceId);
	            mContext = context;
	            mColor = Color.BLACK;
	        }

	        /**
	         * Only the stored colour changes, with no notify call, so it shows up the next time
	         * getView runs.
	         */
	        public void setGrayed(boolean gray)
	        {
	            mColor = gray ? Color.LTGRAY : Color.BLACK;
	        }

	        @Override
	        public int getCount()
	        {
	            return 1;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	            View row = convertView;
	            Holder holder;
	            // Icon and title are set only on freshly inflated rows. A recycled row keeps its
	            // earlier content and only gets its text colour refreshed.
	            if (row == null) {
	                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
	                holder = new Holder();
	                row = inflater.inflate(R.layout.account_custom_listitem, parent, false);
	                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
	                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
	                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
		        	holder.ivAlert.setVisibility(View.GONE);
					row.findViewById(R.id.infoTextView).setVisibility(View.GONE);
					holder.tvTitle.setTextColor(mColor);

	                switch (position) {
	                    case 0:
	                    	holder.ivProduct.setImageResource(R.drawable.account);
							// mutate gives this view its own drawable state, so the green filter
							// does not tint other users of the same resource.
							holder.ivProduct.getDrawable().mutate();
							holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
		  	                holder.tvTitle.setText(R.string.personalInformation);
	                        break;
	                    default:
	                        break;
	                }

	                row.setTag(holder);
	            }
	            else{
	                holder = (Holder) row.getTag();
	               	holder.tvTitle.setTextColor(mColor);
	            }
	            return row;
	        }

	        private class Holder
	        {
	            ImageView ivProduct;
	            ImageView ivAlert;
	            TextView tvTitle;
	        }
	    }
	 
	 /**
	  * Holds the single red, centred "disconnect" row.
	  */
	 private class Section2Adapter extends ArrayAdapter<String> {
	        private Context mContext;
	        private int mColor;

	        private Section2Adapter(Context context, int layoutResourceId)
	        {
	            super(context, layoutResourceId);
	            mContext = context;
	            mColor = Color.BLACK;
	        }

	        public void setGrayed(boolean gray)
	        {
	            mColor = gray ? Color.LTGRAY : Color.BLACK;
	        }

	        @Override
	        public int getCount()
	        {
	            return 1;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	            // Unlike Section1Adapter, convertView is ignored and a new row is inflated on
	            // every call, so each row is fully rebuilt.
	            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

	            Holder holder = new Holder();
	         	convertView = inflater.inflate(R.layout.home_listitem, parent, false);
	         	
	         	holder.ivProduct = (ImageView) convertView.findViewById(R.id.productImageView);
	         	holder.ivAlert = (ImageView) convertView.findViewById(R.id.alertImageView);
	         	holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
	         	
	         	holder.ivAlert.setVisibility(View.GONE);
	         	holder.tvTitle.setTextColor(mColor);
				
	         	switch (position) {
	                case 0:
	                	holder.ivProduct.setVisibility(View.GONE);
						holder.tvTitle.setText(R.string.disconnect);
						// This overrides the colour from mColor, so setGrayed has no visible
						// effect on this row.
						holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.redcolor));
						holder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    break;
               }
	                
	         	convertView.setTag(holder);

	            return convertView;
	        }

	        private class Holder
	        {
	            ImageView ivProduct;
	            ImageView ivAlert;
	            TextView tvTitle;
	        }
	    }

	 /**
	  * Any position disconnects, and with one row only position 0 can arrive.
	  */
	 private void handleSection2ListClick(int position)
	    {
   	      
		 doDisconnect();

	    }
	 
	 private void doDisconnect() {
		
	        SharedPreferences sharedPref = mActivity.getSharedPreferences(mActivity.mApp.getKey(), Context.MODE_PRIVATE);


			// Only these app variants unregister the push token on the server
			if (mActivity.mApp.getPackageName().contains("welmevio.solemwf") || mActivity.mApp.getPackageName().contains("krain.krain")) {
        		
				// On success the stored push id is blanked. Errors are ignored, so after a failure
				// the push id stays stored while logout still goes ahead below.
				WebRequest request = WebConstants.createWebRequest(mActivity.mApp, 16, new Response.Listener<JSONObject>() {
    	    		@Override
    	    		public void onResponse(JSONObject response) {
					    
    	    			SharedPreferences sharedPref = mActivity.getSharedPreferences(mActivity.mApp.getKey(), Context.MODE_PRIVATE);
				        SharedPreferences.Editor editor = sharedPref.edit();
				        editor.putString("regId", "");
				        editor.commit();
    	    		}
    	    	}, new Response.ErrorListener() {
    	    		@Override
    	    		public void onErrorResponse(VolleyError error) {
    	    		}
    	    	});
    	    	
				HashMap<String, String> headers =  new HashMap<String, String>();
				// The auth token and push id are both read here, before the edits below blank the
				// token, so the request still carries the logged-in values.
				headers.put("Authorization", mActivity.mApp.getSharedPreferences(mActivity.mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
				request.addHeaders(headers);
				
    	    	JSONObject json = new JSONObject();
    	    	try {
					json.put("token", mActivity.mApp.getSharedPreferences(mActivity.mApp.getKey(), Context.MODE_PRIVATE).getString("regId", ""));
				} catch (JSONException e) {
				}

				request.addParams(json);
				
				// The request runs asynchronously, so the local logout below does not wait for the
				// server.
				mActivity.mApp.addToRequestQueue(request);
	    	 
        	}
	    	
	    	 SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putString("token", "");
		        // An empty "user" fails to parse on the next onResume, which leaves the fragment
		        // with an empty user and no avatar request.
		        editor.putString("user", "");
		        editor.commit();
		      
  			// Posted after commit, so subscribers that read the preferences already find the token
  			// and user cleared.
  			EventBus.getDefault().post(new UserEvent("logout"));  
}
}
