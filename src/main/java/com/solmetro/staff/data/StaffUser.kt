package com.solmetro.staff.data

/** The signed-in staff member, as the server returns it at sign-in. */
data class StaffUser(
    val id: String,
    val email: String,
    val displayName: String,
    val role: String,
)
