package com.garlarix.alarm

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Press handler for hold-to-dismiss: marks the hold as active until the press is released
 * or cancelled.
 */
internal suspend fun PressGestureScope.holdToDismissPress(holding: MutableState<Boolean>, offset: Offset) {
    holding.value = true
    // Returns on both release and cancel, so the hold clears in either case.
    tryAwaitRelease()
    holding.value = false
}
