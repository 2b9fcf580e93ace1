/*
 * Builds the About section of the settings screen in Compose: AboutApp puts a scrollable body of
 * product links above a footer. Each link in the body first reports a category string to the
 * SettingsViewModel.About model through onLinkClick. The footer's open-source link calls the model
 * and then navigates to the third-party screen. CollectAllLogsLink hands the model's
 * log-collection handler to LinkWithLoader, which keeps the returned Job in state and shows a
 * loader until that job ends.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.HomepageLink
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewBodyLayout
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewFooter
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import kotlinx.coroutines.Job

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun AboutApp(updates: SelfUpdateViewState, model: SettingsViewModel.About) {

    // Read once here and captured by the body lambda, so every label below uses the same
    // translator.
    val translator = LocalI18n.current

    IslandViewBodyLayout(
        body = {
            ScrollableColumn(padding = PaddingValues(2.5.unit)) {
                // The trailing lambda holding the links below is the last argument to
                // AboutAppContent, together with the model, update state and translator.
                AboutAppContent(model, updates, translator) {
                    val toolbox = WellKnownApplications.toolbox
                    HomepageLink(
                        productInfo = toolbox,
                        name = "Toolbox App",
                        url = translator.tr("https://jb.gg/toolbox-app"),
                        onClick = remember(model) {
                            { model.onLinkClick("homepage") }
                        }
                    )
                    ToolLink(
                        link = ProductOverviewAdditionalLink("documentation", translator.tr("FAQ"), "https://links.example/toolbox-app-faq"),
                        onClick = remember(model) {
                            { model.onLinkClick("documentation") }
                        }
                    )
                    // Uses the same "documentation" category as the FAQ link, so the model cannot
                    // tell these two clicks apart.
                    ToolLink(
                        link = ProductOverviewAdditionalLink("documentation", translator.tr("Keyboard navigation"), "https://links.example/toolbox-app-shortcuts"),
                        onClick = remember(model) {
                            { model.onLinkClick("documentation") }
                        }
                    )
                    ToolLink(
                        link = ProductOverviewAdditionalLink(
                            "blog", translator.tr("Blog and social media"), "https://links.example/toolbox-app-social",
                        ),
                        onClick = remember(model) {
                            { model.onLinkClick("blog") }
                        }
                    )
                    ToolLink(
                        link = ProductOverviewAdditionalLink(
                            "issuetracker", translator.tr("Report an issue"), REPORT_ISSUE_URL
                        ),
                        onClick = remember(model) {
                            { model.onLinkClick("issuetracker") }
                        }
                    )
                }
            }
        },
        footer = {
            AboutAppFooter(model)
        }
    )
}

@Composable
private fun AboutAppFooter(
    model: SettingsViewModel.About
) {
    val navigator = LocalNavigator.current
    val translator = LocalI18n.current

    IslandViewFooter {

        WithContentColor(CrystalPalette.General.secondaryText) {
            Column {
                TaggedText(
                    translator.tr("Powered by [link]open-source software[/link]"),
                    onLinkClick = remember(model, navigator) {
                        { _: String ->
                            model.onThirdPartyLinkClick()
                            // The model is notified before navigation starts.
                            navigator.navigate(Screen.ThirdParty)
                        }
                    }
                )

                Spacer(Modifier.height(0.5.unit))

                // The year range ends at Build.buildYear, so the upper year is fixed at build
                // time, not read from the clock.
                Text("Copyright \u00a9 2016-${Build.buildYear} Example Software Ltd.")
            }
        }
    }
}


@Composable
internal fun CollectAllLogsLink(model: SettingsViewModel.About) {
    val translator = LocalI18n.current

    LinkWithLoader(
        translator.tr("Collect logs and diagnostic data"),
        translator.tr("Collecting logs and diagnostic data\u2026"),
        remember(model) { model::onCollectLogFilesClick }
    )
}

// Shows a loader instead of the link while the job started by the click is running.
@Composable
private fun LinkWithLoader(text: String, textOnLoading: String, onClick: () -> Job?) {
    // A null value means idle, and the link is shown. A non-null value means a job is running, and
    // the loader is shown.
    var loaderJob by remember { mutableStateOf<Job?>(null) }
    // A local copy is needed because a delegated property cannot be smart-cast to non-null.
    val job = loaderJob

    if (job != null) {
        // join suspends until the job completes, fails or is cancelled, and then the link comes
        // back. If the loader leaves composition, only this effect is cancelled, not the job.
        LaunchedEffect(job) {
            job.join()
            loaderJob = null
        }

        val linkStyle = LocalLinkStyle.current

        Loader(color = linkStyle.color.current) {
            Text(textOnLoading, color = linkStyle.color.current)
        }
    } else {
        // If onClick returns null, loaderJob stays null and the link remains. A returned Job
        // switches this composable to the loader on the next recomposition.
        Link(text, onClick = remember(onClick) { { loaderJob = onClick() } })
    }
}
