/*
 * Builds a CacheManagerFactoryImpl from the scope's FileSystem, ImageManager, WellKnownPaths and
 * CoroutineScope, creating a new factory per invocation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CacheManagerFactoryDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val fileSystem = scope.get<FileSystem>()
        val imageManager = scope.get<ImageManager>()
        val wellKnownPaths = scope.get<WellKnownPaths>()
        val coroutineScope = scope.get<CoroutineScope>()

        // All four dependencies are passed positionally in resolution order; the factory gets them
        // from the container instead of building any itself.
        return CacheManagerFactoryImpl(fileSystem, imageManager, wellKnownPaths, coroutineScope)
    }
}
