/*
 * Forwards the waiter to one suspending call and returns when that call returns.
 */
package com.jetbrains.toolbox.http

import c.a.D2
import c.a.DZ

internal suspend fun retryDelay(waiter: DZ) {
    D2.a(waiter)
}
