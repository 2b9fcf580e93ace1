/*
 * Reloads the entries for a path into a shared cache while holding the cache's lock, then notifies
 * listeners with the change type. Any change other than FILE_CHANGED is skipped, with only a log,
 * when the loaded list equals the cached one.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class RefreshFileTask(
        private val fileCache: FileCache,
        private val path: String,
        private val changeType: Change
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() = refresh()

    fun refresh() {
        val states = getState()
        fileCache.lock.withLock {
            // A failed load is logged and ends the refresh, so the cache stays as it was and no
            // notification is sent.
            val list = try {
                fileCache.loadPaths(path)
            } catch (e: Throwable) {
                W7.i.d(e, "")
                return@withLock
            }
            if (changeType === Change.FILE_CHANGED || fileCache.cache.get() != list) {
                // A changed file adds its entries to the cached ones; any other change replaces them
                fileCache.cache.set(if (changeType === Change.FILE_CHANGED) fileCache.cache.get() + list else list)
                fileCache.notifier.notifyChange(changeType)
                if (states == null) {
                    W7.i.b("")
                }
            } else {
                W7.i.b("")
            }
        }
    }

}
