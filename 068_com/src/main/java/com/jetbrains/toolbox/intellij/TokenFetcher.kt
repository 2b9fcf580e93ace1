/*
 * Returns null when the repo info has no auth; otherwise it blocks the caller while GetTokenBlock
 * runs with the auth value and a download session.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo
import kotlinx.coroutines.runBlocking

/**
 * Fetches the repository token, blocking the calling thread.
 */
internal class TokenFetcher(
    private val plugins: IntelliJAuthenticatedPluginsRepoInfo,
    private val owner: IntelliJPluginsProxyImpl
) : () -> String? {

    override fun invoke(): String? = plugins.auth?.let {
        // createSession is called on every invocation rather than once.
        runBlocking(block = GetTokenBlock(it, owner.downloadManager.createSession(), owner))
    }
}
