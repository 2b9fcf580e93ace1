package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.crystal.LocalOnInputEventDelay

// Composables that render the configuration section of an installed tool's settings,
// its display name field, and the parsing of JVM memory (Xmx) values.
@Composable
fun ConfigurationSection(
    config: InstalledToolSettingsViewState.ConfigurationSection,
    model: InstalledToolMetaViewModel
) {
    // Every field composed inside this section reads the 400L input delay through
    // LocalOnInputEventDelay.
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
        ConfigurationSectionContent(config, model)
    }
}

@Composable
private fun ConfigurationSectionContent(
    config: InstalledToolSettingsViewState.ConfigurationSection,
    model: InstalledToolMetaViewModel
) {
    val remDevId = LocalRemoteEnvironmentId.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val localScope = rememberCoroutineScope()
    // The expand callback is remembered per statisticsManager, so it is only rebuilt when that
    // manager changes.
    CollapsibleSection(
        header = { ConfigurationSectionTitle(i18n, this) },
        title = i18n.tr("Configuration"),
        onExpandedChange = remember(statisticsManager) {
            { generator: FusEnums.UIGenerator ->
                statisticsManager.statisticsEvents.onConfigurationSectionClick(
                    generator
                )
            }
        }
    ) {
        ConfigurationSectionBody(model, config, remDevId, localScope, i18n, this)
    }
}

@Composable
private fun DisplayNameField(value: TextFieldValue, onInput: (TextFieldValue) -> Unit) {
    val i18n = LocalI18n.current
    // Paddings are resolved with a fixed left-to-right direction, and the top padding is dropped
    // to zero.
    Field(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
            bottom = DefaultFieldPaddings.calculateBottomPadding()
        )
    ) {
        DisplayNameFieldContent(value = value, onInput = onInput, i18n = i18n, scope = this)
    }
}

/**
 * Gives 0 instead of throwing for empty, blank or non-numeric text, so normalizeXmx never fails on
 * bad input.
 */
private fun String.toLongOrZero(): Long = this.toLongOrNull() ?: 0L

/**
 * Normalizes java's Xmx value to megabytes, whatever unit suffix it was set with.
 */
@VisibleForTesting
fun normalizeXmx(xmx: String): Long {
    // Integer division truncates toward zero, and an empty or unparseable number yields 0. For
    // example, "2g" gives 2048, "512k" gives 0, and "1073741824" gives 1024.
    return when (xmx.lastOrNull()) {
        'k', 'K' -> xmx.dropLast(1).toLongOrZero() / 1024
        'm', 'M' -> xmx.dropLast(1).toLongOrZero()
        'g', 'G' -> xmx.dropLast(1).toLongOrZero() * 1024
        else ->
            // no suffix means the value is given in bytes
            (xmx.toLongOrZero() / 1024) / 1024
    }
}
