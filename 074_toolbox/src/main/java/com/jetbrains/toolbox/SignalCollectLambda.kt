/*
 * Subscribes to signalHost with a SignalBlock that wraps this instance and the id
 * ScopeHelper.getNextId returns for the host's owner, and returns what subscribe returns.
 */
package com.jetbrains.toolbox

import c.a.Dv

class SignalCollectLambda(val signalHost: SignalHost, val block: Function2<Any?, Any?, Any?>) {
    @Suppress("unused")
    suspend operator fun invoke(scope: Dv): Any? {
        return signalHost.subscribe(SignalBlock(this, ScopeHelper.getNextId(signalHost.getOwner())))
    }
}
