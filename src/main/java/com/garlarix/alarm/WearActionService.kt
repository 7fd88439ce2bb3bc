package com.garlarix.alarm

import com.garlarix.alarm.wear.WearMesh
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

/** On the phone: a watch's snooze or dismiss acts on the ringing alarm as the phone's buttons do. */
class WearActionService : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        when (event.path) {
            WearMesh.PREFIX + "snooze" -> startService(RingService.intent(this, RingService.ACTION_SNOOZE))
            WearMesh.PREFIX + "dismiss" -> startService(RingService.intent(this, RingService.ACTION_DISMISS))
        }
    }
}
