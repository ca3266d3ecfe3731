/*
 * Queues integer message ids, such as EMsgBackPressed from the activity's back handling, from any
 * thread under one lock; processMessages forwards them in order to GameCoreLib.onMessage and then
 * empties the queue.
 */
package com.quanevo.bfg.placeholder;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

class GameNativeMsgProcessor {
	
	public static final int EMsgGameUnlocked = 1000;
	public static final int EMsgBackPressed = 1001;
	public static final int EMsgBFG_onCreate = 2000;
	public static final int EMsgBFG_ColdStart = 2001;
	public static final int EMsgBFG_CheckRateGame = 3000;
	
	private ArrayList< Message > m_vMessages = new ArrayList< Message >();
	
	private final ReentrantLock m_mutex = new ReentrantLock();
	
	public GameNativeMsgProcessor() {
		
	}
	
	public void pushMessage( int msg_id ) {
		try {
			m_mutex.lock();
			
			try {
				Message msg = new Message( msg_id );
				m_vMessages.add( msg );
			} finally {
				m_mutex.unlock();
			}
		}
		catch( Exception e ){
			Log.e( "App", "Exception: " + Log.getStackTraceString(e) );
		}
	}
	
	public void processMessages() {
		try {
			m_mutex.lock();
	
			try {
				// The lock is held while GameCoreLib runs; if a call throws, clear is skipped and
				// every queued id, including those already sent, is sent again next time.
				for( int i = 0; i < m_vMessages.size(); ++i )
					GameCoreLib.onMessage( m_vMessages.get( i ).m_nID );
				
				m_vMessages.clear();
			} finally {
				m_mutex.unlock();
			}
		}
		catch( Exception e ){
			Log.e( "App", "Exception: " + Log.getStackTraceString(e) );
		}
	}
	
	private class Message{
		int m_nID;
		
		private Message( int msg_id ) {
			m_nID = msg_id;
		}
	};
}
