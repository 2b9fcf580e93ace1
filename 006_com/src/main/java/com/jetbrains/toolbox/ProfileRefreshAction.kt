/*
 * Suspending action that ignores its scope and sends the owner's key to the channel of the owner's
 * parent.
 */
package com.jetbrains.toolbox

import c.a.CoroutineScope

internal class ProfileRefreshAction constructor(private val owner: NotifyEventTask) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        owner.parent.channel().send(owner.key)
    }

}
