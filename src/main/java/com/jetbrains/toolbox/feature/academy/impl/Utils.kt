/*
 * Turns the settings flow into the academy tab flag, emitting only when that flag changes.
 */
package com.jetbrains.toolbox.feature.academy.impl

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Other settings edits repeat the same value, which would otherwise restart the course fetch.
 */
internal fun SettingsManager.isAcademyTabEnabled(): Flow<Boolean> = settings.map { it.internal.academyTab }.distinctUntilChanged()
