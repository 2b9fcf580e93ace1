package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.app.daemon.shared.DaemonPaths
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.troubleshooting.UploadFileService
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.HomepageLink
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewBodyLayout
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewFooter
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.page.components.PageSection
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import java.nio.file.Files
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import okio.Path.Companion.toOkioPath
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.LoaderGap as loaderGap
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Vertical gap between the entries inside each page section of AboutAppContent.
 */
private val AboutSectionGap = 1.5.unit
/**
 * Status shown until a daemon check writes a result, and whenever no daemon client exists; it uses
 * the Inactive environment colours, an offline icon and no spinner.
 */
private val unknownDaemonStatus = ConnectionStatus(
    textColor = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(),
    background = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(),
    description = trl("Unknown"),
    icon = EnvironmentStateIcons.Offline,
    isSpinning = false
)

/**
 * Status with the Active environment colours and icon, visible across the module rather than
 * private to this file.
 */
internal val activeDaemonStatus =
    ConnectionStatus(
        textColor = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor.toThemeColor(),
        background = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor.toThemeColor(),
        description = trl("Active"),
        icon = EnvironmentStateIcons.Active,
        isSpinning = false
    )

/**
 * Island variant: a scrolling body with the footer placed below it by IslandViewBodyLayout.
 */
@Composable
fun AboutApp(
    updates: SelfUpdateViewState,
    model: SettingsViewModel.About,
    localLogCollector: LocalLogCollector,
    uploadFileService: UploadFileService,
) {
    // Built once here and handed to AboutToolLinks, so the island list and its report link share
    // one remembered handler.
    val onReportIssueClick = rememberReportIssueAction(
        model = model,
        localLogCollector = localLogCollector,
        uploadFileService = uploadFileService
    )

    IslandViewBodyLayout(
        body = {
            ScrollableColumn(
                paddingValues = PaddingValues(2.5.unit)
            ) {
                // In this layout, a click on the card content copies the version through the view
                // model.
                AppCard(
                    model.state,
                    updates,
                    content = model::onCopyVersionClick
                )
                ViewSeparator()
                CollectAllLogsLink(model)
                // collectAsState subscribes to the settings flow, so toggling the internal flag
                // recomposes and adds or drops the daemon block while the view is open.
                val settingsManager = LocalSettingsManager.current
                val settingsState by settingsManager.settings.collectAsState()
                if (settingsState.internal.enabled) {
                    // The separator sits inside the condition, so hiding the daemon block leaves
                    // no doubled separator.
                    ViewSeparator()
                    DaemonStatus()
                }
                ViewSeparator()
                AboutToolLinks(model, onReportIssueClick)
            }
        },
        footer = { AboutAppFooter(model) }
    )
}

/**
 * Page variant, written as a ColumnScope extension so its sections stack in the caller's column;
 * it draws no footer, and callers pair it with AboutAppPageFooter.
 */
@Composable
fun ColumnScope.AboutAppContent(
    updates: SelfUpdateViewState,
    model: SettingsViewModel.About,
    localLogCollector: LocalLogCollector,
    uploadFileService: UploadFileService,
) {
    val i18n = LocalI18n.current
    val onReportIssueClick = rememberReportIssueAction(
        model = model,
        localLogCollector = localLogCollector,
        uploadFileService = uploadFileService
    )

    PageSection {
        // Unlike AboutApp, the card gets no content callback here.
        AppCard(model.state, updates)
    }

    PageSection({
        Text(i18n.tr("Logs and diagnostics"))
    }) {
        SpacedColumn(verticalGap = AboutSectionGap) {
            val settingsManager = LocalSettingsManager.current
            val settingsState by settingsManager.settings.collectAsState()
            // In this layout the daemon block comes first, with a separator below it rather than
            // above.
            if (settingsState.internal.enabled) {
                DaemonStatus()
                ViewSeparator(PaddingValues())
            }
            CollectAllLogsLink(model)
            Link(i18n.tr("View logs"), onClick = model::onShowLogFilesClick)
        }
    }

    PageSection({
        Text(i18n.tr("Support"))
    }) {
        SpacedColumn(verticalGap = AboutSectionGap) {
            // No onClick is given, so HelpLink falls back to model.onLinkClick with this linkType;
            // the url passes through tr, so a translation can supply its own target.
            HelpLink(
                model,
                text = i18n.tr("FAQ"),
                url = i18n.tr("https://jb.gg/toolbox-app-faq"),
                icon = GenericImageKeys.Faq,
                linkType = "documentation",
            )
            // With a null url the link has no href and only runs onReportIssueClick, which reports
            // the issuetracker type itself.
            HelpLink(
                model,
                text = i18n.tr("Report an issue"),
                url = null,
                icon = GenericImageKeys.Report,
                linkType = "issuetracker",
                onClick = onReportIssueClick,
            )
        }
    }

    PageSection({ Text(i18n.tr("Resources")) }) {
        SpacedColumn(verticalGap = AboutSectionGap) {
            HelpLink(
                model,
                text = i18n.tr("{{appName}} homepage", "appName" to "Toolbox App"),
                url = i18n.tr("https://jb.gg/toolbox-app"),
                icon = GenericImageKeys.HomeFolder,
                linkType = "homepage",
            )
            HelpLink(
                model,
                text = i18n.tr("Keyboard navigation"),
                url = i18n.tr("https://jb.gg/toolbox-app-shortcuts"),
                icon = GenericImageKeys.Keyboard,
                linkType = "documentation",
            )
            HelpLink(
                model,
                text = i18n.tr("Blog"),
                url = i18n.tr("https://jb.gg/toolbox-app-social"),
                icon = GenericImageKeys.UserGroup,
                linkType = "blog",
            )
        }
    }
}

/**
 * Shared link for the page sections; with unsafe set, the ambient link style is copied with a red
 * status colour, otherwise it is used unchanged.
 */
@Composable
private fun HelpLink(
    model: SettingsViewModel.About,
    text: String,
    url: String?,
    icon: ImageKey,
    linkType: String,
    unsafe: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val style = if (unsafe) {
        LocalLinkStyle.current.copy(statusColor = CrystalPalette.Statuses.redText)
    } else {
        LocalLinkStyle.current
    }

    Link(
        text = text,
        href = url,
        iconKey = icon,
        iconGap = 2.unit,
        iconColor = CrystalPalette.General.secondaryIcon.current,
        style = style,
        textUnderline = true,
        onClick = onClick ?: {
            model.onLinkClick(linkType)
        }
    )
}

@Composable
private fun AboutToolLinks(model: SettingsViewModel.About, onReportIssueClick: () -> Unit) {
    val i18n = LocalI18n.current
    ToolLinksList {
        HomepageLink(
            tool = WellKnownApplications.toolbox,
            name = "Toolbox App",
            displayUrl = i18n.tr("https://jb.gg/toolbox-app"),
            onClick = {
                model.onLinkClick("homepage")
            }
        )
        ToolLink(
            link = ProductOverviewAdditionalLink(
                type = "documentation",
                name = i18n.tr("FAQ"),
                displayUrl = "https://help.example/faq",
            ),
            onClick = {
                model.onLinkClick("documentation")
            }
        )
        ToolLink(
            link = ProductOverviewAdditionalLink(
                type = "documentation",
                name = i18n.tr("Keyboard navigation"),
                displayUrl = "https://help.example/shortcuts",
            ),
            onClick = {
                model.onLinkClick("documentation")
            }
        )
        ToolLink(
            link = ProductOverviewAdditionalLink(
                type = "blog",
                name = i18n.tr("Blog and social media"),
                displayUrl = "https://help.example/social",
            ),
            onClick = {
                model.onLinkClick("blog")
            },
        )
        // Uses the shared report-issue handler instead of model.onLinkClick, because that handler
        // already records issuetracker.
        Link(
            text = i18n.tr("Report an issue"),
            iconKey = GenericImageKeys.IssueTracker,
            iconGap = 2.unit,
            textUnderline = true,
            onClick = onReportIssueClick,
        )
    }
}

/**
 * run gives an expression body in which composition locals can be read before remember builds the
 * handler, which is a () -> Unit.
 */
@Composable
private fun rememberReportIssueAction(
    model: SettingsViewModel.About,
    localLogCollector: LocalLogCollector,
    uploadFileService: UploadFileService,
) = run {
    val coroutineScope = LocalAppCoroutineScope.current
    // Null when the holder has no instance; the null goes through to reportIssue unchanged, and
    // since it is a remember key, a different client yields a new handler.
    val daemonClient = DaemonClientHolder.singleOrNull()?.daemonClient
    val osIntegrationManager = LocalOsIntegration.current

    // Every captured value is also a key, so the handler is rebuilt whenever any of them changes
    // instead of keeping stale ones.
    remember(model, localLogCollector, uploadFileService, coroutineScope, daemonClient, osIntegrationManager) {
        {
            model.onLinkClick("issuetracker")
            // The launch is not awaited and its Job is dropped, so the handler returns at once and
            // repeated clicks can start reports that overlap.
            coroutineScope.launch {
                reportIssue(
                    daemonClient = daemonClient,
                    localLogCollector = localLogCollector,
                    uploadFileService = uploadFileService,
                    osIntegrationManager = osIntegrationManager,
                    model = model,
                )
            }
            // Without this the lambda would end with the Job from launch and be typed () -> Job
            // rather than () -> Unit.
            Unit
        }
    }
}

@Composable
private fun AboutAppFooter(model: SettingsViewModel.About) {
    IslandViewFooter {
        AboutFooterContent(model)
    }
}

/**
 * For page hosts that place the footer themselves, without the island footer wrapper.
 */
@Composable
fun AboutAppPageFooter(model: SettingsViewModel.About) {
    AboutFooterContent(model)
}

@Composable
private fun AboutFooterContent(model: SettingsViewModel.About) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The year comes from the build date in the system time zone, so a build made near midnight on
    // New Year's Eve can show a different year than in UTC.
    val buildYear = model.state.buildDate.toLocalDateTime(TimeZone.currentSystemDefault()).year

    WithContentColor(CrystalPalette.General.secondaryText) {
        Column {
            // Only the tagged span reacts; a click records the event on the model first and then
            // navigates to the third-party screen.
            TaggedText(
                tag = i18n.tr("Powered by [link]open-source software[/link]"),
                onTagClick = {
                    model.onThirdPartyLinkClick()
                    navigator.navigate(Screen.ThirdParty)
                }
            )
            VSpacer(0.5.unit)
            // The upper year follows the build date, not the current clock.
            Text("Copyright © 2016-$buildYear Example Software s.r.o.")
        }
    }
}

@Composable
private fun DaemonStatus() {
    val i18n = LocalI18n.current
    val daemonClient = DaemonClientHolder.singleOrNull()
    // Both states survive recomposition; the message stays null until a check writes one, and the
    // tooltip then falls back to a fixed text.
    val checkStatusMessage = remember { mutableStateOf<String?>(null) }
    val connectionStatus = remember { mutableStateOf(unknownDaemonStatus) }
    if (daemonClient != null) {
        val rhizomeContext = LocalRhizomeContext.current
        // The API object is created once per client instance and rebuilt only when the client
        // changes.
        val daemonSystemApi =
            remember(daemonClient) { daemonClient.daemonClient.daemonSystemApi() }
        // Keyed on the client, the check restarts only when a different client appears and is
        // cancelled when this composable leaves composition.
        LaunchedEffect(daemonClient) {
            // The check runs with the Rhizome context added to the effect's coroutine context.
            withContext(rhizomeContext) {
                daemonStatusCheck(
                    daemonSystemApi = daemonSystemApi,
                    checkStatusMessage = checkStatusMessage,
                    connectionStatus = connectionStatus
                )
            }
        }
    } else {
        //no daemon client connected
        connectionStatus.value = unknownDaemonStatus
    }

    SpacedColumn(verticalGap = 1.5.unit) {
        SpacedRow(horizontalGap = 1.unit) {
            Text(i18n.tr("JetBrains Daemon"))
            TooltipArea(
                text = checkStatusMessage.value ?: i18n.tr("No details available")
            ) {
                ConnectionStatus(status = connectionStatus.value)
            }
        }

        DaemonLogsLink()
    }
}

@Composable
private fun DaemonLogsLink() {
    val i18n = LocalI18n.current
    val osIntegrationManager = LocalOsIntegration.current
    // Checked once, when the composable first enters composition; a directory created later stays
    // unseen until this composable is composed again.
    val daemonLogsDirExist = remember { Files.exists(DaemonPaths.logDirectory) }

    if (daemonLogsDirExist) {
        Link(i18n.tr("View daemon logs"), onClick = {
            osIntegrationManager.openPath(DaemonPaths.logDirectory.toOkioPath())
        })
    }
}

@Composable
private fun CollectAllLogsLink(model: SettingsViewModel.About) {
    val i18n = LocalI18n.current
    LinkWithLoader(
        i18n.tr("Collect logs and diagnostic data"),
        i18n.tr("Collecting logs and diagnostic data…"),
        model::onCollectLogFilesClick,
    )
}

@Composable
private fun LinkWithLoader(
    text: String,
    textOnLoading: String,
    onClick: () -> Job,
) {
    val job = remember { mutableStateOf<Job?>(null) }
    val jobState = job.value

    LaunchedEffect(jobState) {
        jobState?.let {
            // join returns whether the Job completes, fails or is cancelled, so the loader clears
            // in every case; leaving composition cancels only this wait, not the Job.
            it.join()
            job.value = null
        }
    }

    SpacedRow(horizontalGap = loaderGap, verticalAlignment = Alignment.CenterVertically) {
        val isLoading = jobState != null
        Link(
            if (isLoading) textOnLoading else text,
            enabled = !isLoading,
            onClick = { job.value = onClick() }
        )
        // The loader is shown only while a Job is held in state.
        if (isLoading) {
            Loader()
        }
    }
}
