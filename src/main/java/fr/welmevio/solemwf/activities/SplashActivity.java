/*
 * Has no screen of its own: onCreate lets BaseActivity set up through super, starts MainActivity
 * with an explicit intent, then finishes itself at once.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: hands straight on to MainActivity and leaves the back stack, so Back from the home
 * screen does not come back here.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
