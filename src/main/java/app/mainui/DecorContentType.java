/*
 * Enum with the single constant DECOR_CONTENT.
 */
package app.mainui;

public enum DecorContentType {
    DECOR_CONTENT
}
