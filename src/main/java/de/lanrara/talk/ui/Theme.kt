/*
 * Defines the app's brand colours and builds a light and a dark Material 3 colour scheme from
 * them. TalkTheme picks one scheme from the system dark-mode setting and hands it to MaterialTheme
 * for all nested content.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/* === Markenfarben === */
val Mint = Color(0xFF1FF3CD)
val MintDark = Color(0xFF0A7D6B)
val TalkRed = Color(0xFFF87171)
val TalkAmber = Color(0xFFFBBF24)
val TalkBlue = Color(0xFF60A5FA)
/**
 * Same value as the error colour in Light, which repeats the literal instead of referring to this
 * constant.
 */
val AlarmRed = Color(0xFFDC2626)
val Grey = Color(0xFF8A8F98)

@Composable
fun TalkTheme(content: @Composable () -> Unit) {
    // Picked again on every composition; no parameter can force either scheme.
    val scheme = if (isSystemInDarkTheme()) Dark else Light
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Dark MintDark carries primary and secondary with white on top; any colour role not named here
 * keeps the lightColorScheme default, including onError.
 */
private val Light = lightColorScheme(
    primary = MintDark,
    onPrimary = Color.White,
    secondary = MintDark,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCDEDE7),
    onSecondaryContainer = Color(0xFF0A3D35),
    background = Color(0xFFF2F8F7),
    onBackground = Color(0xFF121314),
    surface = Color.White,
    onSurface = Color(0xFF121314),
    surfaceVariant = Color(0xFFE3EEEC),
    onSurfaceVariant = Color(0xFF4A5356),
    error = Color(0xFFDC2626),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF7FBFA),
    surfaceContainer = Color(0xFFEAF3F1),
    surfaceContainerHigh = Color(0xFFE3EEEC),
    surfaceContainerHighest = Color(0xFFDCE8E6),
)

/**
 * Bright Mint carries primary and secondary with near-black on top; error uses TalkRed, and
 * onError is set here, unlike in Light.
 */
private val Dark = darkColorScheme(
    primary = Mint,
    onPrimary = Color(0xFF121314),
    secondary = Mint,
    onSecondary = Color(0xFF121314),
    secondaryContainer = Color(0xFF1E4D45),
    onSecondaryContainer = Mint,
    background = Color(0xFF121314),
    onBackground = Color(0xFFE8ECEB),
    surface = Color(0xFF1A1B1D),
    onSurface = Color(0xFFE8ECEB),
    surfaceVariant = Color(0xFF24262A),
    onSurfaceVariant = Color(0xFFA9B0B4),
    error = TalkRed,
    onError = Color(0xFF121314),
    surfaceContainerLowest = Color(0xFF0E0F10),
    surfaceContainerLow = Color(0xFF161719),
    surfaceContainer = Color(0xFF1A1B1D),
    surfaceContainerHigh = Color(0xFF222427),
    surfaceContainerHighest = Color(0xFF2A2C30),
)
