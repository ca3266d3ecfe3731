/*
 * Turns the soft keyboard's one-character backspace, delivered as deleteSurroundingText(1, 0),
 * into a '\b' key down and key up queued on the game's input processor, then applies the default
 * deletion.
 */
package com.quanevo.bfg.placeholder;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class GameInputConnection extends BaseInputConnection {

	public GameInputConnection(View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
	}
	
	@Override 
	public boolean deleteSurroundingText(int leftLength, int rightLength) {
		if( leftLength == 1 && rightLength == 0 ) {
			GameActivity ga = App.getApp().getGameActivity();
			ga.mView.m_GameInputProcessor.onKeyEvent( GameInputProcessor.EEventTypeKeyDown, '\b' );
			ga.mView.m_GameInputProcessor.onKeyEvent( GameInputProcessor.EEventTypeKeyUp, '\b' );
		}
	    return super.deleteSurroundingText(leftLength, rightLength);
	}

}
