/*
 * Collects care alert events; each one overwrites the popup state, replacing any earlier alert.
 */
package com.solmetro.staff

import androidx.compose.runtime.MutableState
import com.solmetro.staff.notify.CareAlertBus
import com.solmetro.staff.notify.CareAlertUi

internal suspend fun collectCareAlerts(carePopup: MutableState<CareAlertUi?>) {
    CareAlertBus.events.collect { ui -> carePopup.value = ui }
}
