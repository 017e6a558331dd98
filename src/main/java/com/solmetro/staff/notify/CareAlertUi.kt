/*
 * Alert content published on CareAlertBus, with optional patient id and name.
 */
package com.solmetro.staff.notify

data class CareAlertUi(
  val title: String,
  val body: String,
  val kind: String,
  val patientId: String? = null,
  val patientName: String? = null,
)
