/*
 * Shows a final screen whose three texts come from intent extras under fixed keys, then drops the
 * middle text's SSID from DataManager. The back key is swallowed. Once the activity has been
 * paused, the next onResume sends the user to MainActivity.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;

/**
 * Écran de fin affichant les textes reçus par les Extras.
 * 
 */
public class LastActivity extends android.support.v7.app.AppCompatActivity
{
	private TextView mEnteteTextView;
	/**
	 * Set in onPause and read in onResume. onCreate clears it so the first resume stays on this
	 * screen.
	 */
	private boolean mFromBackground = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.last_activity);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.ConnexionPointAcces);

		mFromBackground = false;

		// Récupère les textes à afficher dans les Extras.
		Bundle extras = getIntent().getExtras();
		String tete = extras.getString("fr.welmevio.solemwf.tete");
		String milieu = extras.getString("fr.welmevio.solemwf.milieu");
		String pied = extras.getString("fr.welmevio.solemwf.pied");

		
		// The upper and lower texts change only when their extras are present; the middle text is
		// always set.
		if (tete != null)
		{
			TextView upper = (TextView) findViewById(R.id.upperTextView);
			upper.setText(tete);
		}
		TextView middle = (TextView) findViewById(R.id.middleTextView);
			middle.setText(milieu);
		if (pied != null)
		{
			TextView lower = (TextView) findViewById(R.id.lowerTextView);
			lower.setText(pied);
		}

		// Oublie le SSID affiché.
		DataManager.snSsidIpDropSsid(milieu);
	}


	/**
	 * Reviens sur l'acceuil.
	 */
	private void launchHome()
	{
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes any activities above an existing MainActivity, including this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (mFromBackground == true)
		{
			launchHome();
		}
		
		mFromBackground = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true consumes the key, so back never closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// On ignore la touche 'Back'.
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause()
	{
		mFromBackground = true;
		super.onPause();
	}
}
