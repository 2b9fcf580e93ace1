/*
 * Exposes the tracker's launch method as a function that takes a callback.
 */
package com.jetbrains.toolbox

internal fun QueueSubmitReference(tracker: CoroutineLauncher): (() -> Unit) -> Unit = tracker::launch
