/*
 * Acts as the Android backup agent, backing up two SharedPreferences files under one key and
 * passing restore data to DeviceRegistrar. When built with the application context, the same class
 * lets app code ask BackupManager to schedule a backup or request a restore.
 */
package com.caldedex.app.managers;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.GApplication;

import java.io.IOException;

public class BackupHelper extends BackupAgentHelper {
	
	private GApplication application;
	
	public BackupHelper() {		
		//no application context supplied
	}	
	
	public BackupHelper(Context appContext) {
		// The context must be a GApplication; any other context throws ClassCastException.
		this.application = (GApplication)appContext;
	}
	
	public void notifyDataChanged() {
		// An instance made by the no-argument constructor, as the system creates agents, has no
		// application, so this does nothing and restore returns -1.
		if( this.application == null ) return;
		
		BackupManager bm = new BackupManager(this.application);
		bm.dataChanged();
	}
	
	public int restore() {
		if( this.application == null ) return -1;
		
		BackupManager bm = new BackupManager(this.application);
		// Returns BackupManager's result code, and the listener's callbacks are empty, so restore
		// progress is not acted on.
		return bm.requestRestore(new RestoreListener());
	}

	
	@Override
	public void onCreate() {
		// Both preference files are grouped under the key "app_prefs", which must stay the same
		// for restores to match earlier backups.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, 
				"DEVICE", "MEDIA_PLAYER_SETTINGS");
		addHelper("app_prefs", helper);
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
		// Restore does not go through the helpers added in onCreate; all data goes to
		// DeviceRegistrar, and nothing is restored when it returns null.
		DeviceRegistrar reg = DeviceRegistrar.getInstance(this.application);		
		if( reg == null ) return;
		reg.onRestore(data, appVersionCode, newState);
	}
	
	
	private class RestoreListener extends RestoreObserver {

		@Override
		public void onUpdate(int nowBeingRestored, String currentPackage) {
		}

		@Override
		public void restoreStarting(int numPackages) {
		}

		@Override
		public void restoreFinished(int error) {
		}		
	}
}
