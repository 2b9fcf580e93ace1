/*
 * Wraps a Koin scope lookup as a zero-argument function, so each call resolves the window worker
 * again with the stored qualifier and lazily supplied parameters.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Resolves the [FrontendWindowWorker] from the given Koin [Scope] on each invocation.
 */
internal class FrontendWindowWorkerInjection(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> FrontendWindowWorker<FrontendWindowIdSource> {
    override fun invoke() = scope.get<FrontendWindowWorker<FrontendWindowIdSource>>(
        qualifier = qualifier,
        parameters = parameters,
    )
}
