/*
 * Creates an OpenItemManager for Koin from the ImageManager bound in the scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.projects.local.helper.OpenItemManager
import com.jetbrains.toolbox.tools.image.ImageManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class OpenItemManagerFactory : Function2<Scope, ParametersHolder, OpenItemManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenItemManager {
        // The same ImageManager type is also requested by the project detector and tool instance
        // helper factories.
        val imageManager = scope.get<ImageManager>()

        return OpenItemManager(imageManager)
    }
}
