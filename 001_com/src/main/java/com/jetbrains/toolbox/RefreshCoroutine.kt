/*
 * Suspending callable that calls launch(true) on its RefreshHost; the scope argument is not read.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class RefreshCoroutine
(
    private val owner: RefreshHost,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        owner.launch(true)
    }
}
