/*
 * Checked exception for media save and download failures that can carry an error code next to its
 * message, so callers can reject a promise with both the code and the text.
 */
package com.zenratix.dashen.exceptions;

public class SaveMediaException extends Exception {
    /**
     * Stays null unless one of the two code-taking constructors set it, so getCode can return
     * null.
     */
    private String code;

    public String getCode() {
        return code;
    }

    public SaveMediaException() {
    }

    public SaveMediaException(String message) {
        super(message);
    }

    public SaveMediaException(String message, Throwable cause) {
        super(message, cause);
    }

    public SaveMediaException(String code, String message) {
        super(message);
        this.code = code;
    }

    public SaveMediaException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
