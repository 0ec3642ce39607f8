package fr.welmevio.blelink.bl.dfu.exception;

/**
 * Exception thrown when the upload operation was aborted
 */
public class UploadAbortedException extends Exception {
    /**
     * Carries no message; the type alone signals the abort.
     */
    private static final long serialVersionUID = -6901728550661937942L;
}
