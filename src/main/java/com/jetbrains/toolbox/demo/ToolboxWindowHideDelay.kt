/*
 * Suspends for about one second between two garbage-collection requests, so it must be called from
 * a coroutine.
 */
package com.jetbrains.toolbox.demo

import kotlinx.coroutines.delay

internal suspend fun toolboxWindowHideDelay() {
    System.gc()
    delay(1000)
    System.gc()
}
