package com.garlarix.alarm.wear

import android.content.Context
import com.google.android.gms.wearable.Wearable

/**
 * Messages between the phone and its watches over the Wear OS data layer. An action goes to every
 * connected node as the path "/alarm/ACTION": the phone sends "ring" (with the alarm as JSON) and
 * "stop", the watch "snooze" and "dismiss".
 */
object WearMesh {
    const val PREFIX = "/alarm/"

    fun send(context: Context, action: String, data: ByteArray = ByteArray(0)) {
        val messages = Wearable.getMessageClient(context)
        Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes ->
            nodes.forEach { messages.sendMessage(it.id, PREFIX + action, data) }
        }
    }
}
