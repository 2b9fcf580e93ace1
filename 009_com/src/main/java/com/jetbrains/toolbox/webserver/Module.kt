/*
 * Koin module that registers one Webserver singleton, created eagerly at startup from the tool
 * manager, available-tool state, global UI state and a new rate limiter.
 */
package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.dsl.module

val webserverModule = module {
    single(createdAtStart = true) {
        Webserver(get<ToolManager>(), get<AvailableToolProvider>().state, get<UIGlobalState>(), SimpleRateLimiter())
    }
}
