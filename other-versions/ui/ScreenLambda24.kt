/*
 * Holds eight UI arguments captured at construction and acts as a composable content function:
 * invoking it with a Composer and an Int passes all of them, in order, to composeLambda24.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

class ScreenLambda24(icon: ImageVector, label: String, onClick: () -> Unit, color: Long, contentColor: Long, selected: Boolean, size: Int, padding: Int) : Function2<Composer, Int, Unit> {
  val `$icon`: ImageVector = icon

  val `$label`: String = label

  val `$onClick`: () -> Unit = onClick

  val `$color`: Long = color

  val `$contentColor`: Long = contentColor

  val `$selected`: Boolean = selected

  val `$size`: Int = size

  val `$padding`: Int = padding

  /**
   * The captured values are fixed at construction, so every invocation passes the same arguments.
   */
  override fun invoke(p1: Composer, p2: Int) = composeLambda24(this.`$icon`, this.`$label`, this.`$onClick`, this.`$color`, this.`$contentColor`, this.`$selected`, this.`$size`, this.`$padding`, p1, p2)
}
