/*
 * Click listener holding a target scene name; its onClick returns immediately when that name is
 * null.
 */
package co.midalor.sdk.ui;

import android.view.View;

@Deprecated
public class SceneTransitionOnClickListener implements View.OnClickListener {
	
	private final String targetSceneName;

	public SceneTransitionOnClickListener(String targetSceneName) {
		this.targetSceneName = targetSceneName;
	}

	@Override
	public void onClick(View view) {
		if(this.targetSceneName==null) return;
	}

}
