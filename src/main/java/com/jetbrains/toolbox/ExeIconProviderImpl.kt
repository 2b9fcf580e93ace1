/*
 * Extracts executable icons through Win32 integration and caches them by path; failed extractions
 * are not cached, so they are retried.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.tools.image.ImageData
import okio.Path
import java.util.concurrent.ConcurrentHashMap

class ExeIconProviderImpl : ExeIconProvider {

    private val iconsCache = ConcurrentHashMap<Path, ImageData>()

    override fun getExeIcon(executable: Path): ImageData? =
        iconsCache[executable] ?: Win32Integration.extractIcon(executable.toFile())?.let {
            // If another thread stored an icon first, its copy is returned, so all callers share
            // one instance.
            iconsCache.putIfAbsent(executable, it) ?: it
        }
}
