/*
 * Button that is always long-clickable and posts a FASTBUTTON_STOP message to an owner Handler
 * whenever a press ends. That happens on a touch or trackball ACTION_UP or ACTION_CANCEL, or on
 * release of DPAD center or Enter. Each event is then passed on to the normal Button handling.
 * setHandler must be called before the first press ends, because the stop message is sent to
 * whatever handler is set.
 */
package fr.welmevio.solemwf.custom_views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Button that handles press-and-hold (fast-forward). Yet, a user can button-press / track-ball-shake / trackball-press
 * a single time with the same effect of clicking the Button.
 */
public class FastButton extends Button {
    /**
     * Value put in Message.what, so the owner handler can tell this stop signal apart from its
     * other messages.
     */
    public final static int FASTBUTTON_STOP = 0x1000001;

    private Handler mOwnerHandler;

    public FastButton(Context context) {
        super(context);
        setLongClickable(true);
    }

    public FastButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLongClickable(true);
    }

    public FastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

    public void setHandler(Handler theHandler) {
        mOwnerHandler = theHandler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The stop check runs before super, so the stop message goes out regardless of what the
        // default handling returns.
        shallStopLongPress(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        shallStopLongPress(event);
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            stopLongPress();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void shallStopLongPress(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
            stopLongPress();
        }
    }

    private void stopLongPress() {
        // Takes a pooled Message with arg1 and arg2 at zero; only the what code carries meaning.
        Message stopMsg = Message.obtain(mOwnerHandler, FASTBUTTON_STOP, 0, 0);
        stopMsg.sendToTarget();
    }

}
