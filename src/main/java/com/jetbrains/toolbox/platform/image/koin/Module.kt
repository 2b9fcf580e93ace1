/*
 * Registers with Koin one ImageManagerImpl, built from two named okio paths converted to NIO
 * paths, an exit callback and a coroutine scope.
 */
package com.jetbrains.toolbox.platform.image.koin

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.platform.image.impl.ImageManagerImpl
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageManager
import kotlinx.coroutines.CoroutineScope
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

val platformImageModule = module {
    // Because this is a single, lookups of ImageManager and ImageCache both resolve to the same
    // instance and its state.
    single {
        // ExitTrigger is resolved only when the callback lambda runs, not when the manager is
        // built.
        ImageManagerImpl(
            get<Path>(named("imageCacheDir")).toNioPath(),
            get<Path>(named("imageCache")).toNioPath(),
            { get<ExitTrigger>().beforeExit(it) },
            get<CoroutineScope>()
        )
    } binds arrayOf(ImageManager::class, ImageCache::class)
}
