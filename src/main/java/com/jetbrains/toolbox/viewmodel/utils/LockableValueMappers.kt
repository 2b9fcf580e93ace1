/*
 * Converts a settings DTO into the view model's LockableValue, keeping its value and lock flag.
 */
package com.jetbrains.toolbox.viewmodel.utils

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import com.jetbrains.toolbox.viewmodel.settings.LockableValue

fun <T> LockableValueDto<T>.toLockableValue(): LockableValue<T> = LockableValue(value, isLocked)
