/*
 * Invocable that returns the DownloadSession found by getSession on the given scope's coroutine
 * context, possibly null.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.session

import kotlinx.coroutines.CoroutineScope

internal class FetchRefreshedTokenSessionLambda {

    public suspend operator fun invoke(scope: CoroutineScope): DownloadSession? {
        return scope.coroutineContext.getSession()
    }
}
