/*
 * Holds the API, session, user, seven no-argument callbacks, a flag and two integer masks, and
 * when the Compose runtime invokes it with a Composer and a changed value, passes all of them
 * straight to renderScreen15.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.Composer
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser

/**
 * Recomposition callback: re-runs the screen with the arguments it captured.
 */
class ScreensComposeLambda15(
    val api: StaffApi,
    val session: StaffSession,
    val user: StaffUser,
    val firstCallback: Function0<Unit>,
    val secondCallback: Function0<Unit>,
    val thirdCallback: Function0<Unit>,
    val fourthCallback: Function0<Unit>,
    val fifthCallback: Function0<Unit>,
    val sixthCallback: Function0<Unit>,
    val seventhCallback: Function0<Unit>,
    val flag: Boolean,
    val changedFlags: Int,
    val defaultFlags: Int) : Function2<Composer, Int, Unit> {

  /**
   * Takes only the runtime's composer and change mask; every other argument comes from the fields
   * captured at construction.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Argument order must match renderScreen15 exactly: the seven callbacks share one type, so
    // swapping two would still compile and wire the wrong action.
    renderScreen15(api, session, user, firstCallback, secondCallback, thirdCallback, fourthCallback, fifthCallback, sixthCallback, seventhCallback, flag, changedFlags, defaultFlags, composer, changed)
  }
}
