/*
 * Builds a SpaceInstanceVerifier from the container's DownloadManager and gettext I18n instance,
 * both looked up in the scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.services.SpaceInstanceVerifier
import name.kropp.kotlinx.gettext.I18n
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SpaceInstanceVerifierDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val downloadManager = scope.get<DownloadManager>()
        val i18n = scope.get<I18n>()

        // The verifier gets the I18n instance itself, not a string lookup, and holds it with the
        // download manager.
        return SpaceInstanceVerifier(downloadManager, i18n)
    }
}
