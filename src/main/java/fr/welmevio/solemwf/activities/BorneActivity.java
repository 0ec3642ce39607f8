/*
 * Android screen for one "borne" product. It shows the product's known battery modules, an
 * Internet access switch and a header with the product name. The 8 module slots of the original
 * product fill mKnownArray. notifyInventory copies those bundles into mProductsArray, which
 * Section1Adapter draws. Tapping a row toggles its "selected" flag, and updateAddRemoveButton
 * swaps the add and remove buttons to match. Name edits go to the copy product (getCpyProduct) and
 * are compared with the original (getOrgProduct) on resume, UI update and finish. Inventory,
 * dissociation, name and Internet writes are empty hooks here, filled in by derived classes and
 * driven through the inherited mStatusDetectHandler/mStatusDetectRunnable pair.
 */
package fr.welmevio.solemwf.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.dialogs.NameDialog;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BorneActivity extends WFBLActivity
{
    //
    // Constantes
    //
    public static final int BORNE_ACTIVITY = 4241;
    public static final int RESULT_LIST_ASSO_CHANGE = 1;
    protected static final int TEMPO_REFRESH_STATUS_DETECT = 5000;

    //
    // Membres
    //
    protected ArrayList<Bundle> mKnownArray;     // tous les modules connus

    /**
     * Variables de gestion des borne
     */
    protected Section1Adapter mSection1Adapter;

    protected NonScrollableListView mSection1List;
    /**
     * Holds the very same Bundle objects as mKnownArray, not copies, so a "selected" flag written
     * through one list is seen through the other. Section1Adapter keeps a reference to this list,
     * so it must be cleared and refilled in place, never replaced.
     */
    protected ArrayList<Bundle> mProductsArray;     // modules affichés dans la liste

    protected NonScrollableListView mSection2List;
    protected Section2Adapter mSection2Adapter;

    protected SwipeRefreshLayout swipeLayout;

    protected ImageView mRssiImageView;
    protected ImageView mBatteryImageView;

    /**
     * Serial numbers of the checked modules, rebuilt on each remove click and read by Dissocie.
     */
    protected ArrayList<String> mSelectedArray;

    /**
     * True while at least one listed module is selected; the add/remove button then removes
     * instead of adding. Starts false to match the add button being shown first.
     */
    protected boolean mRemove = false;

    /**
     * Rotation played on both floating buttons each time they swap.
     */
    protected Animation rotate;

    protected FloatingActionButton mAddButton;
    protected FloatingActionButton mRemoveButton;

    /**
     * Shown while Internet access is being switched on and hidden again on every outcome of that
     * path.
     */
    protected ProgressBar progress;


    /**
     * Initialise l'affichage de la borne
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.borne_activity);

        Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Done before any view is built, so everything below that reads the copy product sees the
        // transferred data.
        mApp.getOrgProduct().transfertCommunicationDatas(mApp.getCpyProduct());

        progress = (ProgressBar)findViewById(R.id.progress);


        // Gestion de l'image entete
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The banner is decoded sampled to the full screen width and a third of its height. For
        // example, a 1080x1920 display asks for 1080x640.
        int width = size.x;
        int height = size.y / 3;
        ImageView banner = (ImageView)findViewById(R.id.banner);
        banner.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner, width, height));


        // Section 1 : tableau des produits
        //
        mKnownArray = new ArrayList<>();
        mProductsArray = new ArrayList<>();

        mAddButton = (FloatingActionButton) findViewById(R.id.addButton);
        mRemoveButton = (FloatingActionButton) findViewById(R.id.removeButton);

        // Gestion de l'entete remplacé par le nom de la borne
        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);

        mSection1List = (NonScrollableListView)findViewById(R.id.section1);
        // The adapter keeps this list by reference, so later changes only need
        // notifyDataSetChanged.
        mSection1Adapter = new Section1Adapter(this, R.layout.light_listitem, mProductsArray);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    handleSection1ListClick(position);
                }
            });

        // Section 2 : Internet ON/OFF
        //
        mSection2List = (NonScrollableListView)findViewById(R.id.section2);
        // Bound to the original product, not the copy, so the Internet switch reads and writes the
        // original's web settings.
        mSection2Adapter = new Section2Adapter(this, R.layout.internet_listitem, mApp.getOrgProduct());
        mSection2List.setAdapter(mSection2Adapter);

        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses the refresh button handler with no view.
                onClickRefresh(null);
            }
        });

        swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

        initGUID();
        // True only when the runtime class is exactly BorneHTTPActivity. A further subclass of it
        // would pass false.
        InternetButtonVisibility(this.getClass().equals(BorneHTTPActivity.class), mApp.getOrgProduct());

        mRssiImageView = (ImageView)findViewById(R.id.rssiImageView);
        mBatteryImageView = (ImageView)findViewById(R.id.batteryImageView);

        initRunnableStatusDetect();

        showMsgUpdate(mApp.getOrgProduct());

        rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);

        // The module list is rebuilt from the product's slots only while the product is offline;
        // when online, filling it is left to the inventory hook.
        if (!mApp.getOrgProduct().mCD.isOnline())
        {
            // on met à jour la liste des piles connues
            mKnownArray.clear();
            // Slots with an empty serial number are skipped. For example, if only slots 0 and 3
            // hold serials, mKnownArray gets two bundles in slot order.
            for (int d = 0; d < 8; d++)
            {
                if (!mApp.getOrgProduct().mMBTA.getSN(d).equals(""))
                {
                    // The capacity of 3 covers these keys; notifyInventory later adds "selected",
                    // which grows the bundle.
                    Bundle knownBundle = new Bundle(3);
                    knownBundle.putString("numeroserie", mApp.getOrgProduct().mMBTA.getSN(d));
                    knownBundle.putString("nom", mApp.getOrgProduct().mMBTA.getNom(d));
                    knownBundle.putInt("type", mApp.getOrgProduct().mMBTA.getType(d));
                    mKnownArray.add(knownBundle);
                }
            }
            notifyInventory();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        // Colorise l'icône info du menu
        Drawable d = menu.findItem(R.id.info).getIcon();
        // mutate gives this icon its own drawable state, so the tint does not spread to other
        // users of the same resource.
        d.mutate();
        d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bRlt;

        // Only the info item is handled here; any other item, such as home, goes to the base
        // class.
        switch (item.getItemId())
        {
            case R.id.info:
                onClickInfo(null);
                bRlt = true;
                break;
            default:
                bRlt = super.onOptionsItemSelected(item);
                break;
        }
        return bRlt;
    }

    @Override
    public void InternetButtonVisibility(boolean isHTTP, Product product) {
        // This method only ever hides the section and never shows it, so the layout's initial
        // visibility stands otherwise. Non-HTTP screens always hide it.
        if(!isHTTP) {
            mSection2List.setVisibility(View.INVISIBLE);
        } else {
            // For HTTP, the two listed type codes always hide it. Other types hide it only when
            // the product is reached by web server but not by net. For example, isByNet false and
            // isByWebSrv true hides it.
            if(product.mMD.getType() != 0xFA && product.mMD.getType() != 0xF2) {
                if(!product.mCD.isByNet() && product.mCD.isByWebSrv()) {
                    mSection2List.setVisibility(View.INVISIBLE);
                }
            } else {
                mSection2List.setVisibility(View.INVISIBLE);
            }
        }
        // Checked last, so the installation address hides the section whatever the earlier
        // branches did.
        if(product.mCD.getAddress().equals(CtesWFBL.ADDRESSE_INSTALLATION))
            mSection2List.setVisibility(View.INVISIBLE);
    }

    //
    // Fait une recherche des borne avec un refresh
    //
    public void onClickRefresh(View v) {
        // Ignored while the screen is in the background. Removing pending callbacks before posting
        // replaces any delayed run with one immediate run instead of queuing two.
        if (mInForeground) {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            mStatusDetectHandler.post(mStatusDetectRunnable);

            // The spinner stops at once; it does not wait for the detection result.
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Rebuilds the displayed list from all known modules and clears every selection. Because the
     * bundles are shared, earlier selections in mKnownArray are lost too. The button state is then
     * updated, which returns it to add mode when something was selected before.
     */
    public void notifyInventory() {
        mProductsArray.clear();
        for (int i = 0; i < mKnownArray.size(); i++)
        {
            Bundle prBundle = mKnownArray.get(i);
            // n'a pas été sélectionné auparavant
            prBundle.putBoolean("selected", false);
            mProductsArray.add(prBundle);
        }

        mSection1Adapter.notifyDataSetChanged();

        updateAddRemoveButton();
    }

    @Override
    protected void initGUID() {
        // Gestion de l'entete (nom de la borne en haut)
        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        // The header shows the copy's name, which is the one the user edits.
        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

        // Gestion de l'image produit
        ImageView productImageView = (ImageView)findViewById(R.id.productImageView);
        productImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wf_mb_photo));
    }

    protected void setOnLine(boolean onLine)
    {
        // The flag goes straight to enableTxtAndBtn, which still disables everything when the
        // product is not reached by net. Both lists are then redrawn so rows pick up the new
        // state.
        enableTxtAndBtn(onLine);
        mSection1Adapter.notifyDataSetChanged();

        mSection2Adapter.notifyDataSetChanged();
    }


    /**
     * @brief Met à jour l'affichage au retour sur l'activité
     *        et écrit le nom de la borne s'il a été modifié
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Pending push updates are checked before anything is redrawn.
        if (mApp.pushHasBeenReceived)
        {
            checkModuleUpdateReceived();
        }

        // Remet à jour le nom affiché
        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();

        // Détection d'une déconnexion (ex : changement de wifi)
        if (!mApp.getOrgProduct().mCD.isOnline())
        {
            // Catches a connection lost while the screen was hidden; nothing re-enables the
            // controls here when online.
            setOnLine(false);
        }
        // Nom inchangé : relance la détection, sinon écriture du nom (via le module IJC si possible)
        if (mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName())) {
            if(mApp.getOrgProduct().mCD.isOnline())
                mStatusDetectHandler.post(mStatusDetectRunnable);
        } else if ((mApp.getCpyProduct().isIJCCompatible())&&(!this.mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token","").isEmpty())) {
            this.updateIJCModule(mApp.getCpyProduct(), new Runnable() {
                        @Override
                        public void run() {
                if(mApp.getOrgProduct().mCD.isOnline())
                            ecritLeNom();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                if(mApp.getOrgProduct().mCD.isOnline())
                            ecritLeNom();
                        }
                    }
            );
        } else if(mApp.getOrgProduct().mCD.isOnline()){
            ecritLeNom();
        }

        if (mApp.getOrgProduct().mCD.isOnline())
        {
            // Only done while online, after the name handling above.
            checkJustCreatedFlags();
        }
    }


    /**
     * Sauvegarde le produit courant si son nom a été modifié, sinon le supprime
     */
    @Override
    protected void onPause()
    {
        // Runs only when the activity is really finishing, not on a plain pause. A renamed product
        // saves the copy. Otherwise the current entry is dropped by the original's serial number.
        if (mThisActivity.isFinishing()) {
            // les IHM ont été quittées, il faut sauvegarder ?
            if (!mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName()))
            {
                DataManager.saveCurrent(mApp.getCpyProduct());
            }
            else {
                DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
            }
        }

        super.onPause();
    }


    /**
     * Active ou désactive les fonctionnalité de la borne
     */
    protected void enableTxtAndBtn(boolean doEnable)
    {
        // Ajout/suppression de module. Par net ou squatte
        if ( mApp.getOrgProduct().mCD.isByNet())
        {
            mAddButton.setEnabled(doEnable);
            mRemoveButton.setEnabled(doEnable);
            mSection1List.setEnabled(doEnable);
            mSection2List.setEnabled(doEnable);

            mSection1Adapter.notifyDataSetChanged();
            mSection2Adapter.notifyDataSetChanged();
        }
        else
        {
            mAddButton.setEnabled(false);
            mRemoveButton.setEnabled(false);
            mSection1List.setEnabled(false);
            mSection2List.setEnabled(false);

            mSection1Adapter.notifyDataSetChanged();
            mSection2Adapter.notifyDataSetChanged();
        }
    }


    /**
     * Bouton infos En haut à droite
     */
    public void onClickInfo(View v)
    {
        clickInfo();
    }

    /**
     * Empty here, so the info menu item and onClickInfo do nothing in this class.
     */
    @Override
    public void clickInfo()
    {

    }

    @Override
    public void enableView(View v, boolean enable)
    {
        v.setEnabled(enable);
    }


    /**
     * Bouton ajout et suppression de modules (batterie)
     */
    public void onClickAddRemove(View v)
    {
        // Add mode refuses a ninth module, matching the 8 slots read in onCreate.
        if (!mRemove)
        {
            // on test et limite à 8 piles
            if (mKnownArray.size() >= 8)
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.titre8piles);
                adb.setMessage(getString(R.string.deja8piles));
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                adb.show();
            }
            else
            {
                // Detection is stopped before leaving. On return, onResume decides whether to
                // restart it.
                mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                Class classforintent;
                // The detection screen is chosen by the exact runtime class, as in onCreate.
                if (this.getClass().equals(BorneHTTPActivity.class))
                {
                    classforintent = BorneDetectHTTPActivity.class;
                }
                else
                {
                    classforintent = BorneDetectTcpActivity.class;
                }
                Intent intent = new Intent(this.mThisActivity, classforintent);
                startActivityForResult(intent, BORNE_ACTIVITY);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
        else
        {// mofifie la liste des produits
            // on met ceux qui ont été check dans un tableau
            mSelectedArray = new ArrayList<>(8);
            // on parcourt tous les produits et on ajoute le numéro de série à la liste
            for (int i = 0; i < mProductsArray.size(); i++)
            {
                Bundle prBundle = mProductsArray.get(i);
                // In remove mode the button is only shown when something is selected. The size
                // check below still guards an empty result, in which case no progress is shown and
                // Dissocie is not called.
                if (prBundle.getBoolean("selected", false))
                {
                    String sn = new String(prBundle.getString("numeroserie"));
                    mSelectedArray.add(sn);
                }
            }
            // on ne met à jour que si on en détecte un
            if (mSelectedArray.size() > 0)
            {
                mApp.mInfoManager.showProgress(this);
                Dissocie();
            }
        }
    }

    /**
     * Ce qui se passe après avoir été a l'activité (recherche des éléments)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the detection screen are handled; every other request code and result
        // code is ignored.
        switch (requestCode) {
            case BORNE_ACTIVITY: {
                // aucun module trouvé pendant la détection
                if (resultCode == 291) {
                    showDetectTimeoutPopup();
                }
                break;
            }
            default: {
                break;
            }
        }

    }

    protected void showDetectTimeoutPopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.noBatteryModulesFoundTitle));
        builder.setMessage(getString(R.string.noBatteryModulesFoundMessage));
        builder.setPositiveButton(R.string.ok, null);
        // getButton only returns the button once the dialog is shown, so the colour is applied
        // after show().
        AlertDialog alert = builder.show();
        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Inverse la sélection du module cliqué
     * @param position position du module dans la liste
     */
    public void handleSection1ListClick(int position)
    {
        // position indexes mProductsArray directly, since the adapter draws that list in order.
        Bundle prBundle = mProductsArray.get(position);
        prBundle.putBoolean("selected", !prBundle.getBoolean("selected", false));

        // Redraws the visible rows so the checkmark follows the flag.
        mSection1List.invalidateViews();

        updateAddRemoveButton();
    }

    protected void updateAddRemoveButton()
    {
        boolean selected = false;

        // Stops at the first selected bundle; an empty list leaves selected false.
        for (Bundle bundle : mProductsArray)
        {
            selected = bundle.getBoolean("selected", false);
            if (selected) break;
        }

        // Buttons animate only when the mode actually changes. For example, the first selection
        // turns mRemove from false to true: the remove button fades in over 500 ms while the add
        // button fades out and becomes INVISIBLE when done.
        if (mRemove != selected)
        {
            mRemove = selected;
            if (!mRemove)
            {
                // Alpha is zeroed before making the view visible, so it does not flash at full
                // opacity.
                mAddButton.setAlpha(0.f);
                mAddButton.setVisibility(View.VISIBLE);
                mAddButton.startAnimation(rotate);
                // setListener(null) clears the hide listener this animator got during an earlier
                // fade-out. Otherwise the button would be hidden again at the end of its fade-in.
                mAddButton.animate().alpha(1.f).setDuration(500).setListener(null);
                mRemoveButton.startAnimation(rotate);
                mRemoveButton.animate().alpha(0.f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mRemoveButton.setVisibility(View.INVISIBLE);
                    }
                });

            }
            else
            {
                mRemoveButton.setAlpha(0.f);
                mRemoveButton.setVisibility(View.VISIBLE);
                mRemoveButton.startAnimation(rotate);
                mRemoveButton.animate().alpha(1.f).setDuration(500).setListener(null);
                mAddButton.startAnimation(rotate);
                mAddButton.animate().alpha(0.f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mAddButton.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    @Override
    protected void fonctionRunnableStatusDetect()
    {
        // Each detection run performs an inventory.
        FaisInventaire();
    }

    @Override
    protected void trtApresEcritureNom(Message msg)
    {
        // écriture du nom réussie
        if (msg.what == NameDialog.NAME_OK){
            // On success the copy takes the original's name, the name is written, and the header
            // is refreshed.
            mApp.getCpyProduct().mGD.setName(mApp.getOrgProduct().mGD.getName());
            ecritLeNom();
            mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
        }
    }

    @Override
    protected void ecritLeNom() {
        // A redéfinir dans les classes derivées
    }

    @Override
    protected void ecritParametresInternet()
    {
        // A redéfinir dans les classes derivées
    }

    protected void FaisInventaire()
    {
        // A redéfinir dans les classes derivées
    }

    protected void Dissocie()
    {
        // A redéfinir dans les classes derivées
    }

    @Override
    protected void updateUI()
    {
        // After the base update, the header is refreshed and a pending rename is written if
        // online.
        super.updateUI();
        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
        if ((mApp.getOrgProduct().mCD.isOnline())&&(!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName()))){
            ecritLeNom();
        }
    }

    @Override
    protected void checkModuleUpdateReceived(boolean showPopup)
    {
        // The popup flag is ignored; the base check always runs without a popup.
        super.checkModuleUpdateReceived(false);
    }

    /**
     * The base adapter gets no data; the row count and row contents come from the shared bundle
     * list.
     */
    private class Section1Adapter extends ArrayAdapter<String>
    {
        private Context mContext;
        private ArrayList<Bundle> mProducts;

        public Section1Adapter(Context context, int layoutResourceId, ArrayList<Bundle> products)
        {
            super(context, layoutResourceId);
            mContext = context;
            mProducts = products;
        }

        @Override
        public int getCount()
        {
            return mProducts.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            Holder holder;

            // New rows are inflated from custom_listitem and set up once: green-tinted checkmark,
            // info text hidden, product image removed. The holder is cached in the tag for
            // recycled rows.
            if(row == null)
            {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);

                holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);

                holder.ivAlert.setImageResource(R.drawable.tooldone);
                holder.ivAlert.getDrawable().mutate();
                holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                row.findViewById(R.id.infoTextView).setVisibility(View.INVISIBLE);
                holder.ivProduct.setVisibility(View.GONE);

                row.setTag(holder);
            }
            else
            {
                holder = (Holder)row.getTag();
            }

            // The checkmark is set on every bind, since recycled rows keep the previous row's
            // state.
            holder.tvTitle.setText(mProducts.get(position).getString("nom"));
            if ((mProducts.get(position).getBoolean("selected", false)))
            {
                holder.ivAlert.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.ivAlert.setVisibility(View.INVISIBLE);
            }

            return row;
        }

        private class Holder
        {
            TextView tvTitle;
            ImageView ivProduct;
            ImageView ivAlert;
        }
    }

    /**
     * A single-row adapter (getCount is 1) that holds the Internet access switch of the product it
     * was built with.
     */
    private class Section2Adapter extends ArrayAdapter<String>
    {
        private Context mContext;
        private Product mProduct;
        private int mColor;

        public Section2Adapter(Context context, int layoutResourceId, Product p)
        {
            super(context, layoutResourceId);
            this.mContext = context;
            mColor = Color.BLACK;
            mProduct = p;
        }

        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            final Holder holder;

            if(row == null)
            {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.internet_listitem, parent, false);

                holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
                holder.internetSwitch = (Switch) row.findViewById(R.id.internetSwitch);
                holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);

                holder.tvTitle.setTextColor(mColor);

                // Only position 0 exists, so this is the only case.
                switch (position)
                {
                    case 0:
                        holder.ivProduct.setImageResource(R.drawable.internet);
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.accesinternet);
                        break;
                }

                row.setTag(holder);
            } else {
                holder = (Holder)row.getTag();
                holder.tvTitle.setTextColor(mColor);
            }

            // The listener is detached before setChecked, so restoring the state from the product
            // does not fire the handler and write settings.
            holder.internetSwitch.setOnCheckedChangeListener(null);

            // The switch is on only when getWebSrv() is exactly 1.
            if (mProduct.mGD.getWebSrv() == 1)
            {
                holder.internetSwitch.setChecked(true);
            } else {
                holder.internetSwitch.setChecked(false);
            }

            holder.internetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // Detection is stopped and the switch locked, so a second toggle cannot start
                    // while this one is handled. The next bind re-enables it.
                    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

                    holder.internetSwitch.setEnabled(false);

                    if (isChecked)
                    {
                        progress.setVisibility(View.VISIBLE);
                        enableTxtAndBtn(false);
                        checkSnBlacklist(new Runnable() {
                            @Override
                            public void run() {
                                // A blacklisted serial number cancels the change. The switch is
                                // turned off with its listener detached, so no settings are
                                // written.
                                if(DataManager.checkBlacklisted(mApp.getOrgProduct().mMD.getSN())) {
                                    // on annule
                                    showBlackListedPopup();
                                    enableTxtAndBtn(true);
                                    progress.setVisibility(View.INVISIBLE);
                                    holder.internetSwitch.setOnCheckedChangeListener(null);
                                    holder.internetSwitch.setChecked(false);
                                    mSection2Adapter.notifyDataSetChanged();
                                } else {
                                    JSONObject user = new JSONObject();
                                    String token = mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "");
                                    String userString = mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("user", "");
                                    // A missing or unparsable stored user leaves an empty object,
                                    // and a missing id leaves id empty; both lead to the alert
                                    // branch.
                                    try {
                                        user = new JSONObject(userString);
                                    } catch (JSONException e) {
                                    }
                                    String id = "";
                                    try {
                                        id = user.getString("id");
                                    } catch (JSONException e) {
                                    }
                                    // A non-empty token and a non-empty user id are both needed
                                    // before the original product's web settings are set, saved
                                    // and written.
                                    if ((!token.isEmpty()) && (!id.isEmpty())) {
                                        mApp.getOrgProduct().mGD.setWebSrv(1);
                                        mApp.getOrgProduct().mGD.setWebURL(WebConstants.getDomain(mApp));
                                        mApp.getOrgProduct().mGD.setWebSite("PlaceHolder");
                                        mApp.getOrgProduct().mGD.setWebGID("00000000000000000000000000000001");
                                        DataManager.saveProduct(mApp.getOrgProduct());
                                        mInternetChange = true;
                                        ecritParametresInternet();
                                    } else {
                                        // Nothing was changed on the product, so the rebind reads
                                        // getWebSrv() unchanged and turns the switch back off.
                                        progress.setVisibility(View.INVISIBLE);
                                        enableTxtAndBtn(true);
                                        showInternetAlert();
                                        mSection2Adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    } else {
                        // Switching off needs no checks: the web settings are cleared, saved and
                        // written at once.
                        mProduct.mGD.setWebSrv(0);
                        mProduct.mGD.setWebURL("");
                        mProduct.mGD.setWebSite("");
                        mProduct.mGD.setWebGID("00000000000000000000000000000000");
                        DataManager.saveProduct(mProduct);
                        mInternetChange = true;
                        ecritParametresInternet();
                    }
                }} );

            holder.internetSwitch.setEnabled(true);

                // The final enabled state depends only on the product being online. This overrides
                // the earlier setEnabled(true) and the lock set in the toggle handler.
                if(mProduct.mCD.isOnline())
                    holder.internetSwitch.setEnabled(true);
                else
                holder.internetSwitch.setEnabled(false);

            // The image set up at creation is hidden on every bind.
            holder.ivProduct.setVisibility(View.GONE);

            return row;
        }

        private class Holder
        {
            TextView tvTitle;
            ImageView ivProduct;
            Switch internetSwitch;
        }
    }
}
