package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The versions of the available tools, each snapshot once: a repeated version names the snapshot
 * already seen, so the queries keyed on it are not run again.
 */
fun Flow<Long>.asVersionValues(): Flow<Long> = distinctUntilChanged()
