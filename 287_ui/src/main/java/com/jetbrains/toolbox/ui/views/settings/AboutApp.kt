/*
 * Builds the settings about view in two layouts: AboutApp for an island view with its own footer,
 * and AboutAppContent with AboutAppPageFooter for a page of titled sections. Both layouts use the
 * same pieces: an app card, a log collection link that shows a loader while its job runs, an issue
 * report action built by rememberReportIssueAction, and help links whose clicks are passed to the
 * model by link type. When the internal settings flag is on, a daemon status row is added; it
 * checks the daemon once per client holder and shows the result in a tooltip. Most inputs come
 * from composition locals, so these functions must run in a composition that provides them.
 */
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
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.HomepageLink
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
import org.jetbrains.crystal.LoaderGap
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Spacing between the links of each section in AboutAppContent; DaemonStatus passes the same value
 * directly.
 */
private val AboutSectionGap = 1.5.unit

/**
 * Status shown before any daemon check has produced a result, and whenever no daemon client holder
 * exists, using the Inactive palette colors and the offline icon.
 */
private val unknownDaemonStatus = ConnectionStatus(
    statusColor = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(),
    bgColor = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(),
    statusMessage = trl("Unknown"),
    icon = EnvironmentStateIcons.Offline,
    false
)

/**
 * Counterpart of unknownDaemonStatus, built from the Active palette colors and icon.
 */
internal val activeDaemonStatus = ConnectionStatus(
    statusColor = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor.toThemeColor(),
    bgColor = EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor.toThemeColor(),
    statusMessage = trl("Active"),
    icon = EnvironmentStateIcons.Active,
    false
)

@Composable
fun AboutApp(
    updates: SelfUpdateViewState,
    model: SettingsViewModel.About,
    localLogCollector: LocalLogCollector,
    uploadFileService: UploadFileService
) {
    // The action is remembered with all its inputs as keys, so the body below gets a stable lambda
    // until one of them changes.
    val onReportIssueClick = rememberReportIssueAction(
        model = model,
        localLogCollector = localLogCollector,
        uploadFileService = uploadFileService
    )

    IslandViewBodyLayout(
        body = {
            ScrollableColumn(
                contentPadding = PaddingValues(2.5.unit),
            ) {
                AppCard(
                    model = model.state,
                    updates = updates,
                    onAboutClick = remember(model) { { model.aboutAppCardClick() } },
                )

                ViewSeparator()

                CollectAllLogsLink(model = model)

                // Collected as state, so turning the internal flag on or off recomposes this
                // column and adds or removes the daemon block.
                val settingsState by LocalSettingsManager.current.settings.collectAsState()
                if (settingsState.internal.enabled) {
                    ViewSeparator()

                    DaemonStatus()
                }

                ViewSeparator()

                AboutToolLinks(model = model, onReportIssueClick = onReportIssueClick)
            }
        },
        footer = { AboutAppFooter(model = model) },
    )
}

/**
 * Page layout: four PageSections (app card, logs, support, resources) emitted into the caller's
 * column; the footer is drawn separately by AboutAppPageFooter.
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
        AppCard(
            model = model.state,
            updates = updates,
        )
    }

    PageSection(
        headingContent = { Text(i18n.tr("Logs and diagnostics")) }
    ) {
        // The daemon block comes first and has its own separator with zero padding, so the gap
        // between it and the logs links is set only by AboutSectionGap.
        SpacedColumn(spacing = AboutSectionGap) {
            val settingsState by LocalSettingsManager.current.settings.collectAsState()
            if (settingsState.internal.enabled) {
                DaemonStatus()
                ViewSeparator(
                    padding = PaddingValues()
                )
            }

            CollectAllLogsLink(model = model)

            // Opens logs through the model; unlike CollectAllLogsLink, it has no loader or
            // disabled state.
            Link(
                text = i18n.tr("View logs"),
                onClick = remember(model) { { model.aboutAppViewLogs() } },
            )
        }
    }

    PageSection(
        headingContent = { Text(i18n.tr("Support")) }
    ) {
        SpacedColumn(spacing = AboutSectionGap) {
            HelpLink(
                model = model,
                text = i18n.tr("FAQ"),
                url = i18n.tr("https://jb.gg/toolbox-app-faq"),
                icon = GenericImageKeys.Faq,
                linkType = "documentation",
            )

            // Passes no URL and an explicit onClick, so HelpLink skips its default click handler
            // and the shared report action runs instead.
            HelpLink(
                model = model,
                text = i18n.tr("Report an issue"),
                url = null,
                icon = GenericImageKeys.Report,
                linkType = "issuetracker",
                onClick = onReportIssueClick,
            )
        }
    }

    PageSection(
        headingContent = { Text(i18n.tr("Resources")) }
    ) {
        SpacedColumn(spacing = AboutSectionGap) {
            // The heading text fills the {{appName}} placeholder with the name passed alongside
            // it.
            HelpLink(
                model = model,
                text = i18n.tr("{{appName}} homepage", "appName" to "Toolbox App"),
                url = i18n.tr("https://jb.gg/toolbox-app"),
                icon = GenericImageKeys.HomeFolder,
                linkType = "homepage",
            )

            HelpLink(
                model = model,
                text = i18n.tr("Keyboard navigation"),
                url = i18n.tr("https://jb.gg/toolbox-app-shortcuts"),
                icon = GenericImageKeys.Keyboard,
                linkType = "documentation",
            )

            HelpLink(
                model = model,
                text = i18n.tr("Blog"),
                url = i18n.tr("https://jb.gg/toolbox-app-social"),
                icon = GenericImageKeys.UserGroup,
                linkType = "blog",
            )
        }
    }
}

/**
 * Draws one icon link. When onClick is null, the click reports linkType to the model; the url, if
 * any, is handed to Link as is.
 */
@Composable
private fun HelpLink(
    model: SettingsViewModel.About,
    text: String,
    url: String?,
    icon: ImageKey,
    linkType: String,
    unsafe: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // The unsafe variant keeps the current link style but swaps the hover and pressed colors for
    // the red status colors.
    val style = if (unsafe) {
        LocalLinkStyle.current.copy(
            hoveredColor = CrystalPalette.Statuses.redText,
            pressedColor = CrystalPalette.Statuses.red
        )
    } else {
        LocalLinkStyle.current
    }
    // forceShowIcon together with the 2-unit cap makes every help link show an icon of the same
    // size.
    Link(
        text = text,
        url = url,
        icon = icon,
        iconMaxSize = 2.unit,
        iconColor = CrystalPalette.General.secondaryIcon.current,
        forceShowIcon = true,
        style = style,
        onClick = onClick ?: remember(model, linkType) {
            { model.onLinkClick(linkType) }
        },
    )
}

/**
 * Link list for the island layout. Each click reports its topic to the model, and the last entry
 * delegates to the shared issue-report action.
 */
@Composable
private fun AboutToolLinks(
    model: SettingsViewModel.About,
    onReportIssueClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    ToolLinksList {
        HomepageLink(
            toolId = WellKnownApplications.toolbox,
            displayName = "Toolbox App",
            url = i18n.tr("https://jb.gg/toolbox-app"),
            onClick = remember(model) { { model.onLinkClick("homepage") } }
        )
        ToolLink(
            link = ProductOverviewAdditionalLink(
                topic = "documentation",
                displayName = i18n.tr("FAQ"),
                homepageUrl = "https://links.example/toolbox-app-faq"
            ),
            onClick = remember(model) { { model.onLinkClick("documentation") } }
        )
        ToolLink(
            link = ProductOverviewAdditionalLink(
                topic = "documentation",
                displayName = i18n.tr("Keyboard navigation"),
                homepageUrl = "https://links.example/toolbox-app-shortcuts"
            ),
            onClick = remember(model) { { model.onLinkClick("documentation") } }
        )
        ToolLink(
            link = ProductOverviewAdditionalLink(
                topic = "blog",
                displayName = i18n.tr("Blog and social media"),
                homepageUrl = "https://links.example/toolbox-app-social"
            ),
            onClick = remember(model) { { model.onLinkClick("blog") } }
        )

        // A plain Link with no URL; all of its behaviour comes from onReportIssueClick.
        Link(
            text = i18n.tr("Report an issue"),
            icon = GenericImageKeys.IssueTracker,
            iconMaxSize = 2.unit,
            forceShowIcon = true,
            onClick = onReportIssueClick,
        )
    }
}

/**
 * Builds the click handler for reporting an issue. The click first reports the "issuetracker" link
 * synchronously, then launches reportIssue in the app coroutine scope, so the work continues after
 * this composable leaves the composition.
 */
@Composable
private fun rememberReportIssueAction(
    model: SettingsViewModel.About,
    localLogCollector: LocalLogCollector,
    uploadFileService: UploadFileService
): () -> Unit {
    val coroutineScope = LocalAppCoroutineScope.current
    // May be null when no daemon client holder exists; the null is passed on to reportIssue
    // unchanged.
    val daemonClient = DaemonClientHolder.singleOrNull()?.daemonClient
    val osIntegration = LocalOsIntegration.current
    // Every captured value is a key, so the lambda never holds a stale scope, client or OS
    // integration.
    return remember(model, localLogCollector, uploadFileService, coroutineScope, daemonClient, osIntegration) {
        {
            model.onLinkClick("issuetracker")
            coroutineScope.launch {
                reportIssue(daemonClient, localLogCollector, uploadFileService, osIntegration, model)
            }
        }
    }
}

@Composable
private fun AboutAppFooter(
    model: SettingsViewModel.About,
) {
    IslandViewFooter {
        AboutFooterContent(model = model)
    }
}

/**
 * Public entry for the page layout: the same footer content without the island footer frame.
 */
@Composable
fun AboutAppPageFooter(
    model: SettingsViewModel.About,
) {
    AboutFooterContent(model = model)
}

@Composable
private fun AboutFooterContent(
    model: SettingsViewModel.About,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The build instant is converted in the system time zone, so a build made near midnight on New
    // Year's Eve can show a different year depending on the user's zone.
    val currentYear = model.state.buildDate
        .toLocalDateTime(TimeZone.currentSystemDefault())
        .year

    WithContentColor(color = CrystalPalette.General.secondaryText) {
        Column {
            TaggedText(
                text = i18n.tr("Powered by [link]open-source software[/link]"),
                onLinkClick = remember(model, navigator) {
                    {
                        // The click is reported before navigating, so it is recorded even though
                        // the screen changes right after.
                        model.onThirdPartyLinkClick()
                        navigator.navigate(Screen.ThirdParty)
                    }
                },
            )

            VSpacer(space = 0.5.unit)

            Text("Copyright © 2016-$currentYear Example Vendor s.r.o.")
        }
    }
}

/**
 * Shows the daemon's connection status with a tooltip and, if present, a link to its log
 * directory. Both state holders survive recomposition and start at unknown with no message.
 */
@Composable
private fun DaemonStatus() {
    val i18n = LocalI18n.current

    val daemonClientHolder = DaemonClientHolder.singleOrNull()
    val checkStatusMessage = remember { mutableStateOf<String?>(null) }
    val connectionStatus = remember { mutableStateOf(unknownDaemonStatus) }

    if (daemonClientHolder != null) {
        val rhizomeContext = LocalRhizomeContext.current
        // The API object is built once per holder instead of on every recomposition.
        val daemonSystemApi = remember(daemonClientHolder) {
            daemonClientHolder.daemonClient.daemonSystemApi()
        }
        // Runs once per holder, on the rhizome context taken from the composition, and receives
        // the two state holders that the row below reads.
        LaunchedEffect(daemonClientHolder) {
            withContext(rhizomeContext) {
                checkDaemonStatus(daemonSystemApi, checkStatusMessage, connectionStatus)
            }
        }
    } else {
        // With no holder the status is written back to unknown during composition; this also
        // replaces any status left from an earlier holder.
        connectionStatus.value = unknownDaemonStatus
    }

    SpacedColumn(spacing = 1.5.unit) {
        SpacedRow(spacing = 1.unit) {
            Text(i18n.tr("JetBrains Daemon"))

            // If no check message has been set yet, the tooltip shows a fixed fallback text.
            val status = checkStatusMessage.value ?: i18n.tr("No details available")
            TooltipArea(status) {
                ConnectionStatus(connectionStatus.value)
            }
        }
        DaemonLogsLink()
    }
}

/**
 * Shows a link that opens the daemon log directory in the OS, but only if that directory exists.
 */
@Composable
private fun DaemonLogsLink() {
    val i18n = LocalI18n.current
    val osIntegrationManager = LocalOsIntegration.current
    // Checked once when this composable first enters the composition; a directory created later
    // will not show the link until it is composed again.
    val daemonLogsDirExist = remember { Files.exists(DaemonPaths.logDirectory) }
    if (daemonLogsDirExist) {
        Link(
            text = i18n.tr("View daemon logs"),
            onClick = remember(osIntegrationManager) {
                {
                    osIntegrationManager.openPath(DaemonPaths.logDirectory.toOkioPath())
                }
            }
        )
    }
}

/**
 * Log collection link. The model's handler returns a Job, and LinkWithLoader uses it to show
 * progress.
 */
@Composable
private fun CollectAllLogsLink(
    model: SettingsViewModel.About
) {
    val i18n = LocalI18n.current
    LinkWithLoader(
        text = i18n.tr("Collect logs and diagnostic data"),
        textOnLoading = i18n.tr("Collecting logs and diagnostic data…"),
        onClick = remember(model) { { model.onCollectLogFilesClick() } }
    )
}

/**
 * Click-to-job link: while the Job returned by onClick is stored, the link shows textOnLoading, is
 * disabled and has a spinner beside it.
 */
@Composable
private fun LinkWithLoader(
    text: String,
    textOnLoading: String,
    onClick: () -> Job
) {
    // Null means idle. Setting it starts the loading state and restarts the effect below with the
    // new job.
    val job = remember { mutableStateOf<Job?>(null) }
    val jobState = job.value
    // Clears the running job once it completes so the link is enabled again.
    LaunchedEffect(jobState) {
        // The effect also runs with null after being cleared; in that case it does nothing.
        if (jobState != null) {
            // If the job has already finished, join returns at once, so a fast job only flashes
            // the loading state.
            jobState.join()
            job.value = null
        }
    }

    SpacedRow(spacing = LoaderGap, verticalAlignment = Alignment.CenterVertically) {
        val isLoading = jobState != null
        Link(
            text = if (isLoading) textOnLoading else text,
            enabled = !isLoading,
            onClick = remember(onClick) { { job.value = onClick() } }
        )

        if (isLoading) {
            Loader()
        }
    }
}
