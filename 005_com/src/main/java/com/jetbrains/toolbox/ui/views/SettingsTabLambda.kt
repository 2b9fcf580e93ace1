/*
 * Builds the Settings tab body. The outer composable lays out an Island with zero padding. An
 * anonymous BoxScope lambda inside it calls SettingsTab with the environment view model, the
 * highlight state, and the settings and self-update model states. The inner content is an object
 * expression declared in place, so it reads the four fields of the enclosing instance directly
 * rather than receiving copies through a constructor.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * All four values are fixed at construction. The two model holders are passed along as State
 * objects, so SettingsTab receives the holders rather than a snapshot of their values.
 */
internal class SettingsTabLambda(
    private val environmentViewModel: DevEnvironmentViewModel,
    private val highlightedElement: MutableState<HighlightTarget>,
    private val settingsModelState: State<SettingsViewModel>,
    private val selfUpdatesModelState: State<SelfUpdateViewModel>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C293@13348L43,293@13314L77:GatewayEnvironmentView.kt#ikvrdg")
        if (composer.shouldExecute((changed and 0x3) != 2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                        -486439500, changed, -1, "com.jetbrains.toolbox.ui.views.GatewayEnvironmentView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatewayEnvironmentView.kt:293)"
                )
            }
            // The content lambda is remembered by the composer under its own key, which is the
            // same number its traceEventStart reports.
            Island(
                    null, PaddingValues(horizontal = 0.dp, vertical = 0.dp), null, null, Color.Unspecified, rememberComposableLambda(-427549962, true, object : Function3<BoxScope, Composer, Int, Unit> {
                        override fun invoke(boxScope: BoxScope, innerComposer: Composer, innerChanged: Int) {
                            sourceInformation(innerComposer, "C294@13364L13:GatewayEnvironmentView.kt#ikvrdg")
                            // The skip decision uses innerComposer and innerChanged rather than
                            // the outer composer and changed, so it depends only on what Island
                            // passes when it invokes the content.
                            if (innerComposer.shouldExecute((innerChanged and 0x11) != 16, innerChanged and 0x1)) {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                            -427549962, innerChanged, -1, "com.jetbrains.toolbox.ui.views.GatewayEnvironmentView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatewayEnvironmentView.kt:294)"
                                    )
                                }
                                SettingsTab(
                                        environmentViewModel, highlightedElement, settingsModelState, selfUpdatesModelState, innerComposer, 0
                                )
                                if (isTraceInProgress()) {
                                    traceEventEnd()
                                }
                            } else {
                                // Skipping here leaves the previous SettingsTab output in place
                                // without calling SettingsTab again.
                                innerComposer.skipToGroupEnd()
                            }
                        }
                    }, composer, 54), composer, 196656, 29
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
