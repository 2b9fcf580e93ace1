/*
 * Suspending extension on Unit whose only step calls b() on the given downloader.
 */
package com.jetbrains.toolbox

import d.I8

internal suspend fun Unit.startDownloader(downloader: I8) {
  downloader.b()
}
