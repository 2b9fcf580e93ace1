/*
 * Builds the onboarding and agreement screens out of caller-supplied slots, plus the small pieces
 * that fill them. OnboardingLayout splits the page into two halves and stacks the right half's
 * content between weighted spacers. AllowStatsCheckbox shows the statistics flag from the
 * agreement view model's collected state and passes each toggle to that model, so the box changes
 * only when the model emits a new state. EndUserAgreementView gives the agreement text whatever
 * height the back link leaves.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.AppImages
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.EuaText
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit

/**
 * The onboarding page: [leftContent] on the left; on the right the agreement section, the action
 * button under it, and the language and region row at the bottom.
 */
@Composable
fun OnboardingLayout(
    leftContent: @Composable () -> Unit,
    contentTop: @Composable () -> Unit,
    contentButton: @Composable () -> Unit,
    contentBottom: @Composable () -> Unit,
) {
    // Both children have weight 1f, so each half gets the same width of what remains after the
    // 4-unit gap.
    Row(Modifier.fillMaxSize().padding(DefaultViewContentPaddings), horizontalArrangement = Arrangement.spacedBy(4.unit)) {
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) { leftContent() }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // This spacer and the one below share the leftover height equally, so the top content
            // and the button sit centered in the space above contentBottom, which stays at the
            // bottom.
            Spacer(Modifier.weight(1f))
            contentTop()
            Spacer(Modifier.height(2.5.unit))
            contentButton()
            Spacer(Modifier.weight(1f))
            contentBottom()
        }
    }
}

/**
 * The app logo, in the 140 dp square an organization's logo takes on the IDE Services page.
 */
@Composable
fun OnboardingImage() {
    Image(AppImages.appLogo, modifier = Modifier.size(140.dp))
}

@Composable
fun AllowStatsCheckbox(viewModel: EndUserAgreementViewModel) {
    val i18n = LocalI18n.current
    val state by viewModel.state.collectAsState()
    // The label's app name is a fixed string, not taken from the state.
    Checkbox(
        state.statisticsReportingAllowed,
        viewModel::setStatisticsReportingAllowed,
        label = i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App")
    )
}

/**
 * The user agreement text under [backLink].
 */
@Composable
fun EndUserAgreementView(euaText: String, backLink: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(DefaultViewContentPaddings)) {
        backLink()
        // With weight 1f the text takes only the height the back link leaves, so it stays inside
        // the column.
        EuaText(euaText, Modifier.weight(1f))
    }
}
