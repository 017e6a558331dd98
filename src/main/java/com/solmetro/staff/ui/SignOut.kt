package com.solmetro.staff.ui

import com.solmetro.staff.data.StaffSession

/** Clears the saved session, then notifies the caller. */
internal fun signOut(session: StaffSession, onSignOut: () -> Unit) {
  session.clear()
  // Runs after clear, so the caller never sees the old session data.
  onSignOut()
}
