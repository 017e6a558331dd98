/*
 * Holds one process-wide palette of Compose colours, starting with the light set. Every token has
 * a private setter, so only apply can change it, and apply overwrites every token from either the
 * dark or the light set. The alias getters store no colour and read their token on each access, so
 * they follow apply without being reassigned.
 */
package com.solmetro.staff.ui

import androidx.compose.ui.graphics.Color

/**
 * Staff palette. Holds the current light or dark colour values; [apply] swaps them in place.
 */
object StaffColors {
    /**
     * Each literal is a packed ARGB value with an FF alpha byte, so every colour here is fully
     * opaque.
     */
    var Green      = Color(0xFF116466)
        private set
    var Emerald    = Color(0xFF16A765)
        private set
    var GreenDark  = Color(0xFF0C4F51)
        private set
    var GreenLight = Color(0xFFD5EFEB)
        private set
    var GreenXL    = Color(0xFFEAF7F5)
        private set
    var Red        = Color(0xFFC8323C)
        private set
    var RedDark    = Color(0xFF9E232C)
        private set
    var RedLight   = Color(0xFFFBE6E8)
        private set
    var Amber      = Color(0xFFB7791F)
        private set
    var Ink        = Color(0xFF102F49)
        private set
    var Mute       = Color(0xFF687A7D)
        private set
    var Line       = Color(0xFFD2E3E1)
        private set
    /**
     * In the light set Background equals GreenXL, but the dark set gives them different values, so
     * code drawing the page background should read Background rather than GreenXL.
     */
    var Background = Color(0xFFEAF7F5)
        private set
    var Card       = Color(0xFFFFFFFF)
        private set
    var OnPrimary  = Color.White
        private set

    // Named aliases for callers that read a distinctly-semantic token; all just resolve the current value.
    val surface: Color get() = Background  // app surface (page background)
    val onGreen: Color get() = OnPrimary   // content drawn on a green fill
    // Lower-case aliases of the tokens above; the JVM names keep them apart from the tokens' own getters.
    @get:JvmName("green") val green: Color get() = Green
    @get:JvmName("emerald") val emerald: Color get() = Emerald
    @get:JvmName("greenDark") val greenDark: Color get() = GreenDark
    @get:JvmName("greenLight") val greenLight: Color get() = GreenLight
    @get:JvmName("red") val red: Color get() = Red
    @get:JvmName("redLight") val redLight: Color get() = RedLight
    @get:JvmName("amber") val amber: Color get() = Amber
    @get:JvmName("ink") val ink: Color get() = Ink
    @get:JvmName("mute") val mute: Color get() = Mute
    @get:JvmName("line") val line: Color get() = Line
    @get:JvmName("background") val background: Color get() = Background
    @get:JvmName("card") val card: Color get() = Card
    @get:JvmName("onPrimary") val onPrimary: Color get() = OnPrimary

    /** Swap the palette to match [dark]. */
    fun apply(dark: Boolean) {
        if (dark) {
            Green      = Color(0xFF3DB8B0)
            Emerald    = Color(0xFF3DDB8A)
            GreenDark  = Color(0xFF2A8F89)
            GreenLight = Color(0xFF1A3A3C)
            GreenXL    = Color(0xFF122A2C)
            Red        = Color(0xFFFF6B73)
            RedDark    = Color(0xFFE2555E)
            RedLight   = Color(0xFF3A1C20)
            Amber      = Color(0xFFE0A84A)
            Ink        = Color(0xFFE8F2F2)
            Mute       = Color(0xFF9BB0B3)
            Line       = Color(0xFF2C4548)
            Background = Color(0xFF0F1B1E)
            Card       = Color(0xFF1A2C30)
            OnPrimary  = Color(0xFF06201F)
            Line       = Color(0xFF2A6B6E)
        } else {
            // These match the declared start values, so apply(false) puts the palette back in its
            // start state.
            Green      = Color(0xFF116466)
            Emerald    = Color(0xFF16A765)
            GreenDark  = Color(0xFF0C4F51)
            GreenLight = Color(0xFFD5EFEB)
            GreenXL    = Color(0xFFEAF7F5)
            Red        = Color(0xFFC8323C)
            RedDark    = Color(0xFF9E232C)
            RedLight   = Color(0xFFFBE6E8)
            Amber      = Color(0xFFB7791F)
            Ink        = Color(0xFF102F49)
            Mute       = Color(0xFF687A7D)
            Line       = Color(0xFFD2E3E1)
            Background = Color(0xFFEAF7F5)
            Card       = Color(0xFFFFFFFF)
            OnPrimary  = Color.White
        }
    }
}
