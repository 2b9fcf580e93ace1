/*
 * Builds a protocol handler and a subscriptions provider from a Koin scope, resolving each
 * constructor argument with get() by its parameter type, so every needed type must be registered
 * in that scope.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.core.scope.get
import org.koin.core.scope.getAll

private fun Scope.createProtocolHandler(parameters: ParametersHolder): ToolManagerProtocolHandler = with(this) {
    // Only the tool manager's model, the available-tool state and the statistics logger are
    // passed, not their owners, and each call makes a new one-minute rate limiter, so limiters are
    // not shared between handlers.
    ToolManagerProtocolHandler(
        launcher = get(),
        toolManagerModel = get<ToolManager>().model,
        availableToolsState = get<AvailableToolProvider>().state,
        projectManager = get(),
        initialRateLimiter = SimpleRateLimiter(
            period = 1.toDuration(DurationUnit.MINUTES)
        ),
        statisticsLogger = get<StatisticsManager>().logger,
        toolProcessManager = get(),
        stationServicesClientProvider = get(),
    )
}

private fun Scope.createAvailableSubscriptionsProvider(parameters: ParametersHolder): AvailableSubscriptionsProvider = with(this) {
    // Koin's get() throws when no definition matches the requested type, so construction fails
    // rather than passing null.
    AvailableSubscriptionsProviderImpl(
        feedProvider = get(),
        imageManager = get(),
        mainCoroutineScope = get()
    )
}
