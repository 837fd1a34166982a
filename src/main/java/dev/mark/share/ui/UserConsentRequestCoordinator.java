package dev.mark.share.ui;

/*
 * Allows components to present the user with a consent request only when
 * the coordinator decides that the request may be issued.
 */
public interface UserConsentRequestCoordinator
{
    /**Interface through which UserConsentRequestCoordinator tells a requester that its consent request may be issued**/
    public interface ConsentCallback
    {
        /**
         * Called only when the request is let through. requestConsent then returns true.
         */
        public void onConsentGranted();
    }

    /**Register a request for user consent. If it may be issued, the callback is called and this method returns true**/
    public boolean requestConsent(ConsentCallback callback);
}
