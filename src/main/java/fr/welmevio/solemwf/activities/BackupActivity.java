/*
 * Lists the module backups stored for the original product, lets the user pick one to restore into
 * the working copy, and lets them delete backups through a context menu. onCreate fills the list
 * from the backups cached by DataManager, and every onResume asks the server again with
 * getModuleBackups, caches the reply and refreshes the list. Tapping a row only records the
 * backup's id in the adapter. The toolbar's option text then restores it: onOptionClick copies
 * fields from the converted backup into mApp's copy product, and updateDataToPlatform uploads
 * module then programs before finishing. The list field and the adapter share one ArrayList, and
 * the adapter's notifyDataSetChanged re-sorts that list and updates the option button and the
 * empty placeholder.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupActivity extends WFBLActivity {

    /* --------------------------------------------------------------------------------------------------------------- */
    /* Static-fields */
    /* --------------------------------------------------------------------------------------------------------------- */
    public static final int BACKUP_ACTIVITY = 1234;
    /**
     * Item ids for the long-press menu built in onCreateContextMenu and dispatched in
     * onContextItemSelected.
     */
    static final int CONTEXT_MENU_REMOVE_ITEM = 102;
    static final int CONTEXT_MENU_CANCEL = 103;

    /* --------------------------------------------------------------------------------------------------------------- */
    /* Fields */
    /* --------------------------------------------------------------------------------------------------------------- */
    private RelativeLayout holder;
    private TextView mOptionTextView;
    private ListView mBackupsList;
    /**
     * The same ArrayList instance is handed to the adapter as mBackups, so clearing, adding or
     * removing here changes what the list shows once notifyDataSetChanged runs.
     */
    private ArrayList<JSONObject> backups;
    private BackupsListAdapter mBackupsListAdapter;
    /**
     * Backup under the long-pressed row, remembered in onCreateContextMenu so that
     * onContextItemSelected knows which one to delete.
     */
    private JSONObject backupToSuppress;
    /**
     * Whole backups object whose "values" array fills the list; after a deletion it is rewritten
     * and saved back through DataManager.
     */
    private JSONObject backupsJson;

    /* --------------------------------------------------------------------------------------------------------------- */
    /* Overrides */
    /* --------------------------------------------------------------------------------------------------------------- */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.backups);

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.restore);
        mOptionTextView.setEnabled(false);
        mOptionTextView.setAlpha(0.5f);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionClick();
            }
        });

        // Cached backups are shown at once, before the network refresh started in onResume
        // replaces them; entries that are not JSON objects are skipped.
        backupsJson = DataManager.loadProductBackups(mApp.getOrgProduct());
        backups = new ArrayList<>();
        JSONArray array = backupsJson.optJSONArray("values");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject backup = array.optJSONObject(i);
                if (backup != null) {
                    backups.add(backup);
                }
            }
        }

        holder = (RelativeLayout) findViewById(R.id.holder);
        // With no backups, the placeholder view is shown in place of an empty list.
        if (backups.size() == 0) {
            holder.setVisibility(View.VISIBLE);
        }

        mBackupsList = (ListView) findViewById(R.id.backupsListView);

        // Les sauvegardes sont triées par ordre décroissant par rapport à la date
        Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject t1, JSONObject t2) {
                // Arguments are compared in reverse (t2 before t1), so newer dates sort first: t1
                // at 1000 ms and t2 at 2000 ms give 2000 compared to 1000, which is positive, so
                // t1 goes after t2.
                return Long.valueOf(WFBLUtils.getDateMillis(t2.optString("createdAt")))
                        .compareTo(
                                WFBLUtils.getDateMillis(t1.optString("createdAt"))
                        );
            }
        };

        // Sorting before the adapter is built lets the first draw match the newest-first order
        // kept by notifyDataSetChanged.
        Collections.sort(backups, comparator);

        mBackupsListAdapter = new BackupsListAdapter(mThisActivity, R.layout.custom_listitem, backups);
        mBackupsList.setAdapter(mBackupsListAdapter);

        mBackupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is stored as the backup's "id" string, not the row position, so it
                // still finds the same backup after the list is re-sorted or reloaded.
                mBackupsListAdapter.setSelectedItem(backups.get(position).optString("id"));
                mBackupsListAdapter.notifyDataSetChanged();
            }
        });

        initRunnableStatusDetect();
    }

    // Cette méthode restaure la sauvegarde sélectionné par l'utilisateur
    private void onOptionClick() {
        // The restore button is greyed out at once, so repeated taps cannot start a second upload
        // while this one is running.
        mOptionTextView.setEnabled(false);
        mOptionTextView.setAlpha(0.5f);

        // getSelectedItem is null when no row was chosen or the chosen id is no longer in the
        // list; the else branch then clears the selection.
        if (mBackupsListAdapter.getSelectedItem() != null) {
            JSONObject moduleJson =  mBackupsListAdapter.getSelectedItem().optJSONObject("backup");
            if (moduleJson != null) {

                Product moduleFromBackup = DataManager.convertIJCModuleToProduct(moduleJson);
                if (moduleFromBackup != null) {
                    // The name is copied whenever conversion succeeds; other fields are copied
                    // into the copy product, while the original product stays as it was.
                    mApp.getCpyProduct().mGD.setName(moduleFromBackup.mGD.getName());

                    // Only one field group is copied: mID when both products have it, otherwise
                    // mRD when both have that, and neither when both checks fail.
                    if (mApp.getCpyProduct().mID != null && moduleFromBackup.mID != null) {
                        moduleFromBackup.mID.copyFieldsTo(mApp.getCpyProduct().mID);
                    } else if (mApp.getCpyProduct().mRD != null && moduleFromBackup.mRD != null) {
                        moduleFromBackup.mRD.copyFieldsTo(mApp.getCpyProduct().mRD);
                    }
                }
            }
            // The upload runs whenever a backup is selected, whatever the conversion above
            // produced, and it finishes the activity.
            updateDataToPlatform();
        } else {
            // Resetting to the empty id lets notifyDataSetChanged keep the restore button disabled
            // and clear the check marks.
            mBackupsListAdapter.setSelectedItem("");
            mBackupsListAdapter.notifyDataSetChanged();
        }
    }

    protected void updateDataToPlatform() {
        // The progress indicator stays until one of the three callbacks below hides it; all three
        // then finish the activity. The first callback passed to updateIJCModule chains to
        // updateIJCPrograms, so programs are sent only after the module step calls back through
        // that runnable.
        mApp.mInfoManager.showProgress(mThisActivity);

        updateIJCModule(mApp.getCpyProduct(),
                new Runnable() {
                    @Override
                    public void run() {
                        updateIJCPrograms(mApp.getCpyProduct(),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mApp.mInfoManager.hide();
                                        // Pour retourner à la page précédente
                                        finish();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mApp.mInfoManager.hide();
                                        // Pour retourner à la page précédente
                                        finish();
                                    }
                                });
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        mApp.mInfoManager.hide();
                        // Pour retourner à la page précédente
                        finish();
                    }
                });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes the shared backups list, which is what the ListView shows, so the
        // header and the later deletion refer to the long-pressed row.
        backupToSuppress = backups.get(info.position);
        menu.setHeaderTitle(backupToSuppress.optString("name"));
        menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, Menu.NONE, R.string.enlever);
        menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, Menu.NONE, R.string.annuler);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean res = true;
        // Delete goes to the server first; the local list changes only when the reply carries no
        // "err" key. Cancel does nothing and still reports the item as handled.
        if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
            removeModuleBackup(backupToSuppress);
        } else if (item.getItemId() == CONTEXT_MENU_CANCEL) {

        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with unregisterForContextMenu in onPause, so long presses open
        // the menu only while the activity is in the foreground.
        registerForContextMenu(mBackupsList);
        if (mApp.pushHasBeenReceived) {
            checkModuleUpdateReceived();
        }

        // Runs on every resume, so returning to this screen always refreshes the list from the
        // server.
        getModuleBackups(mApp.getOrgProduct());
    }

    @Override
    protected void onPause() {
        unregisterForContextMenu(mBackupsList);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves with RESULT_CANCELED; only finish() from the restore path leaves without
            // setting a result here.
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    /* --------------------------------------------------------------------------------------------------------------- */
    /* Private methods */
    /* --------------------------------------------------------------------------------------------------------------- */
    private void getModuleBackups(final Product product) {
        mThisActivity.mApp.mInfoManager.showProgress(mThisActivity);

        // Backups for the product are fetched through the request built by WebConstants; Volley
        // calls these listeners on the main thread, so they can change views directly.
        WebRequest request = WebConstants.createWebRequest(
                mThisActivity,
                24,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        // Any "err" key in the reply counts as a failure: the cached list is kept
                        // and an error popup is shown.
                        if (response.opt("err") != null) {

                            mThisActivity.mApp.mInfoManager.showPopupCross(mThisActivity, BackupActivity.this.getString(R.string.errorInternetNotAvailable));

                        } else {

                            // The reply is cached before the list is rebuilt, so onCreate can show
                            // it straight away next time.
                            DataManager.saveProductBackups(product, response);

                            backupsJson = response;
                            // The list is cleared in place, never replaced, so the adapter, which
                            // holds the same instance, sees the new contents.
                            backups.clear();
                            JSONArray array = backupsJson.optJSONArray("values");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject backup = array.optJSONObject(i);
                                    if (backup != null) {
                                        backups.add(backup);
                                    }
                                }
                            }
                            mBackupsListAdapter.notifyDataSetChanged();
                            mThisActivity.mApp.mInfoManager.hide();

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("GetModuleBackupsError", "error");
                        mThisActivity.mApp.mInfoManager.showPopupCross(mThisActivity, BackupActivity.this.getString(R.string.errorInternetNotAvailable));
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        final SharedPreferences sharedPref = getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);
        // Each request is authorised with the "token" string from the preferences file named by
        // mApp.getKey(), or an empty string if none is stored.
        headers.put("Authorization", sharedPref.getString("token", ""));

        request.addHeaders(headers);

        JSONObject body = new JSONObject();
        try {
            // The server picks the backups by the module id of the product passed in.
            body.put("module", product.mMD.getIdIJC());
        } catch (JSONException e) {
        }

        request.addParams(body);

        mApp.addToRequestQueue(request);
    }

    private void removeModuleBackup(final JSONObject backupJson) {
        mThisActivity.mApp.mInfoManager.showProgress(mThisActivity);

        WebRequest request = WebConstants.createWebRequest(
                mThisActivity,
                26,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response.opt("err") != null) {

                            mThisActivity.mApp.mInfoManager.showPopupCross(mThisActivity, BackupActivity.this.getString(R.string.errorInternetNotAvailable));

                        } else {

                            try {
                                // Walking from the end lets remove(i) run without shifting the
                                // indices still to be checked, and removes every entry with a
                                // matching id.
                                for (int i = backups.size() - 1; i >= 0; i--) {
                                    if (backupJson.optString("id").equals(backups.get(i).optString("id"))) {
                                        backups.remove(i);
                                    }
                                }
                                // The remaining list is written back as "values" and saved, so the
                                // cache matches the server without another fetch.
                                backupsJson.put("values", new JSONArray(backups));
                                DataManager.saveProductBackups(mApp.getOrgProduct(), backupsJson);

                                // If the deleted backup was the selected one, the id no longer
                                // matches, so the selection is cleared and the restore button is
                                // disabled.
                                if (mBackupsListAdapter.getSelectedItem() == null) {
                                    mBackupsListAdapter.setSelectedItem("");
                                }
                                mBackupsListAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mThisActivity.mApp.mInfoManager.showPopupCheck(mThisActivity, BackupActivity.this.getString(R.string.backupDeletedSuccessfully));

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("RemoveBackupError", "error");
                        mThisActivity.mApp.mInfoManager.showPopupCross(mThisActivity, BackupActivity.this.getString(R.string.errorInternetNotAvailable));
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        final SharedPreferences sharedPref = getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);
        headers.put("Authorization", sharedPref.getString("token", ""));

        request.addHeaders(headers);

        JSONObject body = new JSONObject();
        try {
            body.put("moduleBackup", backupJson.optString("id"));
        } catch (JSONException e) {
        }

        request.addParams(body);

        mApp.addToRequestQueue(request);
    }

    /* --------------------------------------------------------------------------------------------------------------- */
    /* --------------------------------------------------------------------------------------------------------------- */
    /* Classes */
    /* --------------------------------------------------------------------------------------------------------------- */
    /* --------------------------------------------------------------------------------------------------------------- */

    /* --------------------------------------------------------------------------------------------------------------- */
    /* BackupsListAdapter */
    /* --------------------------------------------------------------------------------------------------------------- */
    protected class BackupsListAdapter extends ArrayAdapter<JSONObject> {
        protected Context mContext;
        protected ArrayList<JSONObject> mBackups;
        /**
         * Holds the "id" of the chosen backup, despite the setter's parameter name; the empty
         * string means nothing is selected.
         */
        protected String mSelectedItem;

        /* ----------------------------------------------------------------------------------------------------------- */
        protected BackupsListAdapter(Context context, int layoutResourceId, ArrayList<JSONObject> backups) {
            super(context, layoutResourceId, backups);

            mContext = context;
            mBackups = backups;

            // Starting empty makes the first notifyDataSetChanged keep the restore option
            // disabled.
            mSelectedItem = "";
        }

        /* ----------------------------------------------------------------------------------------------------------- */
        public void setSelectedItem(String itemName) {
            mSelectedItem = itemName;
        }

        /**
         * Linear search by id; returns null if the id is empty or the backup has been removed, and
         * callers rely on that null.
         */
        public JSONObject getSelectedItem() {
            for (int i = 0; i < mBackups.size(); i++) {
                if (mBackups.get(i).optString("id").equals(mSelectedItem)) {
                    return mBackups.get(i);
                }
            }
            return null;
        }

        /* ----------------------------------------------------------------------------------------------------------- */
        @Override
        public void notifyDataSetChanged() {
            // Les sauvegardes sont triées par ordre décroissant par rapport à la date
            Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject t1, JSONObject t2) {
                    return Long.valueOf(WFBLUtils.getDateMillis(t2.optString("createdAt")))
                            .compareTo(
                            WFBLUtils.getDateMillis(t1.optString("createdAt"))
                    );
                }
            };

            // This sorts the outer backups field, the same list instance as mBackups, newest
            // first, before the rows are redrawn.
            Collections.sort(backups, comparator);

            super.notifyDataSetChanged();

            // The restore option is enabled whenever some id is stored, even one that
            // getSelectedItem cannot find; onOptionClick handles that case.
            if (!this.mSelectedItem.isEmpty()) {
                mOptionTextView.setEnabled(true);
                mOptionTextView.setAlpha(1.0f);
            } else {
                mOptionTextView.setEnabled(false);
                mOptionTextView.setAlpha(0.5f);
            }

            // Keeps the empty-list placeholder in step with the contents after every reload or
            // deletion.
            if (mBackups.size() == 0) {
                holder.setVisibility(View.VISIBLE);
            } else {
                holder.setVisibility(View.GONE);
            }

        }

        /* ----------------------------------------------------------------------------------------------------------- */
        @Override
        public int getCount() {
            return mBackups.size();
        }

        /* ----------------------------------------------------------------------------------------------------------- */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            BackupsListAdapter.Holder holder;
            // Rows are reused: a new row is inflated and its child views are looked up once, then
            // kept in a Holder tag for later calls.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new BackupsListAdapter.Holder();

                row = inflater.inflate(R.layout.name_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                row.setTag(holder);
            } else {
                holder = (BackupsListAdapter.Holder) row.getTag();
            }

            holder.ivProduct.setVisibility(View.GONE);

            holder.ivAlert.setImageResource(R.drawable.tooldone);
            // mutate() gives this row its own drawable state, so the green colour filter does not
            // spread through the shared resource.
            holder.ivAlert.getDrawable().mutate();
            holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
            // Only the row whose id matches the selection shows the check mark.
            if (mBackups.get(position).optString("id").equals(mSelectedItem)) {
                holder.ivAlert.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned
                // whether or not a row is selected.
                holder.ivAlert.setVisibility(View.INVISIBLE);
            }

            holder.tvTitle.setText(mBackups.get(position).optString("name"));
            // The subtitle is the backup's "createdAt" converted to milliseconds and then
            // formatted by WFBLUtils.
            holder.tvInfo.setText(WFBLUtils.getRepresentation(
                    WFBLUtils.getDateMillis(mBackups.get(position).optString("createdAt"))));

            return row;
        }

        /* ----------------------------------------------------------------------------------------------------------- */
        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }
}
