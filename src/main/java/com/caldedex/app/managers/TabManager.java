/*
 * Holds one process-wide manager that maps tab codes to fragments. It creates each fragment on the
 * first getFragment for its code and caches it in a SparseArray, recording the requested code as
 * currentTab. reset drops the cache and the singleton, so the next getOrCreate builds a fresh
 * manager.
 */
package com.caldedex.app.managers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.caldedex.app.media.pro.dialogs.ExitFragment;
import com.caldedex.app.media.pro.dialogs.MediaViewPagerFragment;

public class TabManager {
	
	public static enum Tab {
		HOME(0), 
		MEDIA(1), 
		EXIT(2);
		
		private final int code;
		
		private Tab( int code ) {
			this.code = code;
		}
	};
	
	public static enum Audience {
		USER(0),
		NOTIFICATION(1);
		
		private final int code;
		
		private Audience( int code ) {
			this.code = code;
		}
	}
	
	private static TabManager instance;
	private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	private int currentTab = -1;
		
	private TabManager(Context app) {
		
	}
	
	public static TabManager getInstance() {
		return instance;
	}
	
	/**
	 * Only the application context is passed in, and the constructor stores nothing from it.
	 */
	public static TabManager getOrCreate(Context ctx) {
		if( instance == null ) {
			instance = new TabManager(ctx.getApplicationContext());
		}		
		return instance;
	}
	
	public void reset() {
		currentTab = -1;
		// After reset, a held reference still creates fragments, but they are no longer cached.
		fragments = null;
		instance = null;
	}
	
	private Fragment createFragment( int stateNum ) {
		//lazy initialization of fragments based on the current tab
		
		Fragment tabFragment = null;
		// Codes index Tab.values() by declaration order, so 0 to 2 map to HOME, MEDIA and EXIT;
		// any other code throws ArrayIndexOutOfBoundsException before the switch.
		Tab newTab = Tab.values()[stateNum];
		
		//just update the state
		currentTab = stateNum;		
		switch( newTab ) {	
			// HOME yields null, which is never cached, so each request for code 0 runs again and
			// returns null.
			case HOME:											
				break;	
				
			case MEDIA:
				tabFragment = new MediaViewPagerFragment();
				break;
			
			case EXIT:
				tabFragment = new ExitFragment();
				break;
				
			default:
				tabFragment = new MediaViewPagerFragment();
				break;
		}
		
		//save the fragment as it is created.
		if( this.fragments != null && tabFragment != null ) {
			this.fragments.put(stateNum, tabFragment);
		}
		
		return tabFragment;
	}

	public Fragment getFragment(int code) {
		Fragment tabFragment = null;
		//check a fragment exists
		if( this.fragments != null ) {
			// A cached hit updates currentTab here; a miss falls through to createFragment, which
			// sets it as well.
			Fragment frag = this.fragments.get(code);				
			if( frag != null ) {
				this.currentTab = code;
				tabFragment = frag;
			}
		}
		
		if( tabFragment == null ) {
			tabFragment = this.createFragment(code);
		}				
		return tabFragment;	
	}	
}
