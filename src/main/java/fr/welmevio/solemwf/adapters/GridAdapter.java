/*
 * Fills a grid of product tiles. Each tile gets a photo chosen by the product's exact class, a
 * title and badge from saved product data, and a connection look: background, photo opacity, title
 * colour and an alert icon. getView sets the shared parts, then passes the tile to one of three
 * helpers chosen from the product type: Bluetooth, battery or mains. The battery helper searches
 * mProducts by serial number for the product's parent, so a battery tile reflects its parent's
 * connection. getItem always returns null and getItemId always returns 0.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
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

public class GridAdapter extends BaseAdapter
{
	
	/**
	 * Must be an Activity, since getView casts it to get the inflater; it also resolves drawables
	 * and colours.
	 */
	private Context mContext;
	private ArrayList<Product> mProducts;

	public GridAdapter(Context c, ArrayList<Product> products)
	{
		mContext = c;
		mProducts = products;
	}

	@Override
	public int getCount()
	{
		return mProducts.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		Holder holder = null;
		
		// A null entry skips all binding and returns the row exactly as it was passed in.
		Product curProduct = mProducts.get(position);

		if (curProduct != null)
		{
			if (row == null)
			{
				LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
				holder = new Holder();

				row = inflater.inflate(R.layout.home_griditem, parent, false);

				holder.container = (RelativeLayout) row.findViewById(R.id.container);
				holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
				holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
				holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
				holder.tvBadge = (TextView) row.findViewById(R.id.badgeView);

				row.setTag(holder);
			}
			else
			{
				holder = (Holder)row.getTag();
			}
			
			// Recycled rows may still show an earlier alert, so it is hidden first; the helpers
			// show it again only when needed.
			holder.ivAlert.setVisibility(View.GONE);

			// Classes are compared with equals, so a subclass of a listed class falls through to
			// the default photo.
			if (curProduct.getClass().equals(WFIS.class))
			{
				holder.ivProduct.setImageResource(R.drawable.wf_is_photo);
			}
			else if (curProduct.getClass().equals(BLIS.class))
			{
				holder.ivProduct.setImageResource(R.drawable.bl_is_photo);
			}
			else if(curProduct.getClass().equals(BLOL.class))
			{
				holder.ivProduct.setImageResource(R.drawable.bl_ol_photo);
			}
			else if(curProduct.getClass().equals(WFOL.class))
			{
				holder.ivProduct.setImageResource(R.drawable.wf_ol_photo);
			}
			else if(curProduct.getClass().equals(BLNR.class))
			{
				holder.ivProduct.setImageResource(R.drawable.bl_nr_photo);
			}
			else if(curProduct.getClass().equals(WFIP_EU.class) || curProduct.getClass().equals(WFIP_US.class))
			{
				holder.ivProduct.setImageResource(R.drawable.wf_ip_photo);
			}
			else if(curProduct.getClass().equals(BLIP.class))
			{
				// BLIP tiles choose between two photos based on the product's client code.
				if (curProduct.mMD.getClientCode().equals("0008"))
				{	
					holder.ivProduct.setImageResource(R.drawable.bl_ip_2_photo);
				}
				else
				{
					holder.ivProduct.setImageResource(R.drawable.bl_ip_photo);
				}
			}
			else
			{
				holder.ivProduct.setImageResource(R.drawable.wf_mb_photo);
			}

			// If a current product is saved for this serial, the badge shows with its name.
			// Otherwise the name comes from loadProduct by type and serial, and the badge is
			// hidden.
			Product lasta = DataManager.loadCurrentProduct(curProduct.mMD.getSN());
			
			if ((lasta != null))
			{
				holder.tvBadge.setVisibility(View.VISIBLE);
				holder.tvTitle.setText(lasta.mGD.getName());
			}
			else
			{
				Product lastProduct = DataManager.loadProduct(curProduct.mMD.getType(), curProduct.mMD.getSN());
				holder.tvBadge.setVisibility(View.GONE);
				holder.tvTitle.setText(lastProduct.mGD.getName());
			}
			
			// Default title colour; each helper below sets its own.
			holder.tvTitle.setTextColor(Color.LTGRAY);
			
			if (Product.isBluetooth(curProduct.mMD.getType()))
				traiteProduitBle(curProduct, holder);
			else if (WFBLUtils.isBattery(curProduct.mMD.getType()))
				traiteProduitPiles(curProduct, holder);
			else
				traiteProduitSecteur(curProduct, holder);

		}
		return row;
	}

	/**
	 * Battery tile: the connection comes from the first product whose serial matches this
	 * product's parent serial, ignoring case. If none matches, the tile stays in the disconnected
	 * look. The green internet icon shows only when the parent is online, reachable by web
	 * service, and not reachable by net.
	 */
	private void traiteProduitPiles(Product prdTrt, Holder holder){
		boolean connected = false;
		int textColor = Color.BLACK;
		
		for (Product p : mProducts)
		{
			if (p.mMD.getSN().equalsIgnoreCase(prdTrt.mGD.getParentSN()))
			{
				connected = p.mCD.isOnline();
				
				// parent joignable uniquement via le web service
				if (!(p.mCD.isByNet()) && p.mCD.isByWebSrv() && connected){
					holder.ivAlert.setImageResource(R.drawable.internet);
					// mutate gives this drawable its own state, so the green filter does not tint
					// other uses of the same resource.
					holder.ivAlert.getDrawable().mutate();
					holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
					
					holder.ivAlert.setVisibility(View.VISIBLE);
				}
				else{
					holder.ivAlert.setVisibility(View.GONE);
				}
				// Only the first matching parent is used.
				break;
			}
		}
		
		if (connected == false) 
			textColor = Color.LTGRAY;
		
		if (connected)
		{
			holder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.background_grid_connected));
			holder.ivProduct.setAlpha(1.0f);
		}
		else
		{
			holder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.background_grid));
			holder.ivProduct.setAlpha(0.5f);
		}
		
		holder.tvTitle.setTextColor(textColor);
	}
	/**
	 * Bluetooth tile: a padlock shows when getBluetoothKey is non-zero. The title turns grey when
	 * there is no Bluetooth device or the product is offline, and the background and photo opacity
	 * follow isOnline.
	 */
	private void traiteProduitBle(Product prdTrt, Holder holder)
	{
		// Produit Bluetooth
		holder.tvTitle.setTextColor(Color.BLACK);

		if (prdTrt.mGD.getBluetoothKey() != 0)
		{
			holder.ivAlert.setImageResource(R.drawable.padlock);
			holder.ivAlert.getDrawable().mutate();
			holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
			
			holder.ivAlert.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.ivAlert.setVisibility(View.GONE);
		}
		
		if (prdTrt.mCD.getBluetoothDevice() == null)
		{
			holder.tvTitle.setTextColor(Color.LTGRAY);
		}
		if (prdTrt.mCD.isOnline() == false)
			holder.tvTitle.setTextColor(Color.LTGRAY);
		
		if (prdTrt.mCD.isOnline())
		{
			holder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.background_grid_connected));
			holder.ivProduct.setAlpha(1.0f);
		}
		else
		{
			holder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.background_grid));
			holder.ivProduct.setAlpha(0.5f);
		}
	}
	/**
	 * Mains tile: when online, the green internet icon shows only if the product is reachable by
	 * web service and not by net. When offline, the title is grey and the alert stays hidden from
	 * getView.
	 */
	private void traiteProduitSecteur(Product prdTrt, Holder holder)
	{
		int textColor = Color.BLACK;
		
		if (prdTrt.mCD.isOnline())
		{
			// produit joignable uniquement via le web service
			if (!(prdTrt.mCD.isByNet()) && prdTrt.mCD.isByWebSrv())
			{
				holder.ivAlert.setImageResource(R.drawable.internet);
				holder.ivAlert.getDrawable().mutate();
				holder.ivAlert.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
				
				holder.ivAlert.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.ivAlert.setVisibility(View.GONE);
			}
		}
		else
		{
			textColor = Color.LTGRAY;
		}
		
		if (prdTrt.mCD.isOnline())
		{
			holder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.background_grid_connected));
			holder.ivProduct.setAlpha(1.0f);
		}
		else
		{
			holder.container.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.background_grid));
			holder.ivProduct.setAlpha(0.5f);
		}
		
		holder.tvTitle.setTextColor(textColor);
	}

	/**
	 * Caches the tile's child views once per inflated row.
	 */
	static class Holder
	{
		RelativeLayout container;
		TextView tvTitle;
		ImageView ivProduct;
		ImageView ivAlert;
		TextView tvBadge;
	}
}
