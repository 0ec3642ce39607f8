/*
 * Shows products as rows in up to three groups: "Local", a server group whose title the caller
 * supplies, and "Déconnecté". Only groups holding products are listed. getProducts sorts the list,
 * the group accessors read its result, and getChildView draws each product row. getChildView picks
 * an icon from the product's exact class. It then passes the row to one of three handlers, for
 * Bluetooth, battery or mains products, which set the text colour and the alert icon. Battery
 * products take their state from their parent product, found by serial number in mProducts.
 */
package fr.welmevio.solemwf.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.fragments.ProductFragment;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeListAdapter extends BaseExpandableListAdapter {

    private ArrayList<Product> mProducts = null;
    private ArrayList<String> mGroupes = new ArrayList<String> ();
    private ArrayList<String> mGroupesDynamic = new ArrayList<String> ();

    private HashMap<String, ArrayList<Product>> mProductsForExpandable = new HashMap<String, ArrayList<Product>>() ;
    private ProductFragment mContext ;

    public HomeListAdapter(ProductFragment context, ArrayList<Product> list, String titreGroupeServeur){
        super();
        mContext = context;
        mProducts = list;
        // Order matters: getProducts uses index 0 for local, 1 for server and 2 for disconnected.
        String[] mMonTab = {"Local", titreGroupeServeur,"D\u00e9connect\u00e9"};

        for (String  titre : mMonTab) {
            mGroupes.add(titre);
        }
        mProductsForExpandable = getProducts();
    }

    private HashMap<String, ArrayList<Product>> getProducts() {
        HashMap<String, ArrayList<Product>> listDataChild = new HashMap<String, ArrayList<Product>>();
        mGroupesDynamic = new ArrayList<String> ();

        ArrayList<Product> local = new ArrayList<Product>();
        ArrayList<Product> serveur = new ArrayList<Product>();
        ArrayList<Product> deconnecte = new ArrayList<Product>();

        // 0, 1 or 2 names the group of the last product of type 1 or 9; -1 means none yet. The
        // switch below has no default, so a type 242 or 250 that comes before any type 1 or 9
        // appears in no group.
        int memoMBGroup = -1;

        for (int index =0; index < mProducts.size(); index++) {
            Product product = mProducts.get(index);
            // Les types 242 et 250 suivent le groupe memorise
            if ( (product.mMD.getType() != 242) && (product.mMD.getType() != 250) ){
                // Checks run in this order: offline, then network, then web server. A product
                // reached both ways is counted local. An online product reached neither way is
                // local if it is Bluetooth and disconnected otherwise.
                if (!product.mCD.isOnline()){
                    deconnecte.add(product);
                    if ( (product.mMD.getType() == 1) || (product.mMD.getType() == 9) ){
                        memoMBGroup = 2;
                    }
                } else if (product.mCD.isByNet()){
                    local.add(product);
                    if ( (product.mMD.getType() == 1) || (product.mMD.getType() == 9) ){
                        memoMBGroup = 0;
                    }
                } else if (product.mCD.isByWebSrv()){
                    serveur.add(product);
                    if ( (product.mMD.getType() == 1) || (product.mMD.getType() == 9) ){
                        memoMBGroup = 1;
                    }
                } else {
                    boolean isBLE = Product.isBluetooth( product.mMD.getType() );
                    if ( isBLE){
                        local.add(product);
                    } else{
                        deconnecte.add(product);
                        if ( (product.mMD.getType() == 1) || (product.mMD.getType() == 9) ){
                            memoMBGroup = 2;
                        }
                    }
                }
            } else {
                switch (memoMBGroup){
                    case 0:
                        local.add(product);
                        break;
                    case 1:
                        serveur.add(product);
                        break;
                    case 2:
                        deconnecte.add(product);
                        break;
                }
            }
        }

        // Groups are added in fixed order and empty ones are skipped. For example, with only
        // server products, group 0 is the server group.
        if( local.size() > 0 ) {
            listDataChild.put(mGroupes.get(0), local); // Header, Child data
            mGroupesDynamic.add(mGroupes.get(0));
        }
        if( serveur.size() > 0 ) {
            listDataChild.put(mGroupes.get(1), serveur); // Header, Child data
            mGroupesDynamic.add(mGroupes.get(1));
        }
        if( deconnecte.size() > 0 ) {
            listDataChild.put(mGroupes.get(2), deconnecte); // Header, Child data
            mGroupesDynamic.add(mGroupes.get(2));
        }

        return listDataChild;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding before super makes the refreshed views read the new grouping.
        mProductsForExpandable = getProducts();
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroupesDynamic.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition) == null ? 0 : ((ArrayList<Product>)getGroup(groupPosition)).size() ;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupesDynamic.size() <= groupPosition ? null : mProductsForExpandable.get(mGroupesDynamic.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Positions outside a group yield null, and getChildView then returns convertView without
        // binding it.
        return getChildrenCount(groupPosition) > childPosition ? ((ArrayList<Product>)getGroup(groupPosition)).get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        String headerTitle = mGroupesDynamic.get(groupPosition);
        LayoutInflater infalInflater = mContext.getActivity()
                .getLayoutInflater();
        // The header is inflated fresh on every call, and drawing it expands its group.
        convertView = infalInflater.inflate(R.layout.home_listgroup, parent, false);

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.groupTextView);
        lblListHeader.setText(headerTitle);
        ((ExpandableListView) parent).expandGroup(groupPosition);
        return convertView;
    }

    static class Holder{
        TextView tvTitle;
        ImageView ivProduct;
        ImageView ivAlert;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View row = convertView;
        Product curProduct = (Product) getChild(groupPosition, childPosition);

        if (curProduct != null ){

            mProducts.indexOf(curProduct);
            Holder holder;
            // Recycled rows carry their Holder as a tag, so each child view is looked up only once
            // per inflated row.
            if (row == null){
                LayoutInflater inflater = mContext.getActivity().getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.home_listitem, parent, false);

                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // Reset first because a reused row keeps the previous product's alert. The handlers
            // below may show the alert or hide it with GONE.
            holder.ivAlert.setVisibility(View.INVISIBLE);
            // Classes are compared exactly, so a subclass of any listed type falls through to the
            // default icon.
            if (curProduct.getClass().equals(WFIS.class)){
                holder.ivProduct.setImageResource(R.drawable.wf_is_icon);
            }else if (curProduct.getClass().equals(BLIS.class)){
                holder.ivProduct.setImageResource(R.drawable.bl_is_icon);
            }else if (curProduct.getClass().equals(WFOL.class) || curProduct.getClass().equals(BLOL.class) ){
                holder.ivProduct.setImageResource(R.drawable.bl_ol_icon);
            } else if (curProduct.getClass().equals(BLNR.class)){
                holder.ivProduct.setImageResource(R.drawable.bl_nr_icon);
            } else if (curProduct.getClass().equals(WFIP_EU.class) || curProduct.getClass().equals(WFIP_US.class)){ //WFIP
                holder.ivProduct.setImageResource(R.drawable.wf_ip_icon);
            } else if (curProduct.getClass().equals(BLIP.class)){
                holder.ivProduct.setImageResource(R.drawable.bl_ip_icon);
            } else{
                holder.ivProduct.setImageResource(R.drawable.wf_mb_icon);
            }

            holder.tvTitle.setText(curProduct.mGD.getName());

            // A product that is not queried gets black text. Bluetooth products then go to
            // traiteProduitBle and battery products to traiteProduitPiles; other products keep
            // black text and the hidden alert. A queried product goes to the battery handler if it
            // is a battery type, and otherwise to the mains handler, even when it is Bluetooth.
            if (!curProduct.mCD.isQueried()){
                holder.tvTitle.setTextColor(Color.BLACK);
                if (Product.isBluetooth(curProduct.mMD.getType())){
                    traiteProduitBle(curProduct, holder);
                } else if (WFBLUtils.isBattery(curProduct.mMD.getType())){ // Affichage des piles suivant le type de produit
                    traiteProduitPiles(curProduct, holder);
                }
            }  else {
                if (WFBLUtils.isBattery(curProduct.mMD.getType())){ // Affichage des piles suivant le type de produit
                    traiteProduitPiles(curProduct, holder);
                } else {
                    traiteProduitSecteur(curProduct, holder);
                }
            }
        }

        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Takes state from the first product whose serial number matches this product's parent serial
     * number, ignoring case. If the parent is reached only through the web server while online,
     * the internet icon is shown. The text turns light grey when no parent matches or the parent
     * is offline. With no match, the alert keeps the state set earlier by getChildView.
     */
    private void traiteProduitPiles(Product prdTrt, Holder holder) {

        int iCouleur = Color.BLACK;

        boolean batterieOnline = false;

        // Etat du produit parent
        for (Product product : mProducts) {
            if (!product.mMD.getSN().equalsIgnoreCase(prdTrt.mGD.getParentSN()))
                continue;

            batterieOnline = product.mCD.isOnline();
            if (!product.mCD.isByNet() && product.mCD.isByWebSrv() && batterieOnline ){
                holder.ivAlert.setBackgroundResource(R.drawable.internet);
                holder.ivAlert.setVisibility(View.VISIBLE);
            } else {
                holder.ivAlert.setVisibility(View.GONE);
            }
            break;
        }
        holder.tvTitle.setTextColor(batterieOnline ? iCouleur : Color.LTGRAY);

    }

    /**
     * Shows a padlock when the product has a non-zero Bluetooth key. Text turns light grey if the
     * product has no Bluetooth device or is offline; otherwise it keeps the colour the caller set.
     */
    private void traiteProduitBle(Product prdTrt, Holder holder){

        if (prdTrt.mGD.getBluetoothKey() != 0){
            holder.ivAlert.setBackgroundResource(R.drawable.cadenas);
            holder.ivAlert.setVisibility (View.VISIBLE);
        } else {
            holder.ivAlert.setVisibility(View.GONE);
        }
        if (prdTrt.mCD.getBluetoothDevice() == null){
            holder.tvTitle.setTextColor(Color.LTGRAY);
        }
        if (!prdTrt.mCD.isOnline()){
            holder.tvTitle.setTextColor(Color.LTGRAY);
        }

    }

    /**
     * An online product gets black text and shows the internet icon only when it is reached
     * through the web server and not the network. An offline product gets light grey text and
     * keeps the alert as getChildView left it.
     */
    private void traiteProduitSecteur(Product product, Holder holder) {
        // Couleur du texte
        int iColor;
        if (product.mCD.isOnline()){
            iColor = Color.BLACK;
            if (!product.mCD.isByNet() && product.mCD.isByWebSrv() ){
                holder.ivAlert.setBackgroundResource(R.drawable.internet);
                holder.ivAlert.setVisibility(View.VISIBLE);
            } else {
                holder.ivAlert.setVisibility(View.GONE);
            }
        } else {
            iColor = Color.LTGRAY;
        }

        holder.tvTitle.setTextColor(iColor);
    }


}
