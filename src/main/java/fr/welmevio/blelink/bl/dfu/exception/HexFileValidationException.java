package fr.welmevio.blelink.bl.dfu.exception;

import java.io.IOException;

/**
 * Exception thrown when the hex file content validation has failed
 */

public class HexFileValidationException extends IOException {
    private static final long serialVersionUID = -6467104024030837875L;

    /**
     * Being an IOException, a failed validation can be caught together with ordinary read errors.
     */
    public HexFileValidationException(String message) {
        super(message);
    }
}
