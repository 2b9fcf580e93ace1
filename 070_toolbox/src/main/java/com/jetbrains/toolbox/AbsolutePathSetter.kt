/*
 * Settings callback that takes the app directory from the held resolver and stores that
 * directory's absolute path as the settings directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class AbsolutePathSetter(private val pathResolver: PathResolver) : kotlin.jvm.functions.Function1<ToolboxSettings, kotlin.Unit> {
    override fun invoke(settings: ToolboxSettings): kotlin.Unit {
        settings.setDirectory(PathResolver.getAppDirectory(pathResolver).getAbsolutePath())
        return kotlin.Unit.INSTANCE
    }
}
