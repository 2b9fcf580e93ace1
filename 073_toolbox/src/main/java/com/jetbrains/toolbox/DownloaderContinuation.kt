/*
 * Calls a() on the supplied Ih object and does nothing else.
 */
package com.jetbrains.toolbox

import d.Ih

internal fun DownloaderContinuation(downloader: Ih) {
	downloader.a()
}
