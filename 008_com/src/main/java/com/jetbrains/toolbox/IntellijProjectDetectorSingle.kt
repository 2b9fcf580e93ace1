/*
 * Builds an IntellijProjectDetector for Koin, resolving its image manager and Okio file system
 * from the given scope; the parameters holder is ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.projects.local.helper.IntellijProjectDetector
import com.jetbrains.toolbox.tools.image.ImageManager
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class IntellijProjectDetectorSingle : Function2<Scope, ParametersHolder, Any?> {
    override fun invoke(p1: Scope, p2: ParametersHolder): Any? {
        // No qualifier or parameters are passed, so each lookup takes the scope's default binding.
        val imageManager = p1.get<ImageManager>(ImageManager::class, null, null)
        val fileSystem =
            p1.get<FileSystem>(FileSystem::class, null, null)
        val result = IntellijProjectDetector(
            imageManager = imageManager,
            fileSystem = fileSystem,
        )
        return result
    }
}
