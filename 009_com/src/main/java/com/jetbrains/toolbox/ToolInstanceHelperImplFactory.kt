/*
 * Builds a ToolInstanceHelperImpl for Koin by resolving five dependencies from the scope and
 * passing them to the constructor in the order they are fetched.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.tools.image.ImageManager

import kotlinx.datetime.Clock

import okio.FileSystem

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ToolInstanceHelperImplFactory : Function2<Scope, ParametersHolder, ToolInstanceHelperImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ToolInstanceHelperImpl {
        val imageManager = scope.get<ImageManager>()
        val clock = scope.get<Clock>()
        // OS.Type is resolved as a container binding, so the helper sees whatever operating-system
        // kind the scope provides.
        val osType = scope.get<OS.Type>()
        // This requests VmOptionsManager, not the LegacyVmOptionsManager used by the config
        // directory provider.
        val vmOptionsManager = scope.get<VmOptionsManager>()
        val fileSystem = scope.get<FileSystem>()

        return ToolInstanceHelperImpl(
            imageManager,
            clock,
            osType,
            vmOptionsManager,
            fileSystem,
        )
    }
}
