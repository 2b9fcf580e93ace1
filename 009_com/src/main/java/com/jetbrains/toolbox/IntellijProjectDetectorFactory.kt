/*
 * Creates an IntellijProjectDetector for Koin, handing it the scope's ImageManager and okio
 * FileSystem in that order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.projects.local.helper.IntellijProjectDetector
import com.jetbrains.toolbox.tools.image.ImageManager

import okio.FileSystem

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class IntellijProjectDetectorFactory : Function2<Scope, ParametersHolder, IntellijProjectDetector> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): IntellijProjectDetector {
        val imageManager = scope.get<ImageManager>()
        // The FileSystem comes from the container rather than from okio's FileSystem.SYSTEM, so
        // the detector uses whatever FileSystem the scope binds.
        val fileSystem = scope.get<FileSystem>()

        return IntellijProjectDetector(imageManager, fileSystem)
    }
}
