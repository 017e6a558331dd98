/*
 * Stores an icon, label, action, two Long values, a flag and two masks, and forwards them with the
 * Composer to renderScreen4 when invoked.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Recomposition callback: re-runs the composable with the arguments it captured.
 */
class ScreensComposeLambda4(
    val icon: ImageVector,
    val label: String,
    val action: Function0<Unit>,
    val primaryValue: Long,
    val secondaryValue: Long,
    val flag: Boolean,
    val changedFlags: Int,
    val defaultFlags: Int) : Function2<Composer, Int, Unit> {

  override fun invoke(composer: Composer, changed: Int) {
    // Positional forwarding: the two Long fields share a type, so their order matters.
    renderScreen4(icon, label, action, primaryValue, secondaryValue, flag, changedFlags, defaultFlags, composer, changed)
  }
}
