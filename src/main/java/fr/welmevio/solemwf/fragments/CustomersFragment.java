/*
 * Shows the stored customers in an alphabetically indexed list with a sticky letter header, a
 * touchable letter bar, a search box and a per-customer context menu. onCreateView must run first
 * to find the views; onActivityCreated then fills the list from the JSON array cached in shared
 * preferences, and onResume replaces it with a fresh server list through refreshClients. Each
 * rebuild puts the names into a MatrixCursor whose second column holds a first-letter key, and an
 * AlphabetIndexer over that cursor maps list positions to sections. The scroll and touch listeners
 * share lastSelectedPosition, and clientSelected links the click handlers to the context menu and
 * to onActivityResult.
 */
package fr.welmevio.solemwf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;

import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.PersonalActivity;
import fr.welmevio.solemwf.adapters.ClientsAdapter;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.solemwf.custom_views.IndexerLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomersFragment extends Fragment implements SearchView.OnQueryTextListener {

    protected static final String TAG = "MainActivity";
    /**
     * Item ids for the two entries that onCreateContextMenu adds; onContextItemSelected tells them
     * apart by these values.
     */
    static final int CONTEXT_MENU_REMOVE_ITEM = 101;
    static final int CONTEXT_MENU_CANCEL = 102;

    /**
     * Section labels, 27 characters with '#' at index 0 for names that do not start with A to Z; a
     * character's index here is its AlphabetIndexer section and its child index in the letter bar.
     */
    private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private MainActivity mActivity;
    private LinearLayout holder;
    private IndexerLayout mIndexerLayout;
    private ClientsAdapter mAdapter;
    private ListView mListView;

    private AlphabetIndexer mIndexer;
    private ArrayList<JSONObject> clients;

    private LinearLayout mTitleLayout;
    private TextView mTitleText;
    private RelativeLayout mSectionToastLayout;
    private TextView mSectionToastText;

    private EditText searchEditText;

    /**
     * Index into clients set by the click handlers, then read by onCreateContextMenu,
     * onContextItemSelected and onActivityResult.
     */
    private int clientSelected;
    /**
     * Section last highlighted in the letter bar, shared by the scroll and touch listeners; -1
     * means none yet.
     */
    private int lastSelectedPosition = -1;

    /**
     * Keeps the sticky header showing the section of the first visible row and tracks the current
     * section in the letter bar.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        // First visible position from the previous callback, so the header text is reset only when
        // the top row changes.
        private int lastFirstVisibleItem = -1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // With no rows there is no section to show, so the header is hidden.
            if (totalItemCount == 0) {
                mTitleLayout.setVisibility(View.GONE);
            } else {
                mTitleLayout.setVisibility(View.VISIBLE);

                // get the section title by first-visible-item position
                int currentSection = mIndexer.getSectionForPosition(firstVisibleItem);

                // get the position of the next section
                int nextSectionPosition = mIndexer.getPositionForSection(currentSection + 1);

                // get the section title through the alphabet
                char sectionToTitle = alphabet.charAt(currentSection);

                // find the section change and set the header
                if (firstVisibleItem != lastFirstVisibleItem) {
                    // set title layout to stick on top
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleLayout.getLayoutParams();
                    // A zero top margin pins the header to the top of the list.
                    params.topMargin = 0;
                    mTitleLayout.setLayoutParams(params);

                    // set the section title
                    mTitleText.setText(String.valueOf(sectionToTitle));

                    // set IndexBar as the original color(when scroll the ListView)
                    ((TextView) mIndexerLayout.getChildAt(currentSection)).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green_dark));
                    ((TextView) mIndexerLayout.getChildAt(currentSection)).setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));

                    // Stored only after the header update, so repeated callbacks for the same top
                    // row skip it.
                    lastFirstVisibleItem = firstVisibleItem;
                }

                // Handle the section when scroll the ListView
                if (currentSection != lastSelectedPosition) {
                    // set the last one which was selected is as the original color

                    if (lastSelectedPosition != -1) {
                        ((TextView) mIndexerLayout.getChildAt(lastSelectedPosition)).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green_dark));
                        ((TextView) mIndexerLayout.getChildAt(lastSelectedPosition)).setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                    }

                    // The touch listener compares against this same value, so scrolling and
                    // touching agree on which letter was last selected.
                    lastSelectedPosition = currentSection;
                }

                // handle the layout which will follow the top of the ListView
                if (nextSectionPosition == firstVisibleItem + 1) {
                    // True when the next section starts right after the first visible row; for
                    // example, with A on rows 0 to 2 and B from row 3, firstVisibleItem 2 gives
                    // section 1, the next section position is 3, and 3 equals 2 + 1.
                    View childView = view.getChildAt(0);
                    if (childView != null) {
                        int titleHeight = mTitleLayout.getHeight();
                        int bottom = childView.getBottom();
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleLayout.getLayoutParams();
                        // setLayoutParams is called only when the margin actually changes, which
                        // avoids a new layout pass on every scroll callback.
                        if (params.topMargin != 0) {
                            params.topMargin = 0;
                            mTitleLayout.setLayoutParams(params);
                        }
                    }
                }
            }
        }
    };

    /**
     * Maps a touch on the letter bar to a section and scrolls the list there. Dividing by
     * 0.037037037 is the same as multiplying by about 27, the length of alphabet, so the touch's
     * fraction of the bar height becomes a letter index; for example, y = 110 on a bar 540 high
     * gives 110 / 540 * 27 = 5.5, cast to 5, the letter E.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // get the height of the index bar
            float sectionIndexbarHeight = mIndexerLayout.getHeight();

            // get the y position of the click
            float y = event.getY();

            // get the selected position
            int selectedPosition = (int) (y / sectionIndexbarHeight / 0.037037037f);

            // make the position always in range: 0~26
            if (selectedPosition < 0) {
                // Touches above the bar map to the first entry, '#'.
                selectedPosition = 0;
            } else if (selectedPosition > 26) {
                // Touches below the bar map to the last entry, Z, so charAt and getChildAt stay
                // within the 27 entries.
                selectedPosition = 26;
            }

            // handle the selected section on the ListView
            if (lastSelectedPosition != selectedPosition) {

                // set the last one which was selected is as the original color
                if (-1 != lastSelectedPosition) {
                    ((TextView) mIndexerLayout.getChildAt(lastSelectedPosition)).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green_dark));
                    ((TextView) mIndexerLayout.getChildAt(lastSelectedPosition)).setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                }

                lastSelectedPosition = selectedPosition;
            }

            // get the character which is touched
            String selectedLetter = String.valueOf(alphabet.charAt(selectedPosition));
            // First list position of the touched section, from the indexer built over the current
            // cursor.
            int position = mIndexer.getPositionForSection(selectedPosition);

            // handle the character when you touch the index bar
            TextView indexText = (TextView) mIndexerLayout.getChildAt(selectedPosition);
            // DOWN and MOVE both show the big letter and jump the list, so dragging along the bar
            // keeps following the finger.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    indexText.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green_dark));
                    indexText.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));

                    // Show the section toast when you touch the index bar
                    mSectionToastLayout.setVisibility(View.VISIBLE);
                    mSectionToastText.setText(selectedLetter);

                    // scroll the ListView
                    mListView.smoothScrollToPositionFromTop(position, 0, 1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    indexText.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green_dark));
                    indexText.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));


                    // Show the section toast when you touch the index bar
                    mSectionToastLayout.setVisibility(View.VISIBLE);
                    mSectionToastText.setText(selectedLetter);

                    // scroll the ListView
                    mListView.smoothScrollToPositionFromTop(position, 0, 1);
                    break;
                // Any other action, UP included, hides the letter toast.
                case MotionEvent.ACTION_UP:
                    mSectionToastLayout.setVisibility(View.GONE);
                default:
                    mSectionToastLayout.setVisibility(View.GONE);
                    break;
            }
            // Consuming every event keeps the following MOVE and UP events coming to this
            // listener.
            return true;
        }
    };

    /**
     * Views found in onCreateView are filled here from the cached list, so the screen has content
     * before onResume asks the server.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast needs the host to be a MainActivity.
        mActivity = ((MainActivity) getActivity());

        // Set clients
        String strJson = mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE).getString("customers", "");
        // Starts empty, so a missing or unparsable cached string leaves an empty list and the
        // empty-state holder shown.
        JSONArray customers = new JSONArray();
        try {
            customers = new JSONArray(strJson);
        } catch (JSONException e) {
        }

        // Each element is cast to JSONObject; entries that cannot be read are skipped.
        clients = new ArrayList<>();
        for (int i = 0; i < customers.length(); i++) {
            try {
                clients.add((JSONObject) customers.get(i));
            } catch (JSONException e) {
            }
        }

        // Create the alphabetical list
        mIndexerLayout.setBackgroundResource(R.drawable.background_rb);
        // 204 out of 255 makes the bar background about 80 percent opaque.
        mIndexerLayout.getBackground().setAlpha(204);

        // set and add the TextViews to the IndexBar
        TextView tmpIndexItem;
        // Adds one TextView per alphabet character in the same order, so bar child i stands for
        // section i.
        for (int i = 0; i < alphabet.length(); i++) {
            tmpIndexItem = new TextView(mActivity);
            tmpIndexItem.setText("" + alphabet.charAt(i));
            tmpIndexItem.setTextSize(13);
            tmpIndexItem.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green_dark));
            tmpIndexItem.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            tmpIndexItem.setGravity(Gravity.CENTER);
            tmpIndexItem.setPadding(2, 0, 2, 0);
            // Zero height with weight 1 lets a vertical LinearLayout parent share its height
            // equally among the letters.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1);
            tmpIndexItem.setLayoutParams(params);
            mIndexerLayout.addView(tmpIndexItem);
        }

        // Only these two columns are used; column 0 holds the display name and column 1 the
        // section key.
        String[] columns = new String[]{
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.SORT_KEY_PRIMARY
        };

        // Rows are added in the order of clients, so cursor positions match adapter positions; the
        // cached list was stored sorted by refreshClients.
        MatrixCursor matrixCursor = new MatrixCursor(columns);

        // The activity takes over the cursor's lifecycle.
        mActivity.startManagingCursor(matrixCursor);

        // A client without lastName or firstName adds no row, and later cursor positions then
        // shift relative to the list.
        for (int i = 0; i < clients.size(); i++) {
            try {
                matrixCursor.addRow(new Object[]{
                        clients.get(i).getString("lastName") + " " + clients.get(i).getString("firstName"),
                        getSortKey(clients.get(i).getString("lastName"))
                });
            } catch (JSONException e) {
            }
        }
        // The adapter shows the JSON objects, while the indexer reads only the cursor.
        mAdapter = new ClientsAdapter(mActivity, clients);
        // column 1 holds the sort key
        mIndexer = new AlphabetIndexer(matrixCursor, 1, alphabet);
        // The adapter receives the indexer after both are built.
        mAdapter.setIndexer(mIndexer);
        mListView.setAdapter(mAdapter);

        // Set listeners
        mListView.setOnScrollListener(mOnScrollListener);
        mIndexerLayout.setOnTouchListener(mOnTouchListener);

        // Each keystroke runs the adapter's filter with the current text.
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CustomersFragment.this.mAdapter.getFilter().filter(s);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View v, int position, long id) {
                handleListClick(position);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, and handleListLongClick looks up its index in
                // clients.
                handleListLongClick((JSONObject) mAdapter.getItem(position), mListView);
                return true;
            }
        });

        // The holder view is shown only when there are no clients.
        if (clients.isEmpty()) {
            holder.setVisibility(View.VISIBLE);
        } else {
            holder.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the layout and keeps the views that later callbacks use; it must run before
     * onActivityCreated, which reads these fields.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.clients_fragment, container, false);

        mIndexerLayout = (IndexerLayout) view.findViewById(R.id.indexer_layout);
        mListView = (ListView) view.findViewById(R.id.contacts_list);
        mListView.setVerticalScrollBarEnabled(false);

        mTitleLayout = (LinearLayout) view.findViewById(R.id.groupLayout);
        mTitleText = (TextView) view.findViewById(R.id.groupTextView);

        mSectionToastLayout = (RelativeLayout) view.findViewById(R.id.section_toast_layout);
        mSectionToastText = (TextView) view.findViewById(R.id.section_toast_text);

        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        holder = (LinearLayout) view.findViewById(R.id.holder);

        return view;
    }

    /**
     * Built while handleListLongClick has the list registered; the header shows the last and first
     * name of clients at clientSelected, or "Client" if either name is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        String name = "Client";
        JSONObject c = clients.get(clientSelected);
        try {
            name = c.getString("lastName") + " " + c.getString("firstName");
        } catch (JSONException e) {
        }

        menu.setHeaderTitle(name);
        menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, Menu.NONE, R.string.enlever);
        menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, Menu.NONE, R.string.annuler);

    }

    /**
     * Remove sends the delete request for the selected client; Cancel only closes the menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
            JSONObject c = clients.get(clientSelected);
            removeClient(c);
            return true;
        } else if (item.getItemId() == CONTEXT_MENU_CANCEL) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends request type 5 with the stored token as Authorization, an empty string if none, and a
     * body holding the customer id and the stored user's id; on success it reloads the whole list
     * with refreshClients.
     */
    private void removeClient(JSONObject clientSelected) {
        MainActivity.mApp.mInfoManager.showProgress(mActivity);
        WebRequest webRequest = WebConstants.createWebRequest(mActivity, 5, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refreshClients();
            }
        }
        );

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        webRequest.addHeaders(headers);

        // If either id cannot be read, that key is left out of the body.
        JSONObject objet = new JSONObject();
        JSONObject user = null;
        try {
            String custString = mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE).getString("user", "");
            user = new JSONObject(custString);
        } catch (JSONException e) {
        }
        String userId = null;
        try {
            userId = user.getString("id");
        } catch (JSONException e) {
        }
        try {
            objet.put("customerId", clientSelected.getString("id"));
            objet.put("professionalId", userId);
        } catch (JSONException e) {
        }

        webRequest.addParams(objet);
        MainActivity.mApp.addToRequestQueue(webRequest);
        MainActivity.mApp.mInfoManager.showProgress(mActivity);
    }

    /**
     * Stores the index of c in clients for the menu callbacks. The list is registered only while
     * openContextMenu builds the menu, so onCreateContextMenu runs for this long-click with
     * clientSelected already set.
     */
    private void handleListLongClick(JSONObject c, View v) {
        clientSelected = clients.indexOf(c);
        registerForContextMenu(v);
        mActivity.openContextMenu(v);
        unregisterForContextMenu(v);
    }

    /**
     * Opens the detail screen with the item's JSON under "personal" and request type 20; the
     * returned client is handled in onActivityResult under request code 16962.
     */
    private void handleListClick(int position) {
        clientSelected = position;
        Intent intent = new Intent(mActivity, PersonalActivity.class);
        intent.putExtra("personal", ((JSONObject) mAdapter.getItem(position)).toString());
        intent.putExtra("requestType", 20);
        startActivityForResult(intent, 16962);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * On RESULT_OK for request code 16962, parses the "user" extra and puts it in clients at
     * clientSelected; if it does not parse, the list stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 16962:
                    String resultString = data.getStringExtra("user");
                    try {
                        JSONObject c = new JSONObject(resultString);
                        clients.set(clientSelected, c);
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                    }
                    break;
            }
        }
    }

    /**
     * Needs a non-empty s, since substring takes its first character. For example, "smith" gives
     * "S", while "élodie" gives "É", which does not match [A-Z] and becomes "#".
     */
    private String getSortKey(String s) {
        String res = s.substring(0, 1).toUpperCase();
        if (!res.matches("[A-Z]")) {
            res = "#";
        }
        return res;
    }

    /**
     * Filters the adapter like the search box does; returning false leaves the SearchView's
     * default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        Log.i("Action Search Query", query);
        mAdapter.getFilter().filter(query);
        Log.i("mAdapter", "" + query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i("Action Search Query", query);
        return false;
    }

    /**
     * Each return to the screen reloads the customers from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshClients();
    }

    /**
     * Clears the search box, which fires the watcher with empty text, so mAdapter must already
     * exist, as it does after onActivityCreated. It then sends request type 7 with the stored
     * token and rebuilds the list from the response.
     */
    private void refreshClients() {
        MainActivity.mApp.mInfoManager.showProgress(mActivity);
        searchEditText.setText("");
        WebRequest webRequest = WebConstants.createWebRequest(mActivity, 7, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Hidden first, so the progress display closes even when the response has no
                    // readable "customers" array; in that case the rest of the update is skipped.
                    MainActivity.mApp.mInfoManager.hide();
                    clients = new ArrayList<>();
                    for (int i = 0; i < response.getJSONArray("customers").length(); i++) {
                        clients.add((JSONObject) response.getJSONArray("customers").get(i));
                    }

                    // Orders clients by "lastName firstName" under the current locale so the
                    // cursor rows and the indexer sections come out in alphabetical order.
                    Collections.sort(clients, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            Collator coll = Collator.getInstance(mActivity.getResources().getConfiguration().locale);
                            // Primary strength also ignores accents, so "Émile" and "emile"
                            // compare equal.
                            coll.setStrength(Collator.PRIMARY); // Case-insensitive

                            int res = 0;
                            try {
                                res = coll.compare(
                                        lhs.getString("lastName") + " " + lhs.getString("firstName"),
                                        rhs.getString("lastName") + " " + rhs.getString("firstName"));
                            } catch (JSONException e) {
                            }
                            // A client missing a name field compares as 0, equal to the other.
                            return res;
                        }
                    });

                    SharedPreferences sharedprefs = mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedprefs.edit();
                    // The sorted list is cached in the JSON array form that onActivityCreated
                    // parses on the next start.
                    editor.putString("customers", clients.toString());
                    editor.commit();

                    String[] columns = new String[]{
                            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                            ContactsContract.Contacts.SORT_KEY_PRIMARY
                    };

                    MatrixCursor matrixCursor = new MatrixCursor(columns);

                    mActivity.startManagingCursor(matrixCursor);

                    // Column 1 gets the upper-cased first letter of the last name.
                    for (int i = 0; i < clients.size(); i++) {
                        try {
                            matrixCursor.addRow(new Object[]{
                                    clients.get(i).getString("lastName") + " " + clients.get(i).getString("firstName"),
                                    clients.get(i).getString("lastName").substring(0, 1).toUpperCase()
                            });
                        } catch (JSONException e) {
                        }
                    }

                    if (clients.isEmpty()) {
                        holder.setVisibility(View.VISIBLE);
                    } else {
                        holder.setVisibility(View.GONE);
                    }

                    // A new adapter and indexer replace the old ones, so any text filter is
                    // dropped along with the old adapter.
                    mAdapter = new ClientsAdapter(mActivity, clients);
                    mIndexer = new AlphabetIndexer(matrixCursor, 1, alphabet);
                    mAdapter.setIndexer(mIndexer);
                    mListView.setAdapter(mAdapter);
                } catch (JSONException e) {
                }
            }
        }
        );

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", mActivity.getSharedPreferences(MainActivity.mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        webRequest.addHeaders(headers);
        MainActivity.mApp.addToRequestQueue(webRequest);
    }
}
