/*
 * Hosts the composable content of a Toolbox window: it builds and remembers a navigator, supplies
 * window, navigator, URI handler and saveable registry as composition locals, and renders the
 * current screen plus any pending dialog. Navigation flows from the stored main-page tab and the
 * start screen into the navigator, and from the navigator's current screen into a single
 * exhaustive screen switch. Leaving certain screens sends a close statistic. ToolboxWindowContent
 * must compose before anything reads navigator, since MainScreenBody and other callers depend on
 * the instance it assigns.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.ssh.DialogData
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.components.gateway.ConfirmationDialog
import com.jetbrains.toolbox.desktop.hotkeys.localizeHotKeyNames
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.WideModeSidebar
import com.jetbrains.toolbox.ui.window.ComposeApplicationWindow
import com.jetbrains.toolbox.ui.ToolboxWindowFocusListener
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.Shortcut

/**
 * Any ui state that is shared between windows should go to [UIGlobalState]
 * For example any initialisation process that is used from multiple places.
 */
class ToolboxUi(
    private val themeManager: ThemeManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManagerImpl,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val statisticsManager: StatisticsManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val toolViewManager: ToolViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val projectViewManager: ProjectViewManager,
    private val exitTrigger: ExitTrigger,
    private val dialogManager: DialogManager,
    private val welcomeScreenManager: WelcomeScreenManager,
    coroutineScope: CoroutineScope,
    private val appRestartInhibitor: AppRestartInhibitor,
    private val commonComposeSetup: CommonComposeSetup
) {
    /**
     * Coroutines launched by this class from composition, such as the window-show request in
     * DialogHost, run in this named child of the injected scope, so they share its job and
     * cancellation.
     */
    private val coroutineScope = coroutineScope + CoroutineName("Toolbox UI")
    /**
     * Filled by the navigator's saveState callback with the result of
     * SaveableStateRegistry.performSave; putAll overwrites earlier entries that have the same key
     * and keeps the rest.
     */
    internal val savedState: MutableMap<String, List<Any?>> = mutableMapOf()
    /**
     * Assigned during ToolboxWindowContent composition; reading it before that first composition
     * throws UninitializedPropertyAccessException.
     */
    lateinit var navigator: Navigator
    private var showWindow: () -> Unit = {}
    /**
     * Copied from the window once, inside the first LaunchedEffect of ToolboxWindowContent, so it
     * stays null until that effect has run.
     */
    internal var focusListener: ToolboxWindowFocusListener? = null

    /**
     * Volatile so that a trace written on one thread is seen by readers on other threads without
     * extra locking.
     */
    @Volatile
    internal var unhandledExceptionTrace: String? = null

    /**
     * The hot-key name localisation receives a state holding only the UI language, derived from
     * the settings through mapState.
     */
    init {
        // Uses the scope passed in, not the UI-named one
        localizeHotKeyNames(settingsManager.settings.mapState { it.ui.language }, coroutineScope, OS.type)
    }

    /**
     * Shows at most one dialog, the latest value of dialogManager.dialogRequests; a null value
     * renders nothing. Each composition with a non-null request launches a showWindow call so the
     * dialog is never hidden behind a closed window.
     */
    @Composable
    private fun DialogHost() {
        val i18n = LocalI18n.current
        dialogManager.dialogRequests.collectAsState().value?.let { it ->
            coroutineScope.launch { uiGlobalStateManager.showWindow() }
            // Only the tool-installation-may-fail kind is drawn here; any other DialogData value
            // reaching this point renders nothing.
            when (it) {
                is DialogData.ToolInstallationMayFailDialog -> with(it) {
                    // The user's answer goes back through the dialog data's own sendAnswer, so
                    // whoever created the request receives the result.
                    ConfirmationDialog(
                        onCloseRequest = { answer -> sendAnswer(answer) },
                        content = {
                            Column(modifier = Modifier.padding(ToolboxSpacing.SP3)) {
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    TextBody(
                                        text = i18n.get("startup.screen.get.titleOne"),
                                        color = TextBodyColor.SECONDARY
                                    )
                                    // The weighted spacer takes all remaining row width, pushing
                                    // the command box to the right edge.
                                    Spacer(modifier = Modifier.weight(1f))
                                    // The command text joins launcher script, remote IDE id and
                                    // project path with single spaces, for example "run.sh 42
                                    // /home/p".
                                    MonospaceBody(
                                        text = "${namingFacility.launcherScript} ${params.remoteIdeId} ${params.projectPath}",
                                        modifier = Modifier.border(
                                            width = ToolboxBorder.BW1,
                                            color = ToolboxTheme.colors.textDefaultColor,
                                            shape = RoundedCornerShape(ToolboxCornerRadius.CR3)
                                        ).padding(ToolboxSpacing.SP0_5)
                                    )
                                }
                                Spacer(modifier = Modifier.height(ToolboxSpacing.SP1))
                                TextBody(
                                    text = i18n.get("startup.screen.get.titleTwo"),
                                    color = TextBodyColor.SECONDARY
                                )
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Wires one window's content: builds the navigator, provides the locals, lays out the optional
     * wide-mode sidebar beside the main body, and starts effects that keep the navigator in step
     * with storage and startScreen.
     */
    @Composable
    fun ToolboxWindowContent(
        saveableStateRegistry: SaveableStateRegistry,
        startScreen: Screen,
        urlHandler: UrlHandler,
        composeApplicationWindow: ComposeApplicationWindow
    ) {
        // Holds a shortcut registered on the window, if any; the effect keyed on the internal
        // enabled flag removes it and resets this to null.
        val navigateToKitchenSinkShortcut = remember { mutableStateOf<Shortcut?>(null) }
        val unusedState = remember { mutableStateOf<Any?>(null) }
        val settings = settingsManager.settings
        // Remembered so that mapState receives the same projection function on every recomposition
        // instead of a new lambda each time.
        val toPartialInternalSettings = remember {
            { it: SelfSettings ->
                PartialInternalSettings(
                    enabled = it.internal.enabled,
                    gateway = it.internal.gateway,
                    wideMode = it.internal.wideMode
                )
            }
        }
        // A state holding only the enabled, gateway and wideMode internal flags, read below for
        // the sidebar and as an effect key.
        val partialInternalSettings = settings.mapState(toPartialInternalSettings).collectAsState()
        // rememberSaveable keeps the same NavigatorImpl across recompositions; the property is
        // reassigned from it on every composition.
        navigator = rememberSaveable {
            // The initial tab is the stored value at creation time; later changes arrive through
            // the storage collector in the first LaunchedEffect.
            NavigatorImpl(
                initialScreen = startScreen,
                initialTab = storageManager.storage.value.selectedMainPageTab,
                saveState = {
                    savedState.putAll(saveableStateRegistry.performSave())
                },
                processContext = {
                    when (val from = this.from) {
                        is Screen.Settings -> statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                            action = FusEnums.UIAction.CLOSE
                            generator = this@NavigatorImpl.generator
                        }

                        is Screen.WhatsNewInAvailableTool -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CLOSE
                            generator = this@NavigatorImpl.generator
                            // For a tool's what's-new screen the event carries the tool id and
                            // build number of the distribution that screen showed.
                            withTool(from.distributionId.toolId, from.distributionId.buildNumber)
                        }

                        is Screen.WhatsNewInCurrentApp -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CLOSE
                            generator = this@NavigatorImpl.generator
                            // The current-app variant reports the running build number, not the
                            // one stored in the screen.
                            withSelf(Build.buildNumber)
                        }

                        is Screen.WhatsNewInApp -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CLOSE
                            generator = this@NavigatorImpl.generator
                        }

                        is Screen.ThirdParty -> statisticsManager.logger.log(
                            Fus.Counters.UI.thirdPartySoftware,
                            FusEnums.UIAction.CLOSE,
                            generator
                        )
                        is Screen.LeftoverIDEDirectories -> statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                            action = FusEnums.UIAction.CLOSE
                            generator = this@NavigatorImpl.generator
                        }

                        else -> {}
                    }
                }
            )
        }
        // Everything inside, including DialogHost and MainScreenBody, reads the registry, window,
        // navigator and URI handler from these locals.
        commonComposeSetup.WithCommonLocalsAndTheme(
            LocalSaveableStateRegistry provides saveableStateRegistry,
            LocalApplicationWindow provides composeApplicationWindow,
            LocalNavigator provides navigator,
            LocalUriHandler provides urlHandler
        ) {
            DialogHost()
            Row {
                // In wide mode the sidebar sits to the left of the main body within the same row;
                // otherwise the body takes the whole row.
                if (partialInternalSettings.value.wideMode) {
                    WideModeSidebar()
                }
                MainScreenBody()
            }
        }
        // Runs once when this content enters composition. The collector is launched in the effect's
        // scope, so it stops when this composable leaves composition and starts again on re-entry.
        // Because of distinctUntilChanged, the navigator only switches when the
        // stored tab really changes, plus once for the first stored value.
        LaunchedEffect(Unit){
            // Focus listener is taken from the window once, when this content first enters
            // composition.
            focusListener = composeApplicationWindow.focusListener
            launch {
                storageManager.storage.map {
                    it.selectedMainPageTab
                }.distinctUntilChanged().collect {
                    navigator.switchToTab(it)
                }
            }
        }
        // Keyed on startScreen, so it navigates once on entry and again whenever a different start
        // screen is passed in.
        LaunchedEffect(startScreen) {
            navigator.navigate(startScreen)
        }
        // Also runs on first composition, when the stored shortcut is still null and nothing is
        // removed.
        LaunchedEffect(partialInternalSettings.value.enabled) {
            navigateToKitchenSinkShortcut.value?.let {
                composeApplicationWindow.removeShortcut(it)
            }
            navigateToKitchenSinkShortcut.value = null
        }
    }

    /**
     * Renders the navigator's current screen; SaveableStateProvider keyed by the screen id keeps
     * each screen's saved UI state apart, so returning to a screen with the same id restores what
     * it saved.
     */
    @Composable
    private fun MainScreenBody() {
        val stateHolder = rememberSaveableStateHolder()
        val currentScreen = navigator.current.collectAsState().value
        stateHolder.SaveableStateProvider(key = currentScreen.id) {
            // The when is exhaustive over the screens handled here, with each branch passing only
            // the data its screen needs.
            when (currentScreen) {
                is Screen.ModalAction -> ModalAction(currentScreen.message)
                Screen.ManageEnterpriseSettings -> ManageEnterpriseConfig()
                Screen.Authentication -> SignInMenu()
                is Screen.LicenseAgreement -> LicenseAgreement(currentScreen)
                Screen.HandlingUnhandledError -> HandlingUnhandledError()
                is Screen.EnterpriseProxySettingsConfiguration -> EnterpriseProxySettingsConfiguration(currentScreen.configURL)
                Screen.ManualIdePathConfiguration -> ManualIdePathConfiguration()
                Screen.Main -> MainForm()
                is Screen.ProposeEnterpriseConfig -> ProposeEnterpriseConfig(currentScreen)
                is Screen.ProposeInstall -> ProposeInstall(currentScreen.toolBuild)
                Screen.UnhandledError -> UnhandledError()
                is Screen.WhatsNewInAvailableTool -> WhatsNewForm(currentScreen.distributionId)
                is Screen.WhatsNewInApp -> WhatsNewForm(AppDistributionId(currentScreen.buildNumber))
                is Screen.WhatsNewInCurrentApp -> WhatsNewForm(AppDistributionId(currentScreen.buildNumber))
                Screen.Settings -> Settings()
                Screen.ThirdParty -> ThirdPartySoftwareScreen()
                Screen.ProjectTabMenu -> ProjectTabMenu()
                Screen.LocalProjectsTabMenu -> LocalProjectTabMenu()
                Screen.CheckoutFlow -> CheckoutFlow()
                Screen.ConfigurationMenu -> ConfigurationMenu()
                Screen.CloneRepositoryMenu -> InternalGitCheckoutMenu()
                Screen.GatewayActionMenu -> GatewayActionMenu()
                Screen.LeftoverIDEDirectories -> LeftoverIDEDirectories()
            }
        }
    }

    /**
     * Exposes the private extension mapping to other code in the module.
     */
    internal fun toScreen(state: UIModalState): Screen {
        return state.toScreen()
    }

    /**
     * Maps each modal state to the screen that presents it; for example
     * CandidateEnterpriseConfigAndCodeWithMeConnection gives the same proposal screen as
     * CandidateEnterpriseConfig, with true as the extra argument.
     */
    private fun UIModalState.toScreen(): Screen {
        return when (val state = this) {
            is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(state.config)
            is UIModalState.CandidateEnterpriseConfigAndCodeWithMeConnection -> Screen.ProposeEnterpriseConfig(
                state.config,
                true
            )

            is UIModalState.EnterpriseProxySettingsConfiguration -> Screen.EnterpriseProxySettingsConfiguration(state.configURL)
            is UIModalState.FeedjetItem -> Screen.ProposeInstall(state.toolBuild)
            is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(state.licenseAgreement, state.toolName)
            is UIModalState.Progress -> Screen.ModalAction(state.message)
            // The normal state has no modal of its own and falls back to the main screen.
            UIModalState.Normal -> Screen.Main
            is UIModalState.UnhandledError -> Screen.UnhandledError
        }
    }

}
