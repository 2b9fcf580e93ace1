package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Creates [StateFlow] from [MutableStateFlow] and executes [init] coroutine on provided [scope]. Value of the
 * returned [StateFlow] can be obtained at any time between the call of createFromSuspending
 * but before the [scope] is cancelled. Prefer the use of flow { } and stateIn() (or other operators).
 *
 * @param defaultValue initial value of the [StateFlow] for the time between creation of the flow and [init] has finished
 * @param init the suspend function that will be executed on [CoroutineScope] and form part of the final state flow.
 */
@Deprecated("Use stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
fun <T> CoroutineScope.createFromSuspending(
  defaultValue: T,
  init: suspend () -> StateFlow<T>,
): StateFlow<T> {

  /*
  Creates a MutableStateFlow that is initially set to the `defaultValue`
  and initializes it using the `init` block.
  */
  val mutableStateFlow = MutableStateFlow<StateFlow<T>>(MutableStateFlow(defaultValue))

  // Runs init asynchronously, so readers see defaultValue until it returns; if the scope is
  // cancelled first, the flow stays at defaultValue.
  launch {
    // Replacing the outer value makes the flattened flow switch from the default flow to the one
    // init returned.
    mutableStateFlow.value = init()
  }

  // Flattening gives callers one StateFlow whose value always reads from whichever inner flow is
  // current.
  return mutableStateFlow.flatMapState { it }
}
