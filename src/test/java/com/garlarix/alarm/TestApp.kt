package com.garlarix.alarm

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garlarix.alarm.net.DriverApi
import com.garlarix.alarm.wear.WearRingRepo
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * Robolectric keeps one class loader across tests, and with it the app's singletons: each test
 * drops their loaded state and starts them on its own fresh application, as a new process would.
 */
fun freshApp(): Context {
    listOf(AlarmStore, SettingsStore, DriverApi, ParkingReporter).forEach { reload(it) }
    DriverApi.signOut()
    ParkingReporter.endSession()
    RingService::class.java.getDeclaredField("ringingAlarmId").apply { isAccessible = true }.set(null, null)
    WearRingRepo.clear()
    val context = ApplicationProvider.getApplicationContext<Context>()
    AlarmStore.init(context)
    SettingsStore.init(context)
    ParkingReporter.init(context)
    return context
}

/** Forgets what a store loaded, so that its next init reads its preferences again. */
fun reload(store: Any) {
    store.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(store, null)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
