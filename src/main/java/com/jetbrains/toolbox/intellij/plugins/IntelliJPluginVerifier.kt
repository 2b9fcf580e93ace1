package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import okio.Path

interface IntelliJPluginVerifier {

    /**
     * Whether the zip at pluginZipPath passes verification for pluginId, or was not checked.
     */
    fun verifyZippedPlugin(pluginZipPath: Path, pluginId: PluginId): Result

    enum class Result { Success, Skipped, Failure }
}
