/*
 * Renders one dev-environment provider's page in Compose and turns provider errors into log
 * entries and error-page navigation. commonErrorNotifierForProvider builds a handler that sorts
 * each exception by type, and for some types launches a coroutine that emits a cause and status on
 * the view model and opens the SSH error page. GatewayProviderView collects the view model's state
 * and passes it to DevEnvironmentProviderPageContent. While the new-environment form is busy, it
 * hides environments seen before and holds visibility handles for them, which are closed when the
 * effect is disposed. After each composition it triggers a state refresh, requests parameters for
 * the current provider state id and pushes plugin version changes into the current screen.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.LocalIslandColor as localIslandColor
import org.jetbrains.crystal.testing.LocalTestingEnvironment as localTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.tinylog.kotlin.Logger

/**
 * Returns a handler and handles nothing by itself. The handler returns at once: emits and
 * navigation run later on scope. The not-ready group, the debug-only launch and the
 * missing-resource group navigate to SshErrorPage. Remote-environment errors and any other type
 * are only logged.
 */
fun commonErrorNotifierForProvider(
    scope: CoroutineScope,
    viewModel: DevEnvironmentProviderViewModel,
    navigator: Navigator,
): (Throwable) -> Unit = { throwable: Throwable ->
    when (throwable) {
        is TimeoutCancellationException,
        is TimeoutException,
        is EnvironmentNotReady,
        is AuthFailedException -> {
            // This same info line is written for all four types in this branch, including
            // authentication failures and timeouts.
            Logger.info("The environment is not ready yet")

            // Notify the user that the environment is still initializing.
            scope.launch {
                // Both calls are tryEmit, which does not suspend, so the coroutine reaches
                // navigation without waiting on collectors. errorMessage is throwable.message,
                // which may be null.
                viewModel.cause.tryEmit(NotificationType.ERROR)
                viewModel.status.tryEmit(InternalWorkspaceStatus.ERROR)
                navigator.navigateTo(
                    Screen.SshErrorPage(
                        viewModel = viewModel,
                        errorMessage = throwable.message,
                    )
                )
            }
        }

        is EnvironmentLaunchedWithoutGateway -> {
            // Here the status becomes READY rather than ERROR, and the page shows fixed translated
            // header and description texts instead of the exception message. emit may suspend
            // before navigation starts.
            Logger.error(throwable)
            scope.launch {
                viewModel.status.emit(InternalWorkspaceStatus.READY)
                val message =
                    TextType.Plain(I18n.gettext("gateway.cli.debugOnly.headerMessage"))
                val errorDescription = TextType.ImportantPlain(
                    I18n.gettext("gateway.cli.debugOnly.errorPopup.message")
                )
                navigator.navigateTo(
                    Screen.SshErrorPage(
                        viewModel = viewModel,
                        errorMessage = TextWithDescription(
                            message = message,
                            description = errorDescription,
                        ),
                        icon = TwoColorsIcon(
                            PrecomposedIcon.CircleErrorRound(15.size),
                            PrecomposedIcon.NoPrecomposedIcon(tint = ThemeColor.oneColor(RedFillRoles.Red))
                        )
                    )
                )
            }
        }

        is IDENotFoundException,
        is JBRuntimeNotFoundException,
        is ProjectNotFoundException,
        is ProjectInterpreterNotFoundException,
        is PluginNotEnabled,
        is OverrideRemoteAgentVersion -> {
            // Treated like the not-ready group: ERROR cause and status, then the error page with
            // the exception message. Only the log level and text differ.
            Logger.error(throwable, "The instance does not exist or is not working properly")
            scope.launch {
                viewModel.cause.tryEmit(NotificationType.ERROR)
                viewModel.status.tryEmit(InternalWorkspaceStatus.ERROR)
                navigator.navigateTo(
                    Screen.SshErrorPage(
                        viewModel = viewModel,
                        errorMessage = throwable.message,
                    )
                )
            }
        }

        is RemoteEnvironmentNotFound,
        is RemoteEnvironmentContextAlreadyClosed -> {
            // These errors are only logged; no error page is shown.
            Logger.error(throwable, "Unexpected error occurred")
        }

        else -> Logger.error(throwable, "An unknown exception occurred.")
    }
}

/**
 * Composes the provider page for a non-null view model and leaves the screen otherwise. The
 * getters build per-environment project and tool view models on demand for the page content.
 */
@Composable
fun GatewayProviderView(
    viewModel: DevEnvironmentProviderViewModel?,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel>,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    applicationsRefresher: ApplicationsRefresher,
) {

    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    // In testing environments the busy-extension effect below is skipped, so only the form's own
    // busy flag drives the list filtering.
    val isTestingEnvironment = localTestingEnvironment.current

    // Leaves the screen once after composition and returns before any remembered state is
    // created, so nothing below runs without a view model.
    if (viewModel == null) {
        LaunchedEffect(Unit) { navigator.back() }
        return
    }

    // The safe cast gives null whenever the navigator shows another screen, and the plugin-version
    // effect then does nothing.
    val currentScreen = navigator.current.collectAsState().value as? Screen.GatewayProvider
    // BuildNumber.ZERO marks that no version has been seen yet, so the first real version is
    // recorded as a baseline rather than reported as an update.
    val currentPluginVersion = remember { mutableStateOf(BuildNumber.ZERO) }

    val scope = rememberCoroutineScope()

    val providerState = viewModel.state.collectAsState()

    // Remembered without keys: later states carrying a different newEnvironmentPage do not replace
    // this page or the GatewayUiPageViewModel built from it.
    val newEnvironmentPage = remember { providerState.value.newEnvironmentPage }
    val newEnvironmentViewModel = remember { GatewayUiPageViewModel(newEnvironmentPage, i18n) }
    val extendedBusyState =
        rememberResettableState(
            initialValue = false,
            interval = providerState.value.newEnvironmentFormBusyExtensionTime,
        )

    val newEnvironmentFormBusyCreating =
        newEnvironmentPage.isBusyCreatingNewEnvironment().collectAsState()

    val highlightEnvironmentId = newEnvironmentPage.highlightElementId.collectAsState()

    // Keyed on extendedBusyState so the same lambda is reused across recompositions.
    val endAnimationExtension = remember(extendedBusyState) {
        { extendedBusyState.value = false }
    }


    // A plain set, not snapshot state, so changing it causes no recomposition. It holds the
    // environment ids seen while the form was idle.
    val observedIds = remember { mutableSetOf<DevEnvironmentId>() }
    if (!isTestingEnvironment) {

        // Restarts each time the busy flag changes. When the flag turns true, it raises
        // extendedBusyState; nothing here lowers it when the flag turns false.
        LaunchedEffect(
            newEnvironmentFormBusyCreating.value,
            remember(newEnvironmentFormBusyCreating, extendedBusyState) {
                {
                    if (newEnvironmentFormBusyCreating.value) {
                        extendedBusyState.value = true
                    }
                }
            })
    }

    val environmentListProxy =
        remember { mutableStateOf(providerState.value.environments) }
    when {
        // Example: observedIds {a, b} and environments a, b, c give itemsToHide {a, b}. The page
        // then shows only c, and because c is new the extension ends.
        extendedBusyState.value || newEnvironmentFormBusyCreating.value -> {
            val itemsToHide =
                providerState.value.environments.asSequence().filter { it.id.environmentId in observedIds }
                    .map { it.id }.toSet()

            val filteredItems = providerState.value.environments.filter { it.id !in itemsToHide }
            val newItems = filteredItems.filter { it.id.environmentId !in observedIds }
            // Once the extension ends and the form is no longer busy, the next pass takes the idle
            // branch and shows the full list again.
            if (newItems.isNotEmpty()) {
                endAnimationExtension()
            }
            // Rebuilt on every pass through this branch and used as the effect key. The previous
            // effect's dispose closes its captured handles when the key changes or the branch
            // leaves composition.
            val closeables = mutableListOf<AutoCloseable>()
            if (itemsToHide.isNotEmpty()) {
                // Hidden environments are still reported as visible to the view model. Each report
                // returns a handle that must be closed to end it.
                providerState.value.environments.forEach { environment ->
                    if (environment.id in itemsToHide) {
                        val visibilityCloseable =
                            viewModel.notifyEnvironmentVisible(environment.id)
                        closeables.add(visibilityCloseable)
                    }
                }
            }
            environmentListProxy.value = filteredItems

            DisposableEffect(closeables, remember(closeables) {
                {
                    object : DisposableEffectResult {
                        override fun dispose() {
                            // A failing close is logged and the loop continues, so the remaining
                            // handles still get closed.
                            closeables.forEach {
                                try {
                                    it.close()
                                } catch (e: Exception) {
                                    Logger.error("Failed to close $it.")
                                }
                            }
                            closeables.clear()
                        }
                    }
                }
            })
        }

        else -> {
            // The observed set is replaced by the current environment ids. This snapshot decides
            // what is hidden the next time the form goes busy.
            observedIds.clear()
            providerState.value.environments.asSequence().map { it.id.environmentId }
                .toCollection(observedIds)
            environmentListProxy.value = providerState.value.environments
        }
    }

    // The island colour is provided only when background gradients are on. Otherwise the spread
    // array is empty and the inherited value stays.
    val providedValues = if (LocalUseBackgroundGradients.current) {
        listOf(localIslandColor provides providerState.value.islandColors.asCrystalThemeColor())
    } else {
        emptyList()
    }

    CompositionLocalProvider(*providedValues.toTypedArray()) {

            DevEnvironmentProviderPageContent(
                hint = providerState.value.hint,
                next = providerState.value.nextPage,
                back = providerState.value.backPage,
                onBack = {
                    val nextPageId = providerState.value.backPage?.id
                    if (nextPageId != null) {
                        // Going back resets the selector but keeps the configuration, passing the
                        // next page's parameters and data. It then reports the back page as the
                        // target and the current page as the source. Without a back page, the
                        // navigator leaves this screen.
                        providerSelectorViewModel.resetEverythingExceptConfiguration(
                            providerState.value.nextPage?.parameters,
                            providerState.value.nextPageParametersData
                        )
                        // A failed report is only logged; by then the selector reset has already
                        // happened.
                        scope.launch {
                            try {
                                viewModel.onPageChanged(nextPageId, providerState.value.page.id)
                            } catch (e: Exception) {
                                Logger.error(e, "Failed to send Back navigation event")
                            }
                        }
                    } else {
                        navigator.back()
                    }
                },
                onNext = {
                    scope.launch {
                        // Reset the other pages' values only when no parameters come with the next page.
                        if (providerState.value.nextPageParametersData == null) {
                            // If nextPage is null, the !! below throws inside the try and is
                            // logged like any other failure.
                            providerSelectorViewModel.resetEverythingExceptConfiguration()
                        }
                        try {
                            viewModel.onPageChanged(
                                providerState.value.nextPage!!.id,
                                providerState.value.page.id
                            )
                        } catch (e: Exception) {
                            Logger.error(e) {
                                "Failed to send Next navigation event from " +
                                        "${providerState.value.page.id} to ${providerState.value.nextPage?.id}"
                            }
                        }
                    }
                },
                hidePreviousAndNextPages = providerState.value.extendedBusyState,
                page = providerState.value.page,
                pageTitle = providerState.value.pageTitle,
                pageCalloutData = providerState.value.calloutData,
                actionButtons = providerState.value.actionButtons,
                projectsViewGetter = {
                    remember {
                        // movableContentOf keeps ProjectsView's state when the same content moves
                        // within the tree. The keyless remember captures the getters from the
                        // first composition at the page's call site.
                        movableContentOf { devEnvironmentId ->
                            ProjectsView(
                                modifier = Modifier,
                                viewModelGetter = viewModel::getProjectListViewModel,
                                projectListViewModel = projectsViewModelGetter(devEnvironmentId),
                                applicationsRefresher = applicationsRefresher,
                                environmentId = devEnvironmentId,
                            )
                        }
                    }
                },
                getToolListViewModel = toolListViewModelGetter,
                environments = environmentListProxy.value,
                highlightEnvironmentId = highlightEnvironmentId.value,
                onEnvironmentVisible = viewModel::notifyEnvironmentVisible,
                userErrorMessage = providerState.value.error,
                warnings = providerState.value.warnings,
                onRetry = { scope.launch { selfUpdates.performUpdate(true) } },
                showHeader = providerState.value.showHeader,
                collapsed = extendedBusyState.value,
                onHint = null,
                onCloseHint = {},
                showBody = providerState.value.showBody,
            )

    }

    // SideEffect runs after every successful recomposition, so a refreshState coroutine is
    // launched once per recomposition, not once per screen.
    SideEffect(
        remember(scope, viewModel) {
            {
                scope.launch {
                    viewModel.refreshState(scope)
                }
            }
        }
    )

    // The block is remembered only per viewModel, but the effect restarts when the provider state
    // id changes. Each restart detaches the same newEnvironmentViewModel and then requests
    // parameters again.
    DisposableEffect(
        providerState.value.id,
        remember(viewModel) {
            {
                viewModel.requestParameters(newEnvironmentViewModel)

                object : DisposableEffectResult {
                    override fun dispose() {
                        viewModel.detachNewEnvironmentWebPage(newEnvironmentViewModel)
                    }
                }
            }
        }
    )

    // Example: ZERO then 1.2 only records 1.2. A later 1.3 logs the update and writes 1.3 to both
    // the screen's pluginVersion and the local baseline.
    LaunchedEffect(
        providerState.value.plugin?.version,
        remember(providerState, currentScreen) {
            {
                val pluginVersion = providerState.value.plugin?.version

                // With no plugin or another screen shown, nothing is recorded, so the first
                // version seen afterwards becomes the baseline.
                if (pluginVersion != null && currentScreen != null) {
                    if (currentPluginVersion.value == BuildNumber.ZERO) {
                        currentPluginVersion.value = pluginVersion
                    } else {
                        if (currentPluginVersion.value != pluginVersion) {
                            Logger.info(
                                "Plugin ${providerState.value.plugin?.name} was updated from " +
                                        "${currentPluginVersion.value} to $pluginVersion, " +
                                        "re-rendering the view..."
                            )
                            currentScreen.pluginVersion.value = pluginVersion
                            currentPluginVersion.value = pluginVersion
                        }
                    }
                }
            }
        }
    )
}

private val HintItemBorderColor =
    ThemeColor(CrystalPalette.Grays.black12, CrystalPalette.Grays.white12)
