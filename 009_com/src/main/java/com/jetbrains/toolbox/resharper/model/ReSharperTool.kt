package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ReSharperData
import okio.Path

/**
 * The private constructor limits creation to code inside this class. The extension is the key
 * hives are stored under.
 */
data class ReSharperTool<out E> private constructor(val applicationType: ApplicationType,
                                                     val build: BuildNumber,
                                                     val installerDirectory: Path,
                                                     val installerArgs: ReSharperData,
                                                     val extension: E)
