/*
 * Describes an update's state: download percentage, ready to install, or failure message.
 */
package com.solmetro.staff.data

sealed class UpdateProgress {
    data class Downloading(val percent: Int) : UpdateProgress()
    data object ReadyToInstall : UpdateProgress()
    data class Failed(val message: String) : UpdateProgress()
}
