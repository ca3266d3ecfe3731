package co.midalor.sdk.ui;

/**
 * Told when a scene resumes and its click-protected views take clicks again.
 */
public interface ProtectedClickListener {
    /**
     * This is not the Activity callback; it is called when the scene resumes.
     */
    void onResume();
}
