package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ReSharperData
import okio.Path

/**
 * The internal constructor limits creation to this module (createReSharperTool). The extension is
 * the key hives are stored under.
 */
data class ReSharperTool<out E> internal constructor(val applicationType: ApplicationType,
                                                     val build: BuildNumber,
                                                     val installerDirectory: Path,
                                                     val installerArgs: ReSharperData,
                                                     val extension: E)
