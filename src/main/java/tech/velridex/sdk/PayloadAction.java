/*
 * Holds two plain strings, ctaDeepLink and ctaLabel, each read and written through a getter and
 * setter with no checks.
 */
package tech.velridex.sdk;

public class PayloadAction {

    private String ctaDeepLink;
    private String ctaLabel;

    public String getCtaDeepLink() {
        return ctaDeepLink;
    }

    public void setCtaDeepLink(String ctaDeepLink) {
        this.ctaDeepLink = ctaDeepLink;
    }

    public String getCtaLabel() {
        return ctaLabel;
    }

    public void setCtaLabel(String ctaLabel) {
        this.ctaLabel = ctaLabel;
    }
}
