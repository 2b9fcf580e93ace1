/*
 * Closes the given Closeable2 when invoked, ignoring the passed Throwable and swallowing anything
 * that close throws.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Closeable2
import kotlin.jvm.internal.Lambda

internal class CloseQuietly(private val closeable: Closeable2) : Lambda<Unit>(1), Function1<Throwable?, Unit> {

    override operator fun invoke(it: Throwable?) {
        onError(it)
    }

    fun onError(cause: Throwable?) {
        try {
            closeable.close()
        } catch (e: Throwable) {
        }
    }

}
