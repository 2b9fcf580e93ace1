package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import okio.Path

interface IntelliJPluginVerifier {

    /**
     * Returns whether the zip at pluginZipPath passes verification for pluginId.
     */
    fun verifyZippedPlugin(pluginZipPath: Path, pluginId: PluginId): Boolean
}
