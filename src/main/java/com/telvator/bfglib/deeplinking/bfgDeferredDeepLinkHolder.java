/*
 * Mutable value holder for a deferred deep link with its error message, provider id and launch
 * time. equals and hashCode cover all four fields. bfgDeferredDeepLinkTracker reads it to pass the
 * link, error and provider to its listener, or caches it in settings until the app resumes.
 */
package com.telvator.bfglib.deeplinking;

public class bfgDeferredDeepLinkHolder {

    private String mDeferredDeepLink;
    private String mErrorMessage;
    private int mProviderId;
    /**
     * The tracker subtracts this from the current time to report elapsed milliseconds; for
     * example, 1000 launched and 4500 now gives 3500.
     */
    private long mLaunchTimeInMillis;

    public bfgDeferredDeepLinkHolder(String deferredDeepLink, String errorMessage, int providerId, long launchTimeInMillis) {

        this.mDeferredDeepLink = deferredDeepLink;
        this.mErrorMessage = errorMessage;
        this.mProviderId = providerId;
        this.mLaunchTimeInMillis = launchTimeInMillis;
    }

    public String getDeferredDeepLink() {
        return mDeferredDeepLink;
    }

    public void setDeferredDeepLink(String mDeferredDeepLink) {
        this.mDeferredDeepLink = mDeferredDeepLink;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String mErrorMessage) {
        this.mErrorMessage = mErrorMessage;
    }

    public int getProviderId() {
        return mProviderId;
    }

    public void setProviderId(int mProviderId) {
        this.mProviderId = mProviderId;
    }

    public long getLaunchTimeInMillis() {
        return mLaunchTimeInMillis;
    }

    public void setLaunchTimeInMillis(long launchTimeInMillis) {
        this.mLaunchTimeInMillis = launchTimeInMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        bfgDeferredDeepLinkHolder that = (bfgDeferredDeepLinkHolder) o;

        if (mProviderId != that.mProviderId) return false;
        if (mLaunchTimeInMillis != that.mLaunchTimeInMillis) return false;
        // A null-safe comparison: two null links are equal, but a null link and a non-null link
        // are not.
        if (mDeferredDeepLink != null ? !mDeferredDeepLink.equals(that.mDeferredDeepLink) : that.mDeferredDeepLink != null)
            return false;
        return !(mErrorMessage != null ? !mErrorMessage.equals(that.mErrorMessage) : that.mErrorMessage != null);

    }

    @Override
    public int hashCode() {
        // Null strings add 0, and each step multiplies by 31. Changing a field through a setter
        // changes the hash, so a holder in a hash-based collection should not be changed.
        int result = mDeferredDeepLink != null ? mDeferredDeepLink.hashCode() : 0;
        result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
        result = 31 * result + mProviderId;
        // The 64-bit time is folded into an int by XORing its high and low halves; for example,
        // 1L<<32 gives 1.
        result = 31 * result + (int) (mLaunchTimeInMillis ^ (mLaunchTimeInMillis >>> 32));
        return result;
    }
}
