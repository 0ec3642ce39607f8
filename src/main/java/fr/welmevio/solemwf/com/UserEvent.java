/*
 * Immutable EventBus event whose action field names the user change.
 */
package fr.welmevio.solemwf.com;

/**
 * EventBus event posted on "login" and "logout".
 */
public class UserEvent {

    public final String action;

    public UserEvent(String action) {
        this.action = action;
    }
}
