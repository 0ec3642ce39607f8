/*
 * Shows the user's program list, first from a JSON array cached in SharedPreferences under
 * "programs" and then from the server on each resume when a "token" is stored. onCreateView binds
 * mListView and holder. onActivityCreated fills libraries from the cache and wires the adapter and
 * click listeners. The refresh callback clears and refills that same list, writes it back to the
 * cache and notifies the adapter. holder is visible only while the list is empty. A long click
 * stores the item in librarySelected and opens a context menu titled with that item's name.
 */
package fr.welmevio.solemwf.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.adapters.LibrariesAdapter;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibrariesFragment extends Fragment {

    /**
     * Assigned in onActivityCreated, which the fragment lifecycle runs before onResume, so
     * refreshPrograms and its callback can rely on it.
     */
    private MainActivity mActivity;
    private LibrariesAdapter mAdapter;
    /**
     * Handed to mAdapter and then only mutated in place with clear and add, each change followed
     * by notifyDataSetChanged.
     */
    private ArrayList<JSONObject> libraries;
    protected LinearLayout holder;
    private ListView mListView;
    /**
     * Set by handleListLongClick just before the menu opens, and read by onCreateContextMenu for
     * the title.
     */
    private JSONObject librarySelected;


    /**
     * Item ids for the two context menu entries, matched again in onContextItemSelected.
     */
    static final int CONTEXT_MENU_REMOVE_ITEM = 101;
    static final int CONTEXT_MENU_CANCEL = 102;

    public LibrariesFragment() {
        // required empty constructor
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // The preference file is named by MainActivity.mApp.getKey(), the same file
        // refreshPrograms and LoginFragment read and write.
        SharedPreferences sharedprefs = mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE);
        // With nothing cached the default is empty, new JSONArray("") throws, and programs stays
        // the empty array created on the next line.
        String userStr = sharedprefs.getString("programs", "");
        JSONArray programs = new JSONArray();

        // fill in the list view with stored data
        try {
            programs = new JSONArray(userStr);
        } catch (JSONException e) {
            // do nothing
        }
        libraries = new ArrayList<>();
        for (int i = 0; i < programs.length(); ++i) {
            try {
                libraries.add((JSONObject) programs.get(i));
            } catch (JSONException e) {
                //do nothing
            }
        }

        // wire the list view to the adapter and the click listeners
        mAdapter = new LibrariesAdapter(mActivity, libraries);
        // mListView was bound in onCreateView, which runs before onActivityCreated.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                handleListClick(position);
            }
        });
        mListView.setOnItemLongClickListener(new  ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long arg3) {
                // position indexes the same libraries list the adapter shows; returning true
                // consumes the long click so the plain item click does not also fire.
                handleListLongClick(libraries.get(position), view);
                return true;
            }
        });

        // set the holder to be visible only if there are no libraries.
        if (!libraries.isEmpty()) {
            // For example, a cached "[]" gives an empty list, so the else branch shows holder
            // instead.
            holder.setVisibility(View.GONE);
        } else {
            holder.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.libraries_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.programs_list);
        holder = (LinearLayout) view.findViewById(R.id.holder);
        return view;
    }

    // load libraries
    @Override
    public void onResume() {
        super.onResume();
        refreshPrograms();
    }

    // fetch libraries from server. Fill in the list view.
    private void refreshPrograms() {
        // An empty default means no login, so no request is sent and the cached list stays as
        // loaded.
        String tokenToSave = mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE).getString("token", "");

        // a non-empty token means the user is logged in.
        if (!tokenToSave.isEmpty()) {
            // Only a success listener is passed here, together with 8, to createWebRequest.
            final WebRequest request = WebConstants.createWebRequest(mActivity, 8, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Cleared first so the server's array replaces the cached items rather
                        // than adding to them; if "programs" is missing, getJSONArray throws after
                        // the clear and the catch below shows holder over an empty list.
                        libraries.clear();
                        for (int i = 0; i < response.getJSONArray("programs").length(); ++i) {
                            libraries.add((JSONObject) response.getJSONArray("programs").get(i));
                        }
                        SharedPreferences sharedprefs = mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedprefs.edit();
                        // ArrayList.toString joins each JSONObject's JSON text as "[{...},
                        // {...}]", which new JSONArray parses again in onActivityCreated.
                        editor.putString("programs", libraries.toString());
                        // commit writes synchronously before the UI is updated.
                        editor.commit();
                        if (!libraries.isEmpty()) {
                            holder.setVisibility(View.GONE);
                        } else {
                            holder.setVisibility(View.VISIBLE);
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // Items added before a failing element stay in the list, so holder is
                        // hidden if any were added.
                        holder.setVisibility(libraries.isEmpty() ? View.VISIBLE : View.GONE);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
            HashMap<String, String> headers = new HashMap<>();
            // Reads the same stored token that passed the check above.
            headers.put("Authorization", mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
            request.addHeaders(headers);
            MainActivity.mApp.addToRequestQueue(request);
        }
    }

    // create a context menu on a long click on a list item
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Used as the title when librarySelected has no "name" field.
        String name = mActivity.getString(R.string.programme);
        try {
            name = librarySelected.getString("name");
        } catch (JSONException e) {
            // do nothing
        }
        menu.setHeaderTitle(name);
        menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever);
        menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler);

    }

    // on context menu item selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both entries are consumed by returning true without any further action.
        switch (item.getItemId()) {
            case CONTEXT_MENU_REMOVE_ITEM:
                return true;
            case CONTEXT_MENU_CANCEL:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // handle a long click on list item
    private void handleListLongClick(JSONObject c, View v) {
        librarySelected = c;
        // The view is registered only for the duration of this call, so the context menu opens for
        // this item view alone and is not left attached to a recycled row.
        registerForContextMenu(v);
        mActivity.openContextMenu(v);
        unregisterForContextMenu(v);
    }

    // handle a click on a list item
    private void handleListClick(int position) {
        // do nothing as of now
    }


    public void onClickAdd(View v) {
        // do nothing as of now
    }
}
