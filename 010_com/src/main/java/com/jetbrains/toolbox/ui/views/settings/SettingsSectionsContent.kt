/*
 * Draws the body of the settings page in a fixed order: app card, accounts, appearance and
 * behavior, tools, proxy, advanced and internal. Each section takes its state from the settings
 * State and its handlers from SettingsViewModel. A section is drawn only when its pieces are
 * non-null. Tools and proxy expansion each rest on a pair of global and local Boolean states. A
 * section counts as expanded when either flag is true, and its click handler writes both flags
 * together. Reading settings.value and selfUpdates.value inside invoke ties this body to changes
 * in those states.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.formField
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparatorDefaultPadding as ViewDelimiterDefaultPadding
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

internal class SettingsSectionsContent(
    private val model: SettingsViewModel,
    private val settings: State<SettingsViewState>,
    private val selfUpdates: State<SelfUpdateViewState>,
    private val selfUpdateModel: SelfUpdateViewModel,
    private val toolsExpandedGlobalState: MutableState<Boolean>,
    private val toolsExpandedLocalState: MutableState<Boolean>,
    private val proxyExpandedGlobalState: MutableState<Boolean>,
    private val proxyExpandedLocalState: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Full composition happens unless the change flags show nothing changed and the composer
        // is skipping.
        if ((changed and 11) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1078206894, changed, -1, "com.jetbrains.toolbox.ui.views.settings.Settings.<anonymous>.<anonymous>.<anonymous> (Settings.kt:128)")
            }

            // Each conditional block sits in its own replaceable group with a distinct key, so the
            // composer can tell the blocks apart when one appears or disappears. Every start must
            // be matched by its end.
            composer.startReplaceableGroup(-63114532)
            val appVersion = this.settings.value.appVersion
            // With no app version, both the app card and its following separator are left out.
            if (appVersion != null) {
                AppCard(
                    appVersion,
                    this.selfUpdates.value,
                    null,
                    OpenAppCardAction(this.model),
                    composer,
                    0,
                    4
                )
                // The separator is inset by the app horizontal padding on both sides and takes
                // only the top value of the default padding. The bottom is left at zero.
                ViewDelimiter(
                    PaddingValues(
                        start = APP_HORIZONTAL_PADDING,
                        top = ViewDelimiterDefaultPadding.calculateTopPadding(),
                        end = APP_HORIZONTAL_PADDING
                    ),
                    composer,
                    0,
                    0
                )
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(-63113964)
            val accountsModel = this.model.accounts
            val accountsState = this.settings.value.accounts
            // Accounts need both the model and the state; if either is null, the fade block, the
            // account card and the delimiter are all skipped.
            if (accountsModel != null && accountsState != null) {
                // The enterprise content fades in with a vertical expand whenever
                // accountsState.enterprise is non-null, and shrinks away when it turns null.
                FadeInOut(
                    accountsState.enterprise != null,
                    null,
                    defaultVerticalExpandTransition,
                    defaultVerticalShrinkTransition,
                    null,
                    null,
                    composableLambda(
                        composer,
                        2018543895,
                        true,
                        AccountsTransitionContent(accountsState, accountsModel)
                    ),
                    composer,
                    1572864,
                    50
                )
                // The JetBrains account card is tagged as the Account form field through
                // formField, so it takes part in the form field highlighting.
                AccountCard(
                    accountsState.jetBrainsAccount,
                    accountsModel,
                    Modifier.formField(FormFields.Account),
                    composer,
                    72,
                    0
                )
                AccountDelimiter(composer, 0)
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(-63112612)
            val appearanceModel = this.model.appearance
            val appearanceState = this.settings.value.appearance
            // The appearance section also receives the self-update state and model, because it
            // draws behavior options tied to self-update.
            if (appearanceModel != null && appearanceState != null) {
                AppearanceBehaviorSection(
                    appearanceState,
                    appearanceModel,
                    this.selfUpdates.value,
                    this.selfUpdateModel,
                    composer,
                    4160
                )
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(-63112247)
            val toolsState = this.settings.value.tools
            // The tools section is drawn whenever its state exists; its model is read directly
            // from model.tools.
            if (toolsState != null) {
                val toolsModel = this.model.tools
                val toolsGlobal = this.toolsExpandedGlobalState
                val toolsLocal = this.toolsExpandedLocalState
                ToolsSection(
                    toolsState,
                    toolsModel,
                    object : Function0<Unit> {
                        // Toggles the section in both the global and the local expanded state
                        override fun invoke() {
                            // Example: global true and local false counts as expanded, so the
                            // click collapses the section and sets both flags to false.
                            val isSectionExpanded = toolsGlobal.value ||
                                    toolsLocal.value
                            // The expand is reported to onSectionExpand, tagged as a mouse action,
                            // only on a collapsed-to-expanded click; collapsing reports nothing.
                            if (!isSectionExpanded) {
                                model.tools.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                            }
                            // Both flags receive the same value, so after any click they agree,
                            // even if only one was true before.
                            toolsGlobal.value = !isSectionExpanded
                            toolsLocal.value = !isSectionExpanded
                        }
                    },
                    (toolsGlobal.value || toolsLocal.value),
                    composer,
                    64,
                    0
                )
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(-63111538)
            val proxyModel = this.model.proxy
            val proxyState = this.settings.value.proxy
            // The proxy section needs both the model and the state, and its handler uses this
            // non-null proxyModel captured here.
            if (proxyModel != null && proxyState != null) {
                val proxyGlobal = this.proxyExpandedGlobalState
                val proxyLocal = this.proxyExpandedLocalState
                ProxySection(
                    proxyState,
                    proxyModel,
                    object : Function0<Unit> {
                        override fun invoke() {
                            // Same toggle rule as tools: if both flags are false, the click
                            // reports the expand and sets both flags to true; otherwise it sets
                            // both to false.
                            val isSectionExpanded = proxyGlobal.value ||
                                    proxyLocal.value
                            if (!isSectionExpanded) {
                                proxyModel.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                            }
                            proxyGlobal.value = !isSectionExpanded
                            proxyLocal.value = !isSectionExpanded
                        }
                    },
                    (proxyGlobal.value || proxyLocal.value),
                    composer,
                    72,
                    0
                )
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(-63110806)
            val advancedModel = this.model.advanced
            val advancedState = this.settings.value.advanced
            // The advanced section is drawn only when both its model and its state are present.
            if (advancedModel != null && advancedState != null) {
                AdvancedSection(
                    advancedState,
                    advancedModel,
                    composer,
                    64
                )
            }
            composer.endReplaceableGroup()

            // The internal section is also drawn only when both its model and its state are
            // non-null.
            val internalModel = this.model.internal
            val internalState = this.settings.value.internal
            if (internalModel != null && internalState != null) {
                InternalSection(
                    internalState,
                    internalModel,
                    composer,
                    64
                )
            }

            // Closes the trace event opened at the start of the body, but only while tracing is
            // active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipped case: the previously composed sections remain as they were.
            composer.skipToGroupEnd()
        }
    }
}
