/*
 * Renders a collapsible "Internal" settings section made of boolean toggles and debug action
 * links. The current settings are collected as Compose state, so each toggle displays the stored
 * value. Each setter writes a modified copy back through the settings manager, which triggers
 * recomposition. Expanding the section logs a statistics counter event. The staging toggle appears
 * only for internal accounts. Long-running work goes either to the application manager's scope or
 * to a scope tied to this composition.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Composable
fun InternalSection() {
    val accountManager = LocalAccountManager.current
    val account = accountManager.jba.activeAccount.value
    // With no active account, or a non-internal one, this is false and the staging toggle below is
    // never composed.
    val isJBInternal = account?.isInternal() ?: false

    val applicationManager = LocalApplicationManager.current
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val snackbarManager = LocalSnackbarManager.current

    // collectAsState subscribes to the settings flow, so every update made by the setters below
    // recomposes this section with fresh getter values.
    val settings by settingsManager.settings.collectAsState()

    // Jobs launched from this scope are cancelled when the section leaves the composition, unlike
    // work started through applicationManager.launch.
    val coroutineScope = rememberCoroutineScope()
    CollapsibleSection("Internal",
        logStat = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                action = FusEnums.UIAction.EXPAND_SECTION
                generator = FusEnums.UIGenerator.MOUSE
                section = FusEnums.SelfSettingsSection.INTERNAL
            }
        }) {
        // The setter uses MutableStateFlow.update, which retries its copy-and-replace until no
        // concurrent write intervenes, so other settings changed at the same time are kept.
        val windowMode = settings.ui.windowMode
        BooleanPreference(
            name = "Window mode",
            getter = windowMode,
            setter = { newValue ->
                settingsManager.settings.update { current ->
                    current.copy(
                        ui = current.ui.copy(windowMode = newValue)
                    )
                }
            }
        )
        if (isJBInternal) {
            // The flag is persisted first, and only then is the reload launched. The reload runs
            // on the application manager rather than the composition scope, so it is not tied to
            // this section staying composed.
            val useStaging = settings.`internal`.useStaging
            BooleanPreference(
                name = "Use staging server",
                getter = useStaging,
                setter = { newValue: Boolean ->
                    settingsManager.updateInternalSettings {
                        // updateInternalSettings receives the current internal settings and stores
                        // the returned copy, so only useStaging changes here.
                        it.copy(useStaging = newValue)
                    }
                    applicationManager.launch { reloadAfterStagingChange(applicationManager) }
                })
        }
        val exceptionAnalyzer = settings.`internal`.exceptionAnalyzer
        BooleanPreference(
            name = "Enable Exception Submitter",
            getter = exceptionAnalyzer,
            setter = { newValue: Boolean ->
                settingsManager.updateInternalSettings { settings ->
                    settings.copy(
                        exceptionAnalyzer = newValue
                    )
                }
            }
        )
        // Like the other internal flags, this changes one field and leaves the rest of the
        // internal settings as they were.
        val showHiddenTools = settings.`internal`.showHiddenTools
        BooleanPreference(
            name = "Show hidden tools",
            getter = showHiddenTools,
            setter = { newValue ->
                settingsManager.updateInternalSettings {
                    it.copy(
                        showHiddenTools = newValue
                    )
                }
            },
            helpMessage = {
                TextWithLinksComposable("Show Community, Core and Early Access tools")
            }
        )
        val browserIntegration = settings.`internal`.browserIntegration
        BooleanPreference(
            name = "Register Toolbox App in browsers",
            getter = browserIntegration,
            setter = { newValue ->
                settingsManager.updateInternalSettings {
                    it.copy(browserIntegration = newValue)
                }
            },
            helpMessage = { TextWithLinksComposable("Enable browser links redirection to the Toolbox app") }
        )

        // Start and end paddings depend on layout direction, so they are resolved here. This first
        // action field keeps the default start, end and bottom paddings and only sets its top
        // padding to 13dp.
        val layoutDirection = LocalLayoutDirection.current
        Field(
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultFieldPaddings.calculateBottomPadding()
            ),
            action = {
                LinkButton(
                    text = "Test What's new…",
                    onClick = { navigator.navigate(Screen.TestWhatsNew()) }
                )
            }
        )
        // The throw runs on the application manager's scope rather than in the click handler
        // itself.
        Field(action = {
            LinkButton(
                text = "Throw Exception",
                onClick = { applicationManager.launch { throwTestException() } }
            )
        })
        // Runs in the composition scope, so it is cancelled if the section leaves the composition
        // before it finishes.
        Field(action = {
            LinkButton(
                text = "Show unsent statistics…",
                onClick = { coroutineScope.launch { showUnsentStatistics(statisticsManager) } }
            )
        })
        // The hint fades in only while statistics collection is disabled. It explains why a forced
        // submit would find nothing to send, while the button itself stays clickable either way.
        Field(helpMessage = {
            FastFadeInOut(
                expanded = !settings.statistics.enabled,
                enterTransition = fastVerticalExpandTransition,
                exitTransition = fastVerticalShrinkTransition
            ) {
                TextWithLinksComposable("There are no statistics to submit: enable statistics collection to record information.")
            }

        }, action = {
            LinkButton(
                text = "Force submit statistics",
                onClick = { coroutineScope.launch { forceSubmitStatistics(statisticsManager, snackbarManager) } }
            )
        })
    }
}
