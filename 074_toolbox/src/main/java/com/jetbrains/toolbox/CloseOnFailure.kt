/*
 * Failure callback that closes the wrapped downloader whatever throwable it receives, swallowing
 * any exception raised while closing.
 */
package com.jetbrains.toolbox

import process.Downloader

internal class CloseOnFailure(private val closeable: Downloader) : (Throwable?) -> Unit {
    override operator fun invoke(value: Throwable?) {
        onFailure(value)
    }

    fun onFailure(throwable: Throwable?) {
        try {
            closeable.close()
        } catch (e: Throwable) {
        }
    }
}
