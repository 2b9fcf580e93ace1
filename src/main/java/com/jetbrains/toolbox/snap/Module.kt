package com.jetbrains.toolbox.snap

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.linux.VSCodeLikeSnapPathProvider
import okio.FileSystem
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Snap packages (Linux only): the editors installed as snaps under /snap are one more source of
 * paths that the local tool scan looks through.
 */
val snapModule = module {
  if (OS.isLinux) {
    single { VSCodeLikeSnapPathProvider(get<FileSystem>()) } bind LocalToolPathProvider::class
  }
}
