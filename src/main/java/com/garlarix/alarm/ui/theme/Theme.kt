package com.garlarix.alarm.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val paper = Color(0xFF262626)
val ink = Color(0xFFFFFFFF)
val Panel = Color(0xFFFFFFFF)
val panelInk = Color(0xFF333333)
val muted = Color(0xFF6B6B6B)
val Primary = Color(0xFF0E86FF)
val Good = Color(0xFF16A34A)
val Danger = Color(0xFFDC2626)
val Warn = Color(0xFFF59E0B)
val WarnText = Color(0xFFB45309)
val GoodText = Color(0xFF15803D)

/**
 * Used on the dark background, unlike panelInk.
 */
val ringInk = Color(0xFFFFFFFF)
val ringAccent = Color(0xFF38BDF8)

/**
 * Dark scheme, yet every surface and container role is the white Panel with panelInk text, so
 * cards and menus stay white on the dark paper background. surfaceTint is white too, so tonal
 * elevation cannot tint elevated surfaces.
 */
private val Scheme = darkColorScheme(
    primary = Primary,
    onPrimary = ink,
    background = paper,
    onBackground = ink,
    surface = Panel,
    onSurface = panelInk,
    surfaceVariant = Panel,
    onSurfaceVariant = panelInk,
    surfaceTint = Panel,
    error = Danger,
    onError = ink,
    outline = Color(0xFFBFC4CC),
    surfaceContainer = Panel,
    surfaceContainerHigh = Panel,
    surfaceContainerHighest = Panel,
    surfaceContainerLow = Panel,
    surfaceContainerLowest = Panel,
)

// Blue bottom nav regardless of system theme.
val NavBar = Primary

@Composable
fun AlarmTheme(content: @Composable () -> Unit) {
    // Always applies the fixed Scheme and ignores the system theme.
    MaterialTheme(colorScheme = Scheme, content = content)
}

// Unselected items fade to 72% against the blue bar.
@Composable
fun navBarItemColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = Color.White,
    selectedTextColor = Color.White,
    indicatorColor = Color.White.copy(alpha = 0.22f),
    unselectedIconColor = Color.White.copy(alpha = 0.72f),
    unselectedTextColor = Color.White.copy(alpha = 0.72f),
)
