package com.solmetro.staff.notify

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide stream of in-app care alerts; the oldest buffered alert is dropped when full.
 */
object CareAlertBus {
  private val _events = MutableSharedFlow<CareAlertUi>(
    replay = 0,
    extraBufferCapacity = 16,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )
  val events: SharedFlow<CareAlertUi> = _events.asSharedFlow()

  fun publish(event: CareAlertUi) {
    _events.tryEmit(event)
  }
}
