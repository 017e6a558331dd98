/*
 * Pairs a temporary id with an image Uri and its alignment and size strings.
 */
package com.solmetro.staff.ui

import android.net.Uri

data class PendingPic(val tempId: String, val uri: Uri, val align: String, val size: String)
