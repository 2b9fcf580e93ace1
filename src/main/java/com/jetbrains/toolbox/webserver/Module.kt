/*
 * Koin module registering one Webserver singleton, built as WebserverImpl from injected
 * dependencies, a new SimpleRateLimiter, the embedded server port and all registered
 * WebserverExtension instances.
 */
package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tbe.test.access.api.getEmbeddedServerPort
import org.koin.dsl.module

val webserverModule = module {
    single<Webserver> {
        WebserverImpl(
            toolManager = get<ToolManager>(),
            availableTools = get(),
            uiGlobalState = get<UIGlobalState>(),
            rateLimiter = SimpleRateLimiter(),
            port = getEmbeddedServerPort(),
            extensions = getAll(),
        )
    }
}
