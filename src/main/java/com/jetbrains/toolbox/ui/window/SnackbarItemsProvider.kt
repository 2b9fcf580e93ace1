package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.SnackbarEventsConsumer
import kotlinx.coroutines.flow.StateFlow

/** The snackbars the app shows, handed to the window that subscribes last. */
interface SnackbarItemsProvider {
  /** Whether any snackbar is queued or on screen. */
  val activeSnackbarExists: StateFlow<Boolean>

  fun subscribe(consumer: SnackbarEventsConsumer): SnackbarItemsSubscription
}

/** Ends a [SnackbarItemsProvider.subscribe] subscription. */
fun interface SnackbarItemsSubscription {
  fun dispose()
}
