/*
 * Builds the scrollable body of the available-tools page in Compose and the restart entry points
 * for its pieces. availableToolsPageContent hands PageChrome.Scrollable two remembered lambdas: a
 * header built from the updatable tools, the update-all action and the search query, and a body
 * that calls availableToolsPageSections. That body emits up to three ToolsSection blocks:
 * installed tools, subscriptions and available tools. The available block can also get a red
 * border and a feed note, both taken from the app's internal settings. The small functions at the
 * end each re-invoke one composable with the same arguments, after ORing 1 into the changed flags
 * and passing them through RecomposeScopeImplKt.updateChangedFlags.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.BorderKt
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImplKt
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProvider
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.available.RequestStatus
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageNavigation
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Emits the page sections in order: installed tools only when shownInstalled is non-empty,
 * subscriptions only when shownSubscriptions is non-empty, and available tools only when
 * installationProhibited is false. The suppression covers the casts of the remembered lambdas to
 * Function3.
 */
@Suppress("UNCHECKED_CAST")
private fun availableToolsPageSections(
    shownInstalled: List<*>,
    shownSubscriptions: List<*>,
    toolsListViewModel: ToolsListViewModel,
    installationProhibited: Boolean,
    i18n: I18n,
    moveInstalledTool: Function2<Int, Int, Unit>,
    reorderable: Boolean,
    navigation: PageNavigation,
    continueUpdateForDelegate: MutableState<*>,
    licenseUIEnabledDelegate: State<Boolean>,
    subscriptionsExpanded: Boolean,
    setSubscriptionsExpanded: Function1<Boolean, Unit>,
    navigator: Navigator,
    appSettingsDelegate: State<SelfSettings>,
    shownAvailable: List<*>,
    searching: Boolean,
    status: RequestStatus,
    reload: Function0<Unit>,
    connectedToTbe: Boolean,
    availableToolsProvider: AvailableToolsProvider,
    storageManager: StorageManager,
    storageDelegate: State<*>,
    statisticsManager: StatisticsManager,
    windowId: String,
    columnScope: ColumnScope,
    composer: Composer,
    changed: Int
) {
    // For changed = 16, (16 and 0x11) is 16, so the first argument is false and the body runs only
    // if the composer will not skip. For changed = 17, the result is also 16, but the low bit
    // passed as the second argument is set. Otherwise, skipToGroupEnd below keeps what was emitted
    // before.
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        // Tracing is bracketed only while a trace is in progress; the matching traceEventEnd is at
        // the end of the body.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -1483900884,
                changed,
                -1,
                "com.jetbrains.toolbox.ui.views.wide.AvailableToolsPage.<anonymous>.<anonymous> (AvailableToolsPage.kt:370)"
            )
        }
        // Each optional section is wrapped in a replace group with its own key. This lets Compose
        // tell the shown branch from the empty one and replace content when a list becomes empty
        // or non-empty.
        if (shownInstalled.isNotEmpty()) {
            composer.startReplaceGroup(1207223241)
            // The installed section gets the reorder callback and the continue-update and
            // license-UI states. Its content lambda is remembered under a fixed key, so
            // recompositions reuse one instance.
            `ToolsSection`(
                null,
                ComposableLambdaKt.rememberComposableLambda(890324271, true, { scope: ColumnScope, innerComposer: Composer, innerChanged: Int ->
                    `AvailableToolsPage$lambda$33$1$0`(
                        i18n, moveInstalledTool, reorderable, shownInstalled, navigation, toolsListViewModel,
                        continueUpdateForDelegate, licenseUIEnabledDelegate, scope, innerComposer, innerChanged
                    )
                }, composer, 54) as Function3<ColumnScope, Composer, Int, Unit>,
                composer,
                48,
                1
            )
            composer.endReplaceGroup()
        } else {
            // The empty branch still opens and closes a group, so the group structure stays
            // balanced whichever branch runs.
            composer.startReplaceGroup(1208465814)
            composer.endReplaceGroup()
        }
        if (shownSubscriptions.isNotEmpty()) {
            composer.startReplaceGroup(1208530232)
            // The subscriptions section receives the expanded flag and its setter, so collapsing
            // is driven by state held by the caller.
            `ToolsSection`(
                null,
                ComposableLambdaKt.rememberComposableLambda(527770854, true, { scope: ColumnScope, innerComposer: Composer, innerChanged: Int ->
                    `AvailableToolsPage$lambda$33$1$1`(
                        i18n, subscriptionsExpanded, setSubscriptionsExpanded, shownSubscriptions, navigator,
                        navigation, scope, innerComposer, innerChanged
                    )
                }, composer, 54) as Function3<ColumnScope, Composer, Int, Unit>,
                composer,
                48,
                1
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(1209143350)
            composer.endReplaceGroup()
        }
        // The settings are read through the delegate, so a change to SelfSettings recomposes this
        // body and recomputes the feed note and border.
        val internalSettings: InternalSettings = `AvailableToolsPage$lambda$5`(appSettingsDelegate).internal
        val feedSource: ToolFeedSource = internalSettings.toolFeedSource
        // Local tools coming from a non-production feed get a note and a red frame
        val nonProductionFeed = !toolsListViewModel.isRemote && feedSource != ToolFeedSource.PRODUCTION
        // Worked cases: a remote view model or the production feed gives an empty note. A FILE
        // feed with a blank or null path gives the "path is missing" note. A URL feed with "x"
        // gives "(from x)".
        val feedNote = if (!nonProductionFeed) {
            ""
        } else {
            when (feedSource) {
                ToolFeedSource.STAGING -> "(from https://preprod.example)"
                // takeIf drops blank strings, so both null and whitespace-only paths fall through
                // to the fallback text.
                ToolFeedSource.FILE -> internalSettings.toolFeedFilePath
                    ?.takeIf { it.isNotBlank() }
                    ?.let { "(from $it)" }
                    ?: "(file feed: path is missing)"
                // Mirrors the FILE case for the URL setting, with its own fallback wording.
                ToolFeedSource.URL -> internalSettings.toolFeedUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { "(from $it)" }
                    ?: "(url feed: url is missing)"
                else -> ""
            }
        }
        // When installation is prohibited, the available-tools section, with its note and border,
        // is not emitted at all.
        if (!installationProhibited) {
            composer.startReplaceGroup(-99503563)
            val modifier: Modifier
            // Both modifier branches open their own group, even though only the non-production
            // branch reads the theme colour from the composer.
            if (!nonProductionFeed) {
                composer.startReplaceGroup(-99506092)
                composer.endReplaceGroup()
                modifier = Modifier
            } else {
                composer.startReplaceGroup(-99505222)
                // The border is 2 dp wide, uses the red status colour resolved for the current
                // theme, and has rounded corners of 1.unit.
                val bordered = BorderKt.border_xT4_qwU(
                    Modifier,
                    Dp.constructor_impl(2f),
                    CrystalPalette.Statuses.red.getCurrent(composer, ThemeColor.`$stable`),
                    RoundedCornerShapeKt.RoundedCornerShape_0680j_4(1.unit)
                )
                composer.endReplaceGroup()
                modifier = bordered
            }
            // Unlike the two sections above, this one receives the computed modifier. Its content
            // lambda gets the feed note, search and request state, the reload action and the
            // services needed to install tools.
            `ToolsSection`(
                modifier,
                ComposableLambdaKt.rememberComposableLambda(697022439, true, { scope: ColumnScope, innerComposer: Composer, innerChanged: Int ->
                    `AvailableToolsPage$lambda$33$1$6`(
                        feedNote, i18n, shownAvailable, searching, status, reload, connectedToTbe,
                        availableToolsProvider, navigator, navigation, storageManager, storageDelegate,
                        statisticsManager, windowId, toolsListViewModel, scope, innerComposer, innerChanged
                    )
                }, composer, 54) as Function3<ColumnScope, Composer, Int, Unit>,
                composer,
                48,
                0
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(1214547766)
            composer.endReplaceGroup()
        }
        // Closes the trace opened at the start, only under the same condition.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        // Skipping keeps the previously emitted sections unchanged.
        composer.skipToGroupEnd()
    }
}

/**
 * Wraps the page in a scrollable chrome. All section inputs are forwarded unchanged into
 * availableToolsPageSections, together with the ColumnScope and composer that the chrome supplies.
 */
private fun availableToolsPageContent(
    navigation: PageNavigation,
    updatableTools: List<*>,
    updateAll: Function0<Unit>,
    searchQueryDelegate: MutableState<TextFieldValue>,
    shownInstalled: List<*>,
    shownSubscriptions: List<*>,
    toolsListViewModel: ToolsListViewModel,
    installationProhibited: Boolean,
    i18n: I18n,
    moveInstalledTool: Function2<Int, Int, Unit>,
    reorderable: Boolean,
    continueUpdateForDelegate: MutableState<*>,
    licenseUIEnabledDelegate: State<Boolean>,
    subscriptionsExpanded: Boolean,
    setSubscriptionsExpanded: Function1<Boolean, Unit>,
    navigator: Navigator,
    appSettingsDelegate: State<SelfSettings>,
    shownAvailable: List<*>,
    searching: Boolean,
    status: RequestStatus,
    reload: Function0<Unit>,
    connectedToTbe: Boolean,
    availableToolsProvider: AvailableToolsProvider,
    storageManager: StorageManager,
    storageDelegate: State<*>,
    statisticsManager: StatisticsManager,
    windowId: String,
    composer: Composer,
    changed: Int
) {
    // Same skip rule as in the sections function, with mask 3. For changed = 2 the first argument
    // is false; for changed = 0 or 3 it is true.
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                2088585351,
                changed,
                -1,
                "com.jetbrains.toolbox.ui.views.wide.AvailableToolsPage.<anonymous> (AvailableToolsPage.kt:359)"
            )
        }
        // The header lambda receives only the updatable tools, the update-all callback and the
        // search query state. The body lambda's key matches the key that
        // availableToolsPageSections reports to the tracer.
        PageChrome.Scrollable_LeBw2_s(
            null,
            ComposableLambdaKt.rememberComposableLambda(-270472270, true, { innerComposer: Composer, innerChanged: Int ->
                `AvailableToolsPage$lambda$33$0`(updatableTools, updateAll, searchQueryDelegate, innerComposer, innerChanged)
            }, composer, 54),
            null,
            null,
            0f,
            false,
            0f,
            null,
            null,
            navigation,
            ComposableLambdaKt.rememberComposableLambda(-1483900884, true, { scope: ColumnScope, innerComposer: Composer, innerChanged: Int ->
                availableToolsPageSections(
                    shownInstalled, shownSubscriptions, toolsListViewModel, installationProhibited, i18n,
                    moveInstalledTool, reorderable, navigation, continueUpdateForDelegate, licenseUIEnabledDelegate,
                    subscriptionsExpanded, setSubscriptionsExpanded, navigator, appSettingsDelegate, shownAvailable,
                    searching, status, reload, connectedToTbe, availableToolsProvider, storageManager,
                    storageDelegate, statisticsManager, windowId, scope, innerComposer, innerChanged
                )
            }, composer, 54),
            composer,
            0x30 or (PageNavigation.`$stable` shl 27),
            54,
            509
        )
        // Ends the trace span only when one was started.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        // Leaves the chrome and its lambdas as they were when the inputs have not changed.
        composer.skipToGroupEnd()
    }
}

/**
 * Restart entry for AvailableToolsPage, called with the same provider and view model.
 */
private fun availableToolsPageUpdate(
    availableToolsProvider: AvailableToolsProvider,
    toolsListViewModel: ToolsListViewModel,
    changedFlags: Int,
    composer: Composer,
    force: Int
) {
    // ORing 1 sets the lowest changed bit before updateChangedFlags, so the re-invoked composable
    // receives a non-zero low bit.
    AvailableToolsPage(availableToolsProvider, toolsListViewModel, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags or 1))
}

/**
 * Restart entry for ToolsHeader, which carries the update count, the update-all action and the
 * search field value with its change handler.
 */
private fun toolsHeaderUpdate(
    updateCount: Int,
    onUpdateAll: Function0<Unit>,
    query: TextFieldValue,
    onQueryChange: Function1<TextFieldValue, Unit>,
    changedFlags: Int,
    composer: Composer,
    force: Int
) {
    // The header arguments are passed through as given; only the changed flags are altered.
    `ToolsHeader`(updateCount, onUpdateAll, query, onQueryChange, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags or 1))
}

/**
 * Restart entry for ToolsSection. The defaults value is passed through untouched, so an omitted
 * modifier stays omitted on the repeated call.
 */
private fun toolsSectionUpdate(
    modifier: Modifier?,
    content: Function3<ColumnScope, Composer, Int, Unit>,
    changedFlags: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Same flag handling as the other restart entries: the low bit is set, then the flags go
    // through updateChangedFlags.
    `ToolsSection`(modifier, content, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags or 1), defaults)
}

/**
 * One of two identical restart entries for SectionHeader. expanded is nullable, and both it and
 * onToggle are forwarded as received.
 */
private fun sectionHeaderUpdateA(
    title: String,
    expanded: Boolean?,
    onToggle: Function0<Unit>,
    changedFlags: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // The title, expanded state and toggle are forwarded with the adjusted changed flags and the
    // unchanged defaults.
    `SectionHeader`(title, expanded, onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags or 1), defaults)
}

/**
 * Second SectionHeader restart entry, with the same signature and body as sectionHeaderUpdateA.
 */
private fun sectionHeaderUpdateB(
    title: String,
    expanded: Boolean?,
    onToggle: Function0<Unit>,
    changedFlags: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // The forwarding and flag handling match sectionHeaderUpdateA.
    `SectionHeader`(title, expanded, onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags or 1), defaults)
}

/**
 * Restart entry for SecondaryText, which takes only the text.
 */
private fun secondaryTextUpdate(text: String, changedFlags: Int, composer: Composer, force: Int) {
    `SecondaryText`(text, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags or 1))
}

/**
 * First of three identical restart entries for ToolStateCard. Each forwards the tool, the optional
 * modifier, the cancel, update and continue-update callbacks and the license-UI flag.
 */
private fun toolStateCardUpdateA(
    toolInfo: ToolInfoEntity,
    modifier: Modifier?,
    onCancelOperation: Function0<Unit>,
    onUpdate: Function0<Unit>,
    onContinueUpdate: Function0<Unit>,
    licenseUiEnabled: Boolean,
    changedFlags: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // The defaults are passed on unchanged, so a modifier left at its default stays that way.
    `ToolStateCard`(toolInfo, modifier, onCancelOperation, onUpdate, onContinueUpdate, licenseUiEnabled, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags or 1), defaults)
}

/**
 * Same forwarding as toolStateCardUpdateA.
 */
private fun toolStateCardUpdateB(
    toolInfo: ToolInfoEntity,
    modifier: Modifier?,
    onCancelOperation: Function0<Unit>,
    onUpdate: Function0<Unit>,
    onContinueUpdate: Function0<Unit>,
    licenseUiEnabled: Boolean,
    changedFlags: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Flags are adjusted exactly as in the other ToolStateCard entries.
    `ToolStateCard`(toolInfo, modifier, onCancelOperation, onUpdate, onContinueUpdate, licenseUiEnabled, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags or 1), defaults)
}

/**
 * Third ToolStateCard restart entry, with the same body as the two above.
 */
private fun toolStateCardUpdateC(
    toolInfo: ToolInfoEntity,
    modifier: Modifier?,
    onCancelOperation: Function0<Unit>,
    onUpdate: Function0<Unit>,
    onContinueUpdate: Function0<Unit>,
    licenseUiEnabled: Boolean,
    changedFlags: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Repeats the ToolStateCard call with the forced low bit and the caller's defaults.
    `ToolStateCard`(toolInfo, modifier, onCancelOperation, onUpdate, onContinueUpdate, licenseUiEnabled, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags or 1), defaults)
}
