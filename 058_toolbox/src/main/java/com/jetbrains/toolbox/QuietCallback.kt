/*
 * Calls a Jj callback's b for any error argument, ignoring the argument and anything b throws.
 */
package com.jetbrains.toolbox

import c.Jj

internal class QuietCallback(private val callback: Jj) : (Throwable?) -> Unit {
    override fun invoke(err: Throwable?) {
        runQuietly(err)
    }

    private fun runQuietly(err: Throwable?) = try {
        callback.b()
    } catch (e: Throwable) {
        // Failures of the callback are ignored.
    }
}
