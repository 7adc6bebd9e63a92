/*
 * Pauses the player held by myService.singleton whenever the phone state is anything other than
 * idle, and restarts it once the phone is idle again. It records the call state in the service's
 * shared onCall flag, and any exception while reaching the player is logged instead of propagated.
 */
package com.welberel.android.speedproof2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (state == null) {
                return;
            }

            // pause playback during a call and resume it once the phone is idle again
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                myService.singleton.onCall = false;
                if (myService.singleton.mp != null) {
                    // Playback restarts only when wasPlaying is set, so audio that was already
                    // stopped before the call stays stopped.
                    if (myService.singleton.wasPlaying)
                        myService.singleton.mp.start();
                }
            } else {
                myService.singleton.onCall = true;
                if (myService.singleton.isPlaying()) {
                    myService.singleton.mp.pause();
                }
            }
        } catch (Exception e) {
            Common.LogMessage(e);
        }
    }
}
