/*
 * Renders the body of a vertical settings list from a settings view model, a self-update view
 * model and a dev-environment view model. When both the settings and self-update models are
 * present, it first shows enterprise and JetBrains account cards with fade transitions, then an
 * about-environment card. After that it shows additional environment info, then the appearance,
 * tools, proxy, advanced and internal sections, each only when its model part and state part are
 * non-null. Tools and proxy each count as expanded if either their global or their local flag is
 * true. Every startReplaceGroup has a matching endReplaceGroup on every branch, and changing one
 * side without the other breaks the group structure.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.cache
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.views.settings.components.AboutEnvironmentCard
import com.jetbrains.toolbox.ui.views.settings.components.AdditionalEnvironmentInformationSection
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

/**
 * Column content lambda that holds the three models and two pairs of expansion flags; the flags
 * are owned by the caller and written back from the click handlers.
 */
internal class AppSettingsListContent (
    private val model: SettingsViewModel?,
    private val selfUpdateModel: SelfUpdateViewModel?,
    private val devEnvironmentViewModel: DevEnvironmentViewModel?,
    private val toolsExpandedGlobalState: MutableState<Boolean>,
    private val toolsExpandedLocalState: MutableState<Boolean>,
    private val proxyExpandedGlobalState: MutableState<Boolean>,
    private val proxyExpandedLocalState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Recomposes the whole list, or skips it when the composer allows, reading the current model
     * state on each run.
     */
    override fun invoke(
        `$this$VerticalZebra`: ColumnScope, `$composer`: Composer, `$changed`: Int
    ) {
        // Composes the body unless the changed bits mark the input as unchanged and the composer
        // is skipping; in that case it jumps to the group end.
        if (`$changed` and 17 != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    544228920, `$changed`, -1,
                    "com.jetbrains.toolbox.ui.views.settings.AppSettingsList.<anonymous>.<anonymous> (Settings.kt:159)"
                )
            }
            `$composer`.startReplaceGroup(-961197391)
            // The account and about-environment blocks depend on both models, so with either one
            // null only the additional-information block and the tracing run.
            if (model != null && selfUpdateModel != null) {
                // Starts as null until the settings flow emits, and recomposes this lambda on each
                // new value.
                val settings = model.state.collectAsState(null, `$composer`, 0, 1)
                val accounts = model.accounts
                `$composer`.startReplaceGroup(-961193740)
                val accountsState = settingsOf(settings).accounts
                if (accounts != null && accountsState != null) {
                    `$composer`.startReplaceGroup(1372474306)
                    // Cached with a constant key, so the MutableState is created on first
                    // composition and reused afterwards, seeded from the enterprise value at that
                    // time.
                    val stateCopy: MutableState<SettingsViewState.Enterprise?> = `$composer`.cache(false) {
                        mutableStateOf(accountsState.enterprise)
                    }
                    `$composer`.endReplaceGroup()
                    // Visibility follows the live enterprise value, but the faded content reads
                    // the cached copy rather than accountsState.
                    FadeInOut(accountsState.enterprise != null, null, defaultVerticalExpandTransition, defaultVerticalShrinkTransition, null, null,
                        rememberComposableLambda(1391881547, true, EnterpriseFadeContent(stateCopy, accounts), `$composer`, 54), `$composer`, 1572864, 50)
                    
                    // Keeps the local enterprise copy in sync with the view state
                    val enterprise = accountsState.enterprise
                    `$composer`.startReplaceGroup(1372506722)
                    // The sync lambda is rebuilt whenever accountsState changes, so it captures
                    // the latest enterprise value.
                    val syncEnterprise: suspend CoroutineScope.() -> Unit = `$composer`.cache(`$composer`.changed(accountsState)) {
                        { stateCopy.value = accountsState.enterprise }
                    }
                    `$composer`.endReplaceGroup()
                    // Relaunches when enterprise or the lambda changes, writing the new value into
                    // the copy after composition; for example, a change from value A to value B
                    // updates stateCopy to B once the effect runs.
                    LaunchedEffect(enterprise, syncEnterprise, `$composer`, 0)
                    FadeInOut(accountsState.jetBrainsAccount != null, null, defaultVerticalExpandTransition, defaultVerticalShrinkTransition, null, null,
                        rememberComposableLambda(-1992578494, true, JetBrainsAccountFadeContent(accountsState, accounts), `$composer`, 54), `$composer`, 1572864, 50)
                }
                
                `$composer`.endReplaceGroup()
                `$composer`.startReplaceGroup(-961119713)
                val aboutEnvironment = settingsOf(settings).aboutEnvironment
                if (aboutEnvironment != null) {
                    `$composer`.startReplaceGroup(1372538759)
                    // The click handler is cached per model instance and rebuilt only when a
                    // different model is passed.
                    val onClick = `$composer`.cache(`$composer`.changedInstance(model)) {
                        AboutEnvironmentClick(model)
                    }
                    `$composer`.endReplaceGroup()
                    AboutEnvironmentCard(aboutEnvironment, onClick, `$composer`, 0)
                }
                
                `$composer`.endReplaceGroup()
            }
            
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-961114589)
            // Shown independently of the settings and self-update models; it needs only the
            // dev-environment model and its information to be non-null.
            val info = devEnvironmentViewModel?.additionalInformation
            if (info != null) {
                AdditionalEnvironmentInformationSection(info, `$composer`, 0)
            }
            
            `$composer`.endReplaceGroup()
            if (model != null && selfUpdateModel != null) {
                // Collects the same settings flow again in this separate block, alongside the
                // self-update state that the appearance section needs.
                val settings = model.state.collectAsState(null, `$composer`, 0, 1)
                val selfUpdates = selfUpdateModel.state.collectAsState(null, `$composer`, 0, 1)
                `$composer`.startReplaceGroup(-961103335)
                val appearance = model.appearance
                val appearanceState = settingsOf(settings).appearance
                // Both the model part and its state must be non-null; the advanced state is passed
                // along even if it is null.
                if (appearance != null && appearanceState != null) {
                    AppearanceBehaviorSection(appearanceState,
                        appearance,
                        settingsOf(settings).advanced,
                        selfUpdatesOf(selfUpdates),
                        selfUpdateModel,
                        `$composer`, 0)
                }
                
                `$composer`.endReplaceGroup()
                `$composer`.startReplaceGroup(-961091184)
                val tools = settingsOf(settings).tools
                if (tools != null) {
                    val toolsModel = model.tools
                    // Expanded if either flag is true; for example, global false and local true
                    // gives true, so the section is open.
                    val isToolsExpanded = toolsExpandedGlobalState.value || toolsExpandedLocalState.value
                    `$composer`.startReplaceGroup(1372571213)
                    // Cached on the global state object and the model instance; the local state is
                    // read inside at click time, not captured by value.
                    val onToolsExpandClick: () -> Unit = `$composer`.cache(
                        `$composer`.changed(toolsExpandedGlobalState) or `$composer`.changedInstance(model)
                    ) {
                        {
                            // Recomputes from the current flag values at click time instead of
                            // using isToolsExpanded from composition, so a stale render does not
                            // invert the toggle.
                            val toolsSectionExpanded =
                                toolsExpandedGlobalState.value || toolsExpandedLocalState.value
                            
                            // The expand event is reported only when opening, not when collapsing.
                            if (!toolsSectionExpanded) {
                                model.tools.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                            }
                            
                            // Both flags are set to the same value, so after a click they agree;
                            // for example, global false and local true becomes both false.
                            toolsExpandedGlobalState.value = !toolsSectionExpanded
                            toolsExpandedLocalState.value = !toolsSectionExpanded
                        }
                    }
                    `$composer`.endReplaceGroup()
                    ToolsSection(tools,
                        toolsModel,
                        onToolsExpandClick,
                        isToolsExpanded,
                        `$composer`,
                        0,
                        0,
                    )
                }
                
                `$composer`.endReplaceGroup()
                `$composer`.startReplaceGroup(-961071376)
                val proxy = settingsOf(settings).proxy
                if (proxy != null) {
                    val proxyModel = model.proxy
                    // Uses the same either-flag rule and toggle logic as the tools section,
                    // applied to the proxy flags and proxy model.
                    val isProxyExpanded = proxyExpandedGlobalState.value || proxyExpandedLocalState.value
                    `$composer`.startReplaceGroup(1372591021)
                    val onProxyExpandClick: () -> Unit = `$composer`.cache(
                        `$composer`.changed(proxyExpandedGlobalState) or `$composer`.changedInstance(model)
                    ) {
                        {
                            val proxySectionExpanded =
                                proxyExpandedGlobalState.value || proxyExpandedLocalState.value
                            
                            // The proxy expand event is sent only on the opening transition.
                            if (!proxySectionExpanded) {
                                model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                            }
                            
                            proxyExpandedGlobalState.value = !proxySectionExpanded
                            proxyExpandedLocalState.value = !proxySectionExpanded
                        }
                    }
                    `$composer`.endReplaceGroup()
                    ProxySection(proxy,
                        proxyModel,
                        onProxyExpandClick,
                        isProxyExpanded,
                        `$composer`,
                        0,
                        0,
                    )
                }
                
                `$composer`.endReplaceGroup()
                `$composer`.startReplaceGroup(-961052064)
                val advanced = settingsOf(settings).advanced
                if (advanced != null) {
                    // Rendered from the advanced state alone; the model part is passed without a
                    // null check.
                    AdvancedSection(advanced, model.advanced, `$composer`, 0)
                }
                
                `$composer`.endReplaceGroup()
                `$composer`.startReplaceGroup(-961048098)
                val internal = model.internal
                val internalState = settingsOf(settings).internal
                // The internal section appears only when both the model part and the state part
                // exist.
                if (internal != null && internalState != null) {
                    InternalSection(internalState,
                        internal, `$composer`, 0)
                }
                
                `$composer`.endReplaceGroup()
            }
            
            // Closes the trace section opened at the start of this run, only while tracing is
            // active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
    
}

/**
 * Reads the current value; a read during composition subscribes this scope to later changes.
 */
private fun settingsOf(settings: State<SettingsViewState>): SettingsViewState = settings.value

/**
 * Unwraps the collected self-update state in the same way, for the appearance section.
 */
private fun selfUpdatesOf(selfUpdates: State<SelfUpdateViewState>): SelfUpdateViewState = selfUpdates.value
