/*
 * Builds a SpaceInstanceVerifier for Koin from the scope's DownloadManager and the I18n
 * translator.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.services.SpaceInstanceVerifier

import name.kropp.kotlinx.gettext.I18n

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SpaceInstanceVerifierFactory : Function2<Scope, ParametersHolder, SpaceInstanceVerifier> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SpaceInstanceVerifier {
        val downloadManager = scope.get<DownloadManager>()
        // I18n is the gettext translator from kotlinx.gettext, resolved from the scope like any
        // other dependency.
        val i18n = scope.get<I18n>()

        return SpaceInstanceVerifier(
            downloadManager,
            i18n
        )
    }
}
