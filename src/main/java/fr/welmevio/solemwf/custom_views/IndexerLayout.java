/*
 * Plain LinearLayout set to vertical orientation after super in both constructors, so letters
 * added as children stack top to bottom whatever the XML says.
 */
package fr.welmevio.solemwf.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical bar that holds one TextView per index letter.
 */
public class IndexerLayout extends LinearLayout {

    public IndexerLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public IndexerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
