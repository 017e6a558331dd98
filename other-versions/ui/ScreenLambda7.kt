/*
 * Captures the API client, session, user, seven action callbacks, an enabled flag and two sizing
 * integers, then acts as a two-argument composable function whose invocation hands all thirteen
 * values, plus the Composer and Int, to composeLambda7.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.Composer
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser

class ScreenLambda7(api: StaffApi, session: StaffSession, user: StaffUser, onAction1: () -> Unit, onAction2: () -> Unit, onAction3: () -> Unit, onAction4: () -> Unit, onAction5: () -> Unit, onAction6: () -> Unit, onAction7: () -> Unit, enabled: Boolean, size: Int, padding: Int) : Function2<Composer, Int, Unit> {
  val `$api`: StaffApi = api

  val `$session`: StaffSession = session

  val `$user`: StaffUser = user

  val `$onAction1`: () -> Unit = onAction1

  val `$onAction2`: () -> Unit = onAction2

  val `$onAction3`: () -> Unit = onAction3

  val `$onAction4`: () -> Unit = onAction4

  val `$onAction5`: () -> Unit = onAction5

  val `$onAction6`: () -> Unit = onAction6

  val `$onAction7`: () -> Unit = onAction7

  val `$enabled`: Boolean = enabled

  val `$size`: Int = size

  val `$padding`: Int = padding

  /**
   * The fields are read-only vals, so changing any captured argument, such as the user or a
   * callback, needs a new instance.
   */
  override fun invoke(p1: Composer, p2: Int) = composeLambda7(this.`$api`, this.`$session`, this.`$user`, this.`$onAction1`, this.`$onAction2`, this.`$onAction3`, this.`$onAction4`, this.`$onAction5`, this.`$onAction6`, this.`$onAction7`, this.`$enabled`, this.`$size`, this.`$padding`, p1, p2)
}
