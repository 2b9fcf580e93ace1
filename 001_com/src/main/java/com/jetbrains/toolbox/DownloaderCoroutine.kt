/*
 * Suspending wrapper that makes a single call to b on the given downloader.
 */
package com.jetbrains.toolbox

import d.I8

internal suspend fun downloaderCoroutine(downloader: I8) {
    downloader.b()
}
