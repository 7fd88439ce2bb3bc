/*
 * On the watch, a ring message's bytes are read as JSON, its title and explain fields fill
 * WearRingRepo and the ringing screen opens; a stop message clears the repo.
 */
package com.garlarix.alarm.wear

import android.content.Intent
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import org.json.JSONObject

/** On the watch: the phone's ring opens the ringing screen, its stop clears it. */
class WearRingListener : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        when (event.path) {
            WearMesh.PREFIX + "ring" -> {
                val o = JSONObject(String(event.data))
                WearRingRepo.start(RingingAlarm(o.optString("title"), o.optString("explain")))
                // NEW_TASK is required to start an activity from a service context.
                startActivity(Intent(this, WearRingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            WearMesh.PREFIX + "stop" -> WearRingRepo.clear()
        }
    }
}
