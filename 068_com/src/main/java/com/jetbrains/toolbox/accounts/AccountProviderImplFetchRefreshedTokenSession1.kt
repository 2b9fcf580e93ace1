/*
 * Suspend callable returning the DownloadSession looked up from the coroutine context of the scope
 * it is invoked with.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.session
import kotlinx.coroutines.CoroutineScope

internal class AccountProviderImplFetchRefreshedTokenSession1 {
  suspend operator fun invoke(scope: CoroutineScope): DownloadSession {
    return getSession(scope.coroutineContext)
  }
}
