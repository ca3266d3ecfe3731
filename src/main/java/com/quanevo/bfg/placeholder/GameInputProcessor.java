/*
 * Buffers touch and key input from the UI thread in m_vActiveInputEvents under m_mutex until
 * processInputEvents drains it in arrival order into GameCoreLib calls, on whichever thread calls
 * it. Touches are tracked only for pointer ids 0 and 1: a down records a start point, a move
 * reports the start and current position, and an up or cancel reports start and end and then
 * forgets the start. Focus changes skip the queue and go straight to GameCoreLib.onInputEventForce
 * under a separate lock, which other code can also hold through lockForceInput and
 * unlockForceInput.
 */
package com.quanevo.bfg.placeholder;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

class GameInputProcessor {

	/**
	 * Internal tags stored in CInputEvent.m_nType that pick the dispatch branch; the public codes
	 * below are passed through to GameCoreLib as they are.
	 */
	private static final int EInputEvent_TouchType = 0;
	private static final int EInputEvent_MultiTouchType = 1;
	private static final int EInputEvent_KeyType = 2;
	
	public static final int EEventFocusLost = 5000;
	public static final int EEventFocusGain = 5010;
	public static final int EEventTypeKeyDown = 1000;
	public static final int EEventTypeKeyUp = 1010;
	
	private ArrayList< CInputEvent > m_vActiveInputEvents = new ArrayList< CInputEvent >();
	/**
	 * Start point per pointer id, 0 or 1 only, set on down and removed on up or cancel; moves and
	 * ups for an id with no entry are dropped.
	 */
	private Map< Integer, Point > m_vTouchBeginPoints = new HashMap< >();
	private final ReentrantLock m_mutex = new ReentrantLock();
	private final ReentrantLock m_mutexForce = new ReentrantLock();
	
	public GameInputProcessor() {
		
	}

	public void onFocusChanged( boolean hasFocus ) {
		try {
			lockForceInput();
			GameCoreLib.onInputEventForce( -1, hasFocus ? EEventFocusGain : EEventFocusLost );
		} catch( Exception e ){
			Log.e( "App", "Exception: " + Log.getStackTraceString(e) );
		} finally {
			try {
				unlockForceInput();
			} catch( Exception ex ){
				Log.e( "App", "Exception: " + Log.getStackTraceString(ex) );
			}
		}
	}
	
	public void onTouchEvent( MotionEvent aEvent ) {
		try {	
			m_mutex.lock();
		
			try {
				int action_id = aEvent.getActionIndex();
				int touch_id =  aEvent.getPointerId( action_id );
			
				int posx = (int) aEvent.getX( action_id );
				int posy = (int) aEvent.getY( action_id );
			
				CInputEvent ev;
			
				int touch_action = aEvent.getActionMasked();
				// Action codes are MotionEvent's: 0 down and 5 pointer down start a touch, 2 is a
				// move, and 1 up, 3 cancel and 6 pointer up end one. Example: pointer 0 down at
				// (100,200) stores that start and queues a touch whose start and position are both
				// (100,200).
				if(touch_action==0 ||  touch_action==5 ) {
					if( touch_id == 0 || touch_id == 1) {
						Point point = new Point( posx, posy );
						m_vTouchBeginPoints.put( touch_id, point );
						ev = new CInputTouchEvent( touch_id, touch_action, point, point );
						m_vActiveInputEvents.add( ev );
					}
				} else if( touch_action == 2 ) {
					int nPointersCount = aEvent.getPointerCount();
				
					Point pointer0_pos = null;
					Point pointer1_pos = null;
				
					for( int i = 0; i < nPointersCount; ++i ) {
						int pointer_id = aEvent.getPointerId( i );
						switch( pointer_id ){
							case 0:{
								pointer0_pos = new Point( (int) aEvent.getX( i ), (int)aEvent.getY( i ) );
								break;
							}
							case 1: {
								pointer1_pos = new Point( (int) aEvent.getX( i ), (int)aEvent.getY( i ) );
								break;
							}
						}//switch
					}//for( int i = 0; i < nPointersCount; ++i )
				
					// With both pointers down and both starts known, one multitouch event carries
					// both starts and both current positions; a two-pointer move never yields
					// single touch events.
					if( pointer0_pos != null && pointer1_pos != null){
					
						Point pointer0_start = m_vTouchBeginPoints.get( 0 );
						Point pointer1_start = m_vTouchBeginPoints.get( 1 );
					
						if( pointer0_start != null && pointer1_start != null ) {
							ev = new CInputMultiTouchEvent(pointer0_start, pointer0_pos, pointer1_start, pointer1_pos);
							m_vActiveInputEvents.add( ev );
						}
					} else if( pointer0_pos != null && nPointersCount == 1 ){
						Point pointer_start = m_vTouchBeginPoints.get( 0 );
						if( pointer_start != null ) {
							ev = new CInputTouchEvent( touch_id, touch_action, pointer_start, pointer0_pos );
							m_vActiveInputEvents.add( ev );
						}
					}
				} else if( touch_action == 1 || touch_action == 3 || touch_action == 6 ) {
					if( touch_id == 0 || touch_id == 1) {
						// Lifting at (140,215) queues start (100,200) and end (140,215) and
						// forgets the start, so later moves of that id are ignored until a new
						// down.
						Point start = m_vTouchBeginPoints.get(touch_id);
						m_vTouchBeginPoints.remove( touch_id );
						
						if( start != null ) {
							Point pos = new Point( posx, posy );
							ev = new CInputTouchEvent( touch_id, touch_action, start, pos );
							m_vActiveInputEvents.add( ev );
						}
					}
				}
			} finally {
				m_mutex.unlock();
			}
		} catch( Exception e ){
			Log.e( "App", "Exception: " + Log.getStackTraceString(e) );
		}
			
	}
	
	public void onKeyEvent( int type, int keyCode ) {
		try {
			m_mutex.lock();
		
			try {
				if( type == EEventTypeKeyDown || type == EEventTypeKeyUp ) {
					CInputKeyEvent ev = new CInputKeyEvent( type, keyCode );
					m_vActiveInputEvents.add( ev );
				}
			} finally {
				m_mutex.unlock();
			}
		} catch( Exception e ){
			Log.e( "App", "Exception: " + Log.getStackTraceString(e) );
		}
	}
	
	/**
	 * Public so outside code can hold the same lock as onFocusChanged; each lock must be paired
	 * with unlockForceInput on the same thread, because ReentrantLock.unlock throws otherwise.
	 */
	public void lockForceInput() {
		m_mutexForce.lock();
	}
	
	public void unlockForceInput() {
		m_mutexForce.unlock();
	}
	
	public void processInputEvents() {
		try {
			m_mutex.lock();

			try {
				// The lock stays held during every GameCoreLib call, so input arriving on the UI
				// thread waits until the whole batch has been delivered.
				for( int i = 0; i < m_vActiveInputEvents.size(); ++i ){
					CInputEvent ev = m_vActiveInputEvents.get( i );
	
					switch( ev.m_nType ) {
						case EInputEvent_TouchType: {
							CInputTouchEvent touch_ev = (CInputTouchEvent)ev;
						
							GameCoreLib.onInputEvent( touch_ev.m_nID, touch_ev.m_nAction, touch_ev.m_start.x, touch_ev.m_start.y, touch_ev.m_pos.x, touch_ev.m_pos.y, -1 );

							break;
						}
						case EInputEvent_MultiTouchType: {
							CInputMultiTouchEvent multi_touch = (CInputMultiTouchEvent)ev;
						
							GameCoreLib.onInputMultitouchEvent( multi_touch.m_Pointer0_start.x, multi_touch.m_Pointer0_start.y, 
															multi_touch.m_Pointer0_pos.x, multi_touch.m_Pointer0_pos.y,
															multi_touch.m_Pointer1_start.x, multi_touch.m_Pointer1_start.y,
															multi_touch.m_Pointer1_pos.x, multi_touch.m_Pointer1_pos.y );
							break;
						}
						case EInputEvent_KeyType: {
							CInputKeyEvent key_ev = (CInputKeyEvent)ev;
						
							GameCoreLib.onInputEvent( -1, key_ev.m_nAction, -1, -1, -1, -1, key_ev.m_nKeyCode );
							break;
						}
					}
				
				}

				// Cleared only after every event is sent; if a call throws, this is skipped and
				// the same events are delivered again on the next call.
				m_vActiveInputEvents.clear();
			} finally {
				m_mutex.unlock();
			}
		} catch( Exception e ){
			Log.e( "App", "Exception: " + Log.getStackTraceString(e) );
		}
	}
	
	private class CInputEvent{
		public int m_nType = -1;
	};
	
	private class CInputKeyEvent extends CInputEvent {
		int m_nAction;
		private int m_nKeyCode;
		
		private CInputKeyEvent( int nAction, int nKeyCode ) {
			m_nType = EInputEvent_KeyType;
			m_nAction = nAction;
			m_nKeyCode = nKeyCode;
		}
	}
	
	private class CInputTouchEvent extends CInputEvent {
		private int m_nID;
		private int m_nAction;
		private Point m_start;
		private Point m_pos;
		
		private CInputTouchEvent( int nID, int action, Point startpos, Point pos ) {
			m_nType = EInputEvent_TouchType;
			m_nID = nID;
			m_nAction = action;
			m_start = startpos;
			m_pos = pos;
		}
	}
	
	private class CInputMultiTouchEvent extends CInputEvent {
		Point m_Pointer0_start;
		Point m_Pointer0_pos;
		Point m_Pointer1_start;
		Point m_Pointer1_pos;
		
		private CInputMultiTouchEvent( Point Pointer0_start, Point Pointer0_pos, Point Pointer1_start, Point Pointer1_pos ) {
			m_nType = EInputEvent_MultiTouchType;
			
			m_Pointer0_start= Pointer0_start;
			m_Pointer0_pos= Pointer0_pos;
			m_Pointer1_start= Pointer1_start;
			m_Pointer1_pos= Pointer1_pos;
		}
	}

}
