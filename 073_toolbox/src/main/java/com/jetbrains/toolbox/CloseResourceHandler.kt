/*
 * Closes the resource it was built with when it is invoked with a completion throwable, which it
 * ignores. Any error is swallowed, including the failure from a null resource.
 */
package com.jetbrains.toolbox

import resource.ClosableResource

internal class CloseResourceHandler
(private val resource: ClosableResource?) : Function1<Throwable?, Unit?> {
    override fun invoke(throwable: Throwable?) {
        closeQuietly(throwable)
    }

    fun closeQuietly(throwable: Throwable?) {
        try {
            resource!!.close()
        } catch (ignored: Throwable) {
            // suppress
        }
    }

}
