/*
 * Runs LocalLogCollector as a collection step and returns its result path. Any exception from the
 * collector is logged as a warning and becomes a null result, so a failure here does not propagate
 * to the caller.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

import kotlinx.coroutines.flow.MutableStateFlow

import okio.Path

import org.tinylog.kotlin.Logger

/**
 * This step collects the local Toolbox Application logs.
 */
internal class LocalLogCollectionStep(private val localLogCollector: LocalLogCollector) : LogCollectionStep {
    override val title: LocalizableString = trl("Collecting local Toolbox App logs")
    override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
        return try {
            localLogCollector.collectLocalLogs(false)
        } catch (e: Exception) {
            Logger.warn(e, "Failed to collect local logs")
            return null
        }
    }
}
