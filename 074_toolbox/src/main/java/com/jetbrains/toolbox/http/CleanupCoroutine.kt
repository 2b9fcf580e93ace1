/*
 * Invoking an instance suspends while b() runs on the wrapped KT.
 */
package com.jetbrains.toolbox.http

import d.KT

private class CleanupCoroutine(private val downloader: KT) {
    suspend operator fun invoke() {
        downloader.b()
    }
}
