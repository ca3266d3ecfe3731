/*
 * A focusable view that reports itself as a text editor so the soft keyboard can attach; it turns
 * key events into key down and key up entries on the game's input processor, sending Enter as '\r'
 * and Delete as '\b'.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

class GameInputView extends View implements View.OnKeyListener {
	InputConnection ic;

	public GameInputView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
		setFocusable(true);
		setOnKeyListener(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		GameActivity ga = App.getApp().getGameActivity();
		int action = event.getAction();
		// getUnicodeChar returns 0 for keys with no character, and that 0 is queued unchanged.
		int unicode = event.getUnicodeChar();
		
		if( keyCode== KeyEvent.KEYCODE_ENTER )
			unicode = '\r';
		
		if( keyCode== KeyEvent.KEYCODE_DEL )
			unicode = '\b';

	    // Other actions return false and are left to the default handling.
	    switch( action ) {
			case KeyEvent.ACTION_DOWN: {
				ga.mView.m_GameInputProcessor.onKeyEvent( GameInputProcessor.EEventTypeKeyDown, unicode );
				return true;
			}
			case KeyEvent.ACTION_UP:
				ga.mView.m_GameInputProcessor.onKeyEvent( GameInputProcessor.EEventTypeKeyUp, unicode );
				return true;
	    }
	    
	    return false;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		ic = new GameInputConnection(this, false);
		outAttrs.inputType     = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		// These flags keep the keyboard from switching to a fullscreen extract editor over the
		// landscape game.
		outAttrs.imeOptions    = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return ic;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
		
}
