/*
 * Shows a modal scene where a user chooses whether to merge two accounts, and reports that choice
 * to a listener. The caller sets the current user, the other user and the decision listener
 * through the setters. Once the scene's views exist, onSceneViewCreated copies each user's
 * picture, display name and email into the widgets with matching XML ids. Tapping the
 * "handleMerge" or "handleCancel" action finishes the scene and then passes true or false to the
 * listener.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;

public class BigFishMergeDecisionScene extends ModalWindowScene{
	public static final String SCENE_NAME = "MergeDecision"; 
	
	private static final String TAG = BigFishMergeDecisionScene.class.getSimpleName();
	
	/**
	 * Receives the user's choice. It must be set before either action is tapped, because both tap
	 * handlers call it directly.
	 */
	private RaveMergePolicy.RaveMergeDecisionListener mMergeDecisionListener;
	
	private UserProfilePictureWidget mCurrentProfilePictureWidget = null;
	private RaveUser mCurrentUser = null;
	private UserProfilePictureWidget mOtherProfilePictureWidget = null;
	private RaveUser mOtherUser = null;
	private UserProfilePictureWidget mMergeProfilePictureWidget = null;
	
	
	public BigFishMergeDecisionScene(Activity activity) {
		super(activity);
		
		addOnTapListeners();
	}

	/**
	 * The users are read only in onSceneViewCreated, so setting them after the views are created
	 * does not change what is shown.
	 */
	public void setCurrentUser(RaveUser currentUser) { mCurrentUser = currentUser; }
	public void setOtherUser(RaveUser otherUser) { mOtherUser = otherUser; }

	public void setMergeDecisionListener(RaveMergePolicy.RaveMergeDecisionListener mergeDecisionListener) 
	{ 
		mMergeDecisionListener = mergeDecisionListener; 
	}

	@Override
    protected String getXmlResourceFileName() {
        return "MergeDecisionScene.xml";
    };

    /**
     * Each handler finishes the scene first and then reports the decision, so the listener runs
     * after the scene has been asked to close. Merge reports true and cancel reports false.
     */
    private void addOnTapListeners() {
        addOnTapListener("handleMerge", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                mMergeDecisionListener.mergeDecision(true);
            }
        });

        addOnTapListener("handleCancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                mMergeDecisionListener.mergeDecision(false);
            }
        });
    }
    
    @Override
    public void onSceneViewCreated(ViewGroup sceneView) {
    	
    	// if we have a current user, then display them
		if (mCurrentUser != null)
		{
			// A null user skips its whole block. Each lookup may also return null when the layout
			// has no element with that id, and then only that one piece is skipped.
			mCurrentProfilePictureWidget = (UserProfilePictureWidget) findWidgetById("current-user-profile", UserProfilePictureWidget.class);
			if (mCurrentProfilePictureWidget != null) mCurrentProfilePictureWidget.setUser(mCurrentUser);
			
			TextView currentDisplayNameView = (TextView) findViewByXMLId("current-user-displayname");
			if (currentDisplayNameView != null) currentDisplayNameView.setText(mCurrentUser.getDisplayName());
			
			TextView currentEmailView = (TextView) findViewByXMLId("current-user-email");
            if (currentEmailView != null) currentEmailView.setText(mCurrentUser.getEmail());
		}
		
		// if we have another user, then display them as well
		if (mOtherUser != null) 
		{
			mOtherProfilePictureWidget = (UserProfilePictureWidget) findWidgetById("other-user-profile", UserProfilePictureWidget.class);
			if (mOtherProfilePictureWidget != null) mOtherProfilePictureWidget.setUser(mOtherUser);
			
			TextView otherDisplayNameView = (TextView) findViewByXMLId("other-user-displayname");
			if (otherDisplayNameView != null) otherDisplayNameView.setText(mOtherUser.getDisplayName());
			
			TextView otherEmailView = (TextView) findViewByXMLId("other-user-email");
			if (otherEmailView != null) otherEmailView.setText(mOtherUser.getEmail());
			
			// The merge preview picture shows the other user, not the current one, and it is
			// filled only when an other user is set.
			mMergeProfilePictureWidget = (UserProfilePictureWidget) findWidgetById("merge-user-profile", UserProfilePictureWidget.class);
			if (mMergeProfilePictureWidget != null) mMergeProfilePictureWidget.setUser(mOtherUser);
		}
	}

	@Override
	protected String getCSSResourceFileName() {
		return "MergeDecisionScene.css";
	}
}
