/*
 * Two stages; WebChromeHandler switches on LOAD_CONTENT only.
 */
package app.mainui;

public enum LoadStage {
    LOAD_CONTENT,
    REQUEST_CONSENT;
}
