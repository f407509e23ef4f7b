/*
 * Puts the alarm stream volume back to the level saved under volNotifAnt when this broadcast
 * arrives.
 */
package com.lorridex.miagenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

public class ReceiverResVolumen extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int volumen;
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// 999 is the default when no level was stored, and in that case the volume is left as it
		// is; flag 0 changes it without showing any UI.
		volumen = prefs.getInt("volNotifAnt", 999);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// si se ha modificado el valor lo repongo.
		if (volumen != 999)
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
					volumen, 0);

	}
}
