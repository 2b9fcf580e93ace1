/*
 * Constructs ToolInstanceHelperImpl by resolving six collaborators from the Koin scope, among them
 * a Clock, the OS type and an okio FileSystem. Because each is requested with scope.get, every one
 * must be bound in the container, or Koin throws when this definition runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ToolInstanceHelperDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val imageManager = scope.get<ImageManager>()
        val clock = scope.get<Clock>()
        // The OS type is resolved as a value from the container rather than detected here, so
        // tests can bind a different platform.
        val osType = scope.get<OS.Type>()
        val vmOptionsManager = scope.get<VmOptionsManager>()
        val shellLaunchersToolExtensionFactory = scope.get<ShellLaunchersToolExtensionFactory>()
        val fileSystem = scope.get<FileSystem>()

        // Positional arguments must keep this exact order to match the constructor.
        return ToolInstanceHelperImpl(
            imageManager,
            clock,
            osType,
            vmOptionsManager,
            shellLaunchersToolExtensionFactory,
            fileSystem
        )
    }
}
