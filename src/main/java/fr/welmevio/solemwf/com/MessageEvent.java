/*
 * Immutable value carried over EventBus: type tells subscribers which kind of event it is, and
 * message and option carry its payload.
 */
package fr.welmevio.solemwf.com;

/**
 * EventBus event posted by the push service, for example "updateModule" with the module id and the
 * download result.
 */
public class MessageEvent {

    public final String type;
    public final String message;
    public final boolean option;

    public MessageEvent(String type, String message, boolean option) {
        this.type = type;
        this.message = message;
        this.option = option;
    }
}
