package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.platform.navigation.requestMainWindowNavigation
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.ui.widget.components.WidgetOnboardingActionButton
import com.jetbrains.toolbox.ui.widget.registry.WidgetOnboardingActionEntity
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionScope
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Runs block while the internal "academy_tab" setting is on; turning it off cancels block.
private fun CoroutineScope.whileAcademyTabEnabled(settingsManager: SettingsManager, block: suspend () -> Unit) {
    launch {
        settingsManager.settings.map { it.internal.academyTab }.distinctUntilChanged().collectLatest { enabled ->
            if (enabled) block()
        }
    }
}

/** The learn sidebar item, which opens the "learn" screen, exists while the academy tab is enabled. */
fun initLearnUi(scope: CoroutineScope, settingsManager: SettingsManager) {
    scope.whileAcademyTabEnabled(settingsManager) {
        change { SidebarItemEntity.new("Learn", AcademyImageKeys.Learn.uiImage, "learn") }.useEntity { awaitCancellation() }
    }
}

/** The widget's "Learn" onboarding action exists while the academy tab is enabled. */
fun registerLearnOnboardingAction(scope: CoroutineScope, settingsManager: SettingsManager) {
    scope.whileAcademyTabEnabled(settingsManager) {
        change { WidgetOnboardingActionEntity.register(this, "learn", 30, LearnOnboardingRenderer) }.useEntity { awaitCancellation() }
    }
}

/** The onboarding button that asks the main window to open the learn screen. */
private object LearnOnboardingRenderer : WidgetOnboardingActionRenderer {
    @Composable
    override fun WidgetOnboardingActionScope.render() {
        WidgetOnboardingActionButton(onClick = changeDatabase { requestMainWindowNavigation("learn") }) {
            Text(LocalI18n.current.tr("Learn"))
        }
    }
}
