/*
 * Renders a remote development environment provider's page in Compose: a main header, a
 * collapsible form for creating an environment, and a lazy list of environments followed by import
 * hints. GatewayProviderView collects the provider view model's state and keeps its own copy of
 * the environment list. While its loading flag is on, that copy hides environments whose ids were
 * not known when loading began. The list flows through EnvironmentListContent to EnvironmentsList
 * and then to one EnvironmentItem per environment. Each row collects its own project and
 * installed-tool flows, shows its status, actions menu and description, and reports itself visible
 * through an AutoCloseable that it closes when the row leaves composition. Row clicks become
 * Navigator calls to an environment screen, optionally after a highlight request.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandIn
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.tinylog.kotlin.Logger
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.MORE_ICON_SIZE
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandCornerRadius
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import org.jetbrains.crystal.IslandShape
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalScrollable
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import org.jetbrains.crystal.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.DefaultItemVerticalPadding
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialog
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialogState
import com.jetbrains.toolbox.ui.components.projects.Project
import com.jetbrains.toolbox.ui.components.projects.openProjectWithErrorHandling
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.formatting.humanMemorySize
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3
import androidx.compose.foundation.clickable
import androidx.compose.ui.input.pointer.PointerIcon
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.VerticalZebra
import androidx.compose.foundation.background
import com.jetbrains.toolbox.ui.components.projects.ProjectStub
import org.jetbrains.crystal.LocalIslandColor as localIslandColor
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.MutableState
import androidx.compose.animation.AnimatedVisibilityScope
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.plugins.fusId
import org.jetbrains.crystal.TaggedText
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.breakableStringProvider
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Border of the hint cards, read with .current where the card is drawn so it follows the active
 * theme; its two arguments are the black and white 12 shades of the gray palette.
 */
private val HintItemBorderColor = ThemeColor(CrystalPalette.Grays.black12, CrystalPalette.Grays.white12)

/**
 * Entry point of the provider page. The two getters are called once per environment row with that
 * row's id, so they must return the view model belonging to that environment; a null tool-list
 * flow is treated as "no installed tools".
 */
@Composable
fun GatewayProviderView(
  viewModel: DevEnvironmentProviderViewModel?,
  projectsViewModelGetter:
    (DevEnvironmentId) -> ProjectListViewModel,
  toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>?,
  selfUpdates: SelfUpdateViewModel,
  providerSelectorViewModel: ProviderSelectorViewModel,
  applicationsRefresher: ApplicationsRefresher,
) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current
  // In the testing environment the busy border of the form is not animated.
  val isTestingEnvironment = LocalTestingEnvironment.current
  // Without a view model there is nothing to render, so the screen pops itself once after
  // composition and returns.
  if (viewModel == null) {
    LaunchedEffect(Unit) { navigator.back() }
    // Returning early skips every effect below, so nothing registers the form view model or
    // launches refreshes for a missing provider.
    return
  }
  // Null whenever the navigator's current screen is not a GatewayProvider screen; only the
  // plugin-version effect uses it, and it then does nothing.
  val page = navigator.current.collectAsState().value as? Screen.GatewayProvider
  // BuildNumber.ZERO marks "no version recorded yet": the first real version seen is stored
  // silently, and only later changes trigger a re-render.
  var currentPluginVersion by remember { mutableStateOf(BuildNumber.ZERO) }

  val scope = rememberCoroutineScope()
  // Collected as delegated state, so every new ProviderViewState recomposes this function and
  // re-runs the list bookkeeping below.
  val viewState by viewModel.state.collectAsState()

  // remember has no keys, so the page is taken from the first state seen and kept for the life of
  // this composition even when later states carry another one.
  val newEnvironmentPage = remember { viewState.newEnvironmentPage() }
  // Created once per composition of this view and registered on the provider view model by the
  // DisposableEffect further down, so both sides work on the same form.
  val newEnvironmentViewModel = remember { GatewayUiPageViewModel(newEnvironmentPage, i18n) }

  // "Freeze" the busy state for showing the loading animation.
  var isLoading by rememberResettableState(false, viewState.newEnvironmentFormBusyExtensionTime)

  // The plugin API's UiPage has no busy-creating flag nor highlighted element.
  val isNewEnvironmentFormBusyCreating = false
  val highlightEnvironmentId: HighlightedEnvironment? = null

  // Clears the loading flag. The form receives it as onCancel, so cancelling the form also ends
  // the extended loading state.
  val finishLoading = { isLoading = false }

  // Environment ids known before the creation of a new environment was started.
  val startedEnvironmentIds = remember { mutableSetOf<String>() }

  if (!isTestingEnvironment) {
    LaunchedEffect(isNewEnvironmentFormBusyCreating) {
      if (isNewEnvironmentFormBusyCreating) {
        isLoading = true
      }
    }
  }
  // The list actually passed to the rows. It starts from the first state and is reassigned on each
  // composition by one of the two branches below.
  var envProxy by remember { mutableStateOf(viewState.environments) }

  // When idle, the ids of all current environments become the baseline snapshot and the full list
  // is shown. For example, with environments a and b present, the snapshot is {a, b}.
  if (!isLoading && !isNewEnvironmentFormBusyCreating) {
    startedEnvironmentIds.clear()
    startedEnvironmentIds.addAll(viewState.environments.asSequence().map { it.id.environmentId })
    envProxy = viewState.environments
  } else {
    // While loading, every environment whose id is missing from the snapshot goes into the hide
    // set. With snapshot {a, b} and current environments a, b, c, the set holds only c's id.
    val environmentIdsToHide = viewState.environments.asSequence()
      .filter { env ->
        !startedEnvironmentIds.contains(env.id.environmentId) // All environments created while we've been waiting for loading
      }
      .map { it.id }.toSet()
    // Keeps the environments outside the hide set, in their original order. In the example above,
    // that is a and b.
    val presentEnvironments = viewState.environments.filter { env -> env.id !in environmentIdsToHide }

    val newEnvironments = presentEnvironments.filter { it.id.environmentId !in startedEnvironmentIds }
    if (newEnvironments.isNotEmpty()) {
      finishLoading()
    }

    // Hidden environments are still reported visible to the view model, and the returned handles
    // are gathered so the effect below can close them.
    val disposableTasks = mutableListOf<AutoCloseable>()
    if (environmentIdsToHide.isNotEmpty()) {
      for (environment in viewState.environments) {
        if (environmentIdsToHide.contains(environment.id)) {
          val visibilityCloseable = viewModel.notifyEnvironmentVisible(environment.id)
          disposableTasks.add(visibilityCloseable)
        }
      }
    }
    envProxy = presentEnvironments

    // When this effect is disposed, whether because its key list changes or because the loading
    // branch leaves composition, onDispose closes every handle gathered in this composition.
    DisposableEffect(disposableTasks) {
      onDispose {
        disposableTasks.forEach { it.close() }
      }
    }
  }

  // Only when background gradients are enabled do the islands below take the provider's own island
  // colors. Otherwise nothing is provided and the surrounding LocalIslandColor stays in effect.
  val providedValues = if (LocalUseBackgroundGradients.current) {
    listOf(LocalIslandColor provides viewState.islandColors.asCrystalThemeColor())
  } else emptyList()

  // The spread turns the list into varargs. An empty list provides nothing and just runs the
  // content.
  CompositionLocalProvider(*providedValues.toTypedArray()) {
    // The header shows the provider's name as its title next to the self-update, refresher and
    // provider-selector controls, over the provider's background colors.
    GatewayViewWithMainHeader(
      ViewTitle(viewState.name.notr()),
      selfUpdates,
      applicationsRefresher,
      providerSelectorViewModel,
      viewState.backgroundColors,
    ) {
      // The body receives the filtered list, not viewState.environments, so hidden environments
      // never reach the rows. The loading flag drives the form's busy border.
      EnvironmentListContent(
        state = viewState,
        scope = scope,
        viewModel = viewModel,
        navigator = navigator,
        newEnvironmentViewModel = newEnvironmentViewModel,
        endAnimationExtension = finishLoading,
        projectsViewModelGetter = projectsViewModelGetter,
        toolListViewModelGetter = toolListViewModelGetter,
        extendedBusyState = isLoading,
        environments = envProxy,
        highlightEnvironmentId = highlightEnvironmentId,
      )
    }
  }

  // SideEffect runs after every successful composition, so each recomposition launches another
  // refresh in the remembered scope. The scope is cancelled when this view leaves composition, and
  // the view model receives the launched coroutine's own scope.
  SideEffect {
    scope.launch {
      viewModel.refreshProviderPage(this)
    }
  }

  // Keyed on the provider id: the form view model is registered while this provider is shown. When
  // the id changes, the old registration is cleared in onDispose before the new one is set.
  DisposableEffect(viewState.id) {
    viewModel.newEnvironmentUiPageViewModel = newEnvironmentViewModel
    onDispose {
      viewModel.newEnvironmentUiPageViewModel = null
    }
  }

  // Re-runs whenever the plugin version changes. For example, with ZERO stored and version 1.0
  // arriving, only 1.0 is stored. If 1.1 arrives later, the update is logged, the page's
  // pluginVersion state is set to 1.1 to re-render the list, and 1.1 is stored.
  LaunchedEffect(viewState.plugin?.version) {
    val currentPluginVersionValue = viewState.plugin?.version
    val pageVersion = page
    if (currentPluginVersionValue != null && pageVersion != null) {
      if (currentPluginVersion == BuildNumber.ZERO)
        currentPluginVersion = currentPluginVersionValue
      else if (currentPluginVersion != currentPluginVersionValue) {
        Logger.info("Plugin ${viewState.plugin?.name} was updated from $currentPluginVersion to $currentPluginVersionValue, re-rendering the view...")
        // change the mutableState version, so the list of env will be re-rendered.
        pageVersion.pluginVersion.value = currentPluginVersionValue
        currentPluginVersion = currentPluginVersionValue
      }
    }
  }

}

/**
 * The provider page body: the new-environment form above the environment list.
 */
@Composable
private fun EnvironmentListContent(
  state: ProviderViewState,
  scope: CoroutineScope,
  viewModel: DevEnvironmentProviderViewModel,
  navigator: Navigator,
  newEnvironmentViewModel: GatewayUiPageViewModel,
  endAnimationExtension: () -> Unit,
  projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
  toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>?,
  extendedBusyState: Boolean,
  environments: List<RemoteEnvironmentViewState>,
  highlightEnvironmentId: HighlightedEnvironment?,
) {
  // The form sits above the list in a plain Column, so when expanded it pushes the list down
  // rather than overlaying it.
  Column {
    CollapsibleNewEnvironmentForm(
      viewModel = newEnvironmentViewModel,
      providerViewModel = viewModel,
      coroutineScope = scope,
      extendedBusyState = extendedBusyState,
      onCancel = endAnimationExtension,
    )
    EnvironmentsList(viewModel, projectsViewModelGetter, toolListViewModelGetter, environments, highlightEnvironmentId)
  }
}

// Builds the collapsible form used to create a new environment: it reads the busy and
// provider state, keeps the context-menu state, and lays out the island with its header and body.
@Composable
private fun CollapsibleNewEnvironmentForm(
    viewModel: GatewayUiPageViewModel,
    providerViewModel: DevEnvironmentProviderViewModel,
    coroutineScope: CoroutineScope,
    extendedBusyState: Boolean,
    onCancel: () -> Unit,
    onInit: (() -> Unit)? = null,
    onDispose: (() -> Unit)? = null,
) {
    val testingEnvironment = LocalTestingEnvironment.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val pageWrapper = viewModel.pageWrapper
    // The caller's `extendedBusyState` turns on the animated border and locks the header (the plugin
    // API's UiPage has no busy flags). The busy border is never animated in the testing environment.
    val showBusyLoader = extendedBusyState && !testingEnvironment

    val isContextMenuExpanded = remember { mutableStateOf(false) }
    val providerViewState by providerViewModel.state.collectAsState()

    // The animated border is applied only while showBusyLoader holds. A right click anywhere on
    // the island sets the context-menu flag.
    Island(modifier = Modifier
        .then(
            if (showBusyLoader) {
                Modifier.animatedBorder(cornerRadius = IslandCornerRadius)
            } else {
                Modifier
            }
        )
        .onRightClick(onClick = { isContextMenuExpanded.value = true })
    ) {
        // Collected as state so the header text follows later title changes of the form. Whether
        // the body is expanded is read from the provider state and toggled through the provider
        // view model, not kept locally.
        val title by pageWrapper.form.titleState.collectAsState()
        // The header can't be toggled while any busy signal is on, or while the provider state
        // forbids creating an environment. (The account drop-down and context menu of the header read
        // account members the built AccountDropdownField lacks.)
        CollapsibleColumn(
            titleContent = { Text(title.localize(i18n)) },
            accessibleContent = title.localize(i18n),
            enabled = providerViewState.canCreateNewEnvironment && !showBusyLoader,
            expanded = providerViewState.newEnvironmentPageExpanded,
            headerPaddingValues = PaddingValues(
                start = 1.unit,
                top = 0.5.unit,
                end = 0.5.unit,
                bottom = 0.5.unit,
            ),
            titleContentColor = CrystalPalette.General.primaryText.current,
            titleContentStyle = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
            onHeaderClick = { providerViewModel.toggleNewEnvironmentForm() },
            expandedContent = {
                GatewayUiForm(
                    viewModel,
                    { coroutineScope.launch { providerViewModel.showGenericError(it) } },
                    onInit = onInit ?: { viewModel.showForm() },
                    onDispose = onDispose ?: { viewModel.closeForm() },
                ) {
                    // The form body is laid out as description, then fields, then actions. Form
                    // errors are reported through the provider view model in the given scope, and
                    // when no callbacks are passed, init and dispose show and close the form.
                    description()
                    fields()
                    actions()
                }
            },
        )
    }
}

/*
 * Draws the loading state, the empty state, or the scrollable list of environments
 * followed by their hints.
 */
@Composable
private fun EnvironmentsList(
    viewModel: DevEnvironmentProviderViewModel,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>?,
    environmentList: List<RemoteEnvironmentViewState>,
    highlightedEnvironment: HighlightedEnvironment?
) {
    val highlightController = LocalHighlightController.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Loading, hints and empty-state content come from the provider state, while the rows come
    // from the environmentList parameter, which the caller may have filtered.
    val state by viewModel.state.collectAsState()

    Box(
        modifier =
            Modifier
                .clip(IslandShape)
                .fillMaxSize()
    ) {
        // While the provider reports loading, only the spinner and its description are composed;
        // no rows, hints or scroll effects exist in this branch.
        if (state.isLoading) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                HorizontalZebra(
                    spacing = 2.unit,
                    modifier =
                        Modifier.padding(
                            vertical = 4.unit
                        ),
                    alignment = Alignment.CenterVertically
                ) {
                    // The spinner takes the current content color at the current content alpha, so
                    // it matches the text beside it.
                    CircularProgressIndicator(
                        modifier = Modifier.size(2.unit),
                        color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
                        strokeWidth = 1.dp
                    )
                    Text(state.loadingEnvironmentsDescription.localize(i18n))
                }
            }
        } else {
            // The empty-state view appears only when there are neither environments nor hints;
            // hints alone still produce the scrollable list.
            if (environmentList.isEmpty() && state.environmentHints.isEmpty()) {
                NoEnvironments(state)
            } else {
                // Baseline row count for the scroll-to-top effect, initialised with the size at
                // the first composition of this branch.
                var numberOfEnvironments by remember { mutableStateOf(environmentList.size) }
                val listState = rememberLazyListState()
                // The scrollbar and the LazyColumn share listState, so dragging either one moves
                // both.
                VerticalScrollable(
                    scrollbarAdapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Row background corners follow the indication's radius when the current
                    // indication is a DefaultIndicationFactory, otherwise 1.unit, so the highlight
                    // shape matches the press feedback.
                    val backgroundCornerRadius =
                        (LocalIndication.current as? DefaultIndicationFactory)?.cornerRadius ?: 1.unit
                    val backgroundShape = RoundedCornerShape(backgroundCornerRadius)

                    LazyColumn(
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(1.unit)
                    ) {
                        // Rows are keyed by environment id so each row keeps its state across
                        // reordering. LazyColumn keys must be unique, so ids must not repeat or
                        // clash with hint ids or the "all_hints" key.
                        environmentList.forEach {
                            item(key = it.id) {
                                EnvironmentItem(
                                    highlightedEnvironment = highlightedEnvironment,
                                    devEnv = it,
                                    backgroundShape = backgroundShape,
                                    projectsViewModelGetter = projectsViewModelGetter,
                                    toolListViewModelGetter = toolListViewModelGetter,
                                    highlightController = highlightController,
                                    navigator = navigator,
                                    viewModel = viewModel,
                                )
                            }
                        }

                        // Hints come after all environment rows, so an environment's index in
                        // environmentList is also its item index in the list.
                        val allHints = state.environmentHints
                        if (allHints.isNotEmpty()) {
                            // The header with its "Import all" link appears only when there is at
                            // least one hint.
                            item(key = "all_hints") {
                                AllHintsHeader(i18n, allHints)
                            }
                        }
                        allHints.forEach { hintView ->
                            item(key = hintView.id) {
                                // Each hint gets its own item, keyed by hint id.
                                EnvironmentHintItem(hintView)
                            }
                        }
                    }
                }
                // Scroll to the top when new environments appear
                LaunchedEffect(environmentList.size) {
                    // Keyed on the size, so only growth or shrinkage re-runs this effect. With a
                    // baseline of 3, a list of 4 scrolls to the top and a list of 2 does not; in
                    // both cases the baseline becomes the new size.
                    if (environmentList.size > numberOfEnvironments) {
                        listState.animateScrollToItem(0)
                    }
                    numberOfEnvironments = environmentList.size
                }
                // Re-runs when the highlighted environment changes. If its id is found, the
                // highlight is requested and the list scrolls to that row; if not, or if it is
                // null, nothing happens.
                LaunchedEffect(highlightedEnvironment) {
                    if (highlightedEnvironment != null) {
                        val indexToHighlight =
                            environmentList.indexOfFirst { it.id.environmentId == highlightedEnvironment.environmentId }
                        if (indexToHighlight != -1) {
                            highlightController.request(highlightedEnvironment)
                            listState.animateScrollToItem(indexToHighlight)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Both the text and the optional icon come from the provider's noEnvironmentsContent. The icon
 * lambda exists only when an icon is set, otherwise NoContent receives null, and the icon is sized
 * in dp from its own width and height.
 */
@Composable
private fun NoEnvironments(state: ProviderViewState) {
    val i18n = LocalI18n.current
    val noEnvironmentsText = state.noEnvironmentsContent.description.localize(i18n)

    NoContent(
        text = noEnvironmentsText,
        contentModifier = Modifier.padding(horizontal = 13.unit),
        icon = state.noEnvironmentsContent.icon?.let {
            {
                Image(
                    it.icon,
                    modifier = Modifier.size(it.size.width.dp, it.size.height.dp)
                )
            }
        }
    )
}

/**
 * Shows an environment's most recent projects inside its row, with a link to the environment page
 * when there are more than fit.
 */
@Composable
private fun EnvironmentProjects(
  environment: RemoteEnvironmentViewState,
  model: ProjectListViewModel,
) {
  val i18n = LocalI18n.current
  val scope = rememberCoroutineScope()
  val projectsState by model.state.collectAsState()
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  // The cap on project rows. With 6 projects, the first 4 are shown and showMore is 2. With 3
  // projects, showMore is -1 and no link appears.
  val historyLimit = 4
  val projectsToShow = projectsState.environmentViewProjects().take(historyLimit)
  val showMore = projectsState.environmentViewProjects().size - historyLimit

  // Non-null while the "project does not exist" dialog should show; dismissing it sets the state
  // back to null.
  var nonExistentState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }
  Column {
    projectsToShow.forEach { projectViewState ->
      key(projectViewState.projectId) {
        // Rows are keyed by project id so each keeps its state when the list changes. A project is
        // shown as opening while its id is in currentlyOpening.
        Project(
          model,
          project = projectViewState,
          opening = projectsState.currentlyOpening
            .contains(projectViewState.projectId),
          onClick = remember(statisticsManager, environment, projectViewState, model, scope) {
            {
              // The click is reported to statistics before the open is attempted.
              sendProjectClickEvent(statisticsManager, environment.id, projectViewState)
              // Only a PathDoesNotExist result is handled here: it fills the dialog state with the
              // project id and missing path. Other results change nothing in this view.
              openProjectWithErrorHandling(model, projectViewState, scope) { launchResult ->
                if (launchResult is SafeProjectLauncher.Result.PathDoesNotExist) {
                  nonExistentState = NonExistentProjectDialogState(launchResult.projectId, launchResult.path)
                }
              }
            }
          },
          itemContentPaddings = PaddingValues(
            start = 3.unit,
            top = DefaultItemVerticalPadding,
            end = 0.5.unit,
            bottom = DefaultItemVerticalPadding
          ),
          titleContent = {
            ItemTitle(
              title = projectViewState.name,
              titleTextColor = when {
                // Deleted projects are titled in the secondary text color; Unspecified leaves the
                // default color in place.
                projectViewState.deleted -> CrystalPalette.General.secondaryText.current
                else -> Color.Unspecified
              }
            )
          }
        )
      }
    }
    // The link line uses the same start inset as the project rows, so it lines up under them.
    if (showMore > 0) {
      Row(
        Modifier.padding(
          start = 3.unit,
          top = 0.5.unit,
          end = 0.5.unit,
          bottom = 0.5.unit
        )
      ) {
        // The link text is one typography step smaller (body2) than the project titles.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
          Link(
            text = i18n.tr(
              "Show {{number}} more on environment page",
              "number" to showMore.toString()
            ),
            onClick = remember(navigator, environment) {
              {
                // Opens the environment's own page on its Projects tab, where the full list is
                // available.
                navigator.navigate(
                  Screen.GatewayEnvironment(
                    devEnvironmentId = environment.id,
                    initialSelectedTab = GatewayEnvironmentTab.Projects
                  )
                )
              }
            },
          )
        }
      }
    }
  }
  // Composed on every pass and driven by nonExistentState. markHidden forwards to the project list
  // model, and dismiss clears the state.
  NonExistentProjectDialog(
    state = nonExistentState,
    markHidden = remember(model) { model::markHidden },
    dismiss = remember { { nonExistentState = null } },
  )
}

// Project clicks are only reported for remote environments.
private fun sendProjectClickEvent(
    statisticsManager: StatisticsManager,
    remoteEnvironmentId: DevEnvironmentId?,
    project: FileSystemProjectViewState,
) {
    // Without a remote environment id, no event is logged.
    if (remoteEnvironmentId == null) return
    // The counter records the provider's fusId, the environment id, the project id value and the
    // remote-environment view as the source.
    statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteProjectClick) {
        pluginId = remoteEnvironmentId.providerId.fusId
        environmentId = remoteEnvironmentId.environmentId
        this.project = project.projectId.value
        source = FusEnums.UISource.REMOTE_ENVIRONMENT_VIEW
    }
}

/**
 * Shows nothing until the bandwidth flow emits, since collection starts from null.
 */
@Composable
fun EnvironmentBandwidthIndicator(environmentViewState: RemoteEnvironmentViewState) {
    val bandwidthUsageData = environmentViewState.bandwidthUsage.collectAsState(initial = null)

    // Upload speed and total come first, then download, each formatted by humanMemorySize from
    // byte counts.
    bandwidthUsageData.value?.let { millieuData: RemoteEnvironmentBandwidthUsageViewState ->
        Text(
            text = "↑ ${humanMemorySize(millieuData.upSpeedBytes)}/s Σ${humanMemorySize(millieuData.upBytesTotal)}    " +
                    "↓ ${humanMemorySize(millieuData.downSpeedBytes)}/s Σ${humanMemorySize(millieuData.downBytesTotal)}"
        )
    }
}


/**
 * Stacks the bandwidth line, the state description, the tool-update notice and the low-resources
 * notice. Each of the last three fades in and out by its own condition.
 */
@Composable
internal fun EnvironmentDescription(
    environment: RemoteEnvironmentViewState,
    environmentStatus: ConnectionStatus,
    installedTools: List<InstalledToolViewState>,
    modifier: Modifier = Modifier,
    openEnvironment: (tab: GatewayEnvironmentTab?, highlight: HighlightTarget?) -> Unit,
    onRestartRequest: () -> Unit,
    onShowMoreInfoRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    WithContentColor(color = CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {
        // EnvironmentError values supply their own localized text. Any other error becomes "Fatal
        // error" with its class's simple name. The result is null when the description is not an
        // Error.
        val errorDescription = (environment.description as? EnvironmentDescription.Error)?.error?.let { error ->
            val localized: LocalizableString? = if (error is EnvironmentError) {
                error.localized
            } else {
                trl("Fatal error: {{exception}}", "exception" to error.javaClass.simpleName)
            }
            localized
        }?.localize(i18n)
        // Remembered once and refreshed by the effect at the end, so the text shown lags a
        // description change by at most one effect run.
        val description = remember { mutableStateOf(errorDescription ?: environment.description.description?.localize(i18n)) }
        // A null or empty description hides the description block.
        val visible: Boolean = !description.value.isNullOrEmpty()
        EnvironmentBandwidthIndicator(environment)
        FadeInOut(
            visible = visible,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition,
        ) {
            EnvironmentDescriptionContent(
                environment,
                i18n,
                description,
                onShowMoreInfoRequest,
                onRestartRequest,
                this,
            )
        }

        // A tool counts only when its update is ready to apply and the tool is idle. For example,
        // three tools with one busy give at most two entries.
        val updates = installedTools.filter { it.updateItem?.isReadyToApply == true && it.isIdle }
        FadeInOut(
            visible = updates.isNotEmpty() && environmentStatus.isActive,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition,
        ) {
            // The texts name at most two tools. With four updates, the first two names are shown
            // and trn receives 2 both to pick the plural form and as the "more" count. The link
            // opens the Tools tab.
            TaggedText(when (updates.size) {
                0 -> i18n.tr("No updates available")
                1 -> i18n.tr("Update available for {{tool}}  [link]View[/link]", "tool" to updates[0].name)
                2 -> i18n.tr(
                    "Update available for {{tool1}} and {{tool2}}  [link]View[/link]",
                    "tool1" to updates[0].name, "tool2" to updates[1].name
                )
                else ->
                    i18n.trn(
                        "Update available for {0}, {1}, and 1 more  [link]View[/link]",
                        "Update available for {0}, {1}, and {2,number,integer} more  [link]View[/link]",
                        updates.size - 2,
                        updates[0].name, updates[1].name, updates.size - 2
                    )
            }, onClick = { openEnvironment(GatewayEnvironmentTab.Tools, null) })
        }

        // The low-resources notice is shown whenever a warning is set, whether or not the
        // environment is active.
        FadeInOut(
            visible = environment.lowResourcesWarning != null,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition,
        ) {
            // The let also covers compositions during the exit animation, after the warning has
            // become null.
            environment.lowResourcesWarning?.let { lowResourcesWarning ->
                TaggedText(
                    i18n.tr("{{warningMessageText}}  [link]Details[/link]",
                        "warningMessageText" to lowResourcesWarning.title.localize(i18n)
                    ),
                    onClick = { openEnvironment(GatewayEnvironmentTab.Tools, null) }
                )
            }
        }

        @Suppress("CognitiveComplexMethod")
        LaunchedEffect(environment.description) {
            description.value = errorDescription ?: environment.description.description?.localize(i18n)
        }
    }
}


// Shows the description of the remote environment's current state: progress, error or a general text.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EnvironmentDescriptionContent(
    environment: RemoteEnvironmentViewState,
    i18n: I18n,
    descriptionState: MutableState<String?>,
    onShowMoreInfoRequest: () -> Unit,
    onRestartRequest: () -> Unit,
    scope: AnimatedVisibilityScope
) {
    // check the current state of the remote environment
    when (val description = environment.description) {
        is EnvironmentDescription.Progress -> {
            // show the progress
            val progressDescription = description

            // Indeterminate progress shows only the text; the pending description in
            // descriptionState wins over the progress's own.
            if (progressDescription.indeterminate) {
                // show only any pending descriptions and the indeterminate progress
                Text(descriptionState.value ?: progressDescription.description.localize(i18n))
            } else {
                // Collected only for determinate progress, so the percentage re-renders as the
                // flow emits.
                val currentProgressValue = progressDescription.progressState.collectAsState()

                // A fraction scaled to whole percent and truncated. For example, 0.427 gives 42
                // and null gives 0. The number also selects the plural form in trn.
                val displayProgress = ((currentProgressValue.value ?: 0.0) * 100).toInt()

                val progressToDisplay =
                    i18n.trn(
                        "1% complete",
                        "{0,number,integer}% complete",
                        displayProgress.toLong(),
                        displayProgress
                    )

                // show the last progress description together with the percent complete
                Text("${descriptionState.value ?: progressDescription.description.localize(i18n)} $progressToDisplay")
            }
        }

        is EnvironmentDescription.Error -> {
            val errorDescription = description

            // A details dialog exists only for EnvironmentErrors that carry a description or are
            // composite connection errors; any other error has none.
            val hasMoreInfoModal =
                (errorDescription.error as? EnvironmentError)?.let {
                    it.description != null || it is ConnectionError.CompositeError
                } ?: false

            // The detailed line exists only for EnvironmentErrors with a detailed text; it is
            // shown under the main line.
            val message =
                (description.error as? EnvironmentError)?.let {
                    it.detailed?.localize(i18n)
                }

            if (hasMoreInfoModal) {
                // With a details dialog, the text lines stack vertically and "More info" and
                // "Reconnect" sit side by side underneath.
                VerticalZebra(spacing = 0.75.unit) {
                    // A pending description wins; otherwise a localized generic error text is
                    // shown.
                    Text(descriptionState.value ?: i18n.tr(message = "Error"))
                    message?.let {
                        Text(it)
                    }

                    HorizontalZebra(spacing = 0.75.unit) {
                        Link(i18n.tr(message = "More info")) {
                            onShowMoreInfoRequest()
                        }

                        // Reconnect runs the row's first RECONNECT action, if any, as wired by the
                        // row content.
                        Link(i18n.tr(message = "Reconnect"), onClick = onRestartRequest)
                    }
                }
            } else {
                // Without a details dialog, text and link share a FlowRow that wraps onto further
                // lines when space runs out.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(0.75.unit)) {
                    Text(descriptionState.value ?: i18n.tr(message = "Error"))

                    message?.let {
                        Text(it)
                    }

                    // This link calls the same callback as "More info", which the row wires to
                    // opening the environment page.
                    Link(i18n.tr(message = "Troubleshooting"), onClick = onShowMoreInfoRequest)
                }
            }
        }

        is EnvironmentDescription.General -> {
            // General descriptions show only the remembered text; when it is empty, the
            // surrounding FadeInOut hides the block.
            Text(descriptionState.value ?: "")
        }
    }
}

/**
 * Hint descriptions are drawn in secondary color at body3 and share the "Hint" test tag with the
 * hint name.
 */
@Composable
fun EnvironmentHintDescription(hint: EnvironmentHintViewState) {
    WithContentColor(color = CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body3) {
        Text(text = hint.description, modifier = Modifier.testTag("Hint"))
    }
}

/** The environment to highlight in the provider's list (by its environment id). */
data class HighlightedEnvironment(val environmentId: String) : HighlightTarget

/**
 * One environment row of the provider's list: highlighted when it is the highlighted environment,
 * reported visible while it is shown; a click opens the environment's page.
 */
@Composable
private fun EnvironmentItem(
    highlightedEnvironment: HighlightedEnvironment?,
    devEnv: RemoteEnvironmentViewState,
    backgroundShape: RoundedCornerShape,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>?,
    highlightController: HighlightController,
    navigator: Navigator,
    viewModel: DevEnvironmentProviderViewModel,
) {
    // Only the row whose id matches gets the highlight.
    val highlightModifier =
        if (highlightedEnvironment != null && devEnv.id.environmentId == highlightedEnvironment.environmentId)
            // The highlight shape is the row background shape, so it matches the press feedback.
            Modifier.highlightable(highlightedEnvironment, shape = backgroundShape)
        else Modifier
    // Remembered on its inputs so that the row's click lambdas keep the same identity across
    // recompositions with the same environment.
    val onSelect: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit = remember(highlightController, navigator, devEnv) {
        { tab, highlightTarget -> onHighlightAndOpen(highlightController, navigator, devEnv, tab, highlightTarget) }
    }
    // Passed as the row's "more info" callback, so "More info" and "Troubleshooting" open the
    // environment page with its default tab.
    val onOpen: () -> Unit = remember(navigator, devEnv) { { navigator.navigate(Screen.GatewayEnvironment(devEnv.id)) } }
    // The per-environment view models are fetched through the getters on each composition of the
    // row.
    EnvironmentItem(
        devEnv,
        projectsViewModelGetter(devEnv.id),
        toolListViewModelGetter(devEnv.id),
        highlightModifier,
        onSelect,
        onOpen,
    )
    // The environment is reported visible while its row is shown; re-keying closes the old notice first.
    DisposableEffect(devEnv.id) {
        val lifetime = viewModel.notifyEnvironmentVisible(devEnv.id)
        onDispose { lifetime.close() }
    }
}

/**
 * Requests the highlight before navigating, so the target page can pick it up. A null tab falls
 * back to Tools: clicking a row opens the environment's Tools tab.
 */
private fun onHighlightAndOpen(
    highlightController: HighlightController,
    navigator: Navigator,
    environment: RemoteEnvironmentViewState,
    selectedTab: GatewayEnvironmentTab?,
    highlightTarget: HighlightTarget?,
) {
    highlightTarget?.let(highlightController::request)
    navigator.navigate(Screen.GatewayEnvironment(environment.id, selectedTab ?: GatewayEnvironmentTab.Tools))
}

// Draws one environment item: its island, the clickable and right-click-aware
// column, the connection status, and either the empty state or the project list.
@Composable
internal fun EnvironmentItem(
    environment: RemoteEnvironmentViewState,
    projectListViewModel: ProjectListViewModel,
    toolListViewModel: StateFlow<ToolsListViewModel?>?,
    modifier: Modifier = Modifier,
    onClick: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit,
    onShowMoreInfo: () -> Unit,
) {
    // Draws an environment's island; its status, menu, description and projects are wired to the
    // callbacks given by the caller.
    val i18n =
        LocalI18n.current
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Actions are collected as state, so the menu and the reconnect lookup follow changes to the
    // environment's actions.
    val actions by environment.actions.collectAsState()
    val projectListState by projectListViewModel.state.collectAsState()
    // A null outer flow and a null inner view model both give an empty list. flatMapLatest follows
    // only the newest view model's installed tools and drops the previous subscription.
    val installedTools by (toolListViewModel?.flatMapLatest { toolListViewModel ->
        if (toolListViewModel == null) {
            flowOf(emptyList())
        } else {
            toolListViewModel.installed.map { installed -> installed.tools }
        }
    } ?: flowOf(emptyList())).collectAsState(emptyList())

    Island {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The status combines the environment's own state with its agent's state; "active"
            // drives the test tag, the status area and the empty content.
            val environmentStatus =
                com.jetbrains.toolbox.ui.views.getConnectionStatus(
                    environment.environmentState,
                    environment.agentState
                )

            // Shared with clickable so that press feedback uses the current indication.
            val interactionSource = remember { MutableInteractionSource() }
            // A plain row click passes no tab and no highlight, so the parent opens the Tools tab.
            val onItemClick = remember(onClick) {
                {
                    onClick(null, null)
                }
            }
            // A right click only opens the actions menu, by setting the state shared with
            // ItemMenu.
            val onRightClickAction = remember {
                {
                    contextMenuExpandedState.value = true
                }
            }

            // The caller's modifier (the highlight) comes first, and clickable precedes padding,
            // so both the highlight and the click area include the padding.
            VerticalZebra(
                spacing = 0.25.unit,
                modifier = modifier
                    .clickable(interactionSource, LocalIndication.current, onClick = onItemClick)
                    .padding(
                        1.unit,
                        top = 0.5.unit,
                        end = 0.5.unit,
                        bottom = 0.5.unit
                    )
                    .onRightClick(onClick = onRightClickAction)
                    .then(
                        if (environmentStatus.isActive) {
                            Modifier.testTag("Environment.Active")
                        } else {
                            Modifier
                        }
                    )
                    .cursor(PointerIcon.Hand)
            ) {
                EnvironmentItemZebraContent(
                    environment,
                    environmentStatus,
                    onClick,
                    actions,
                    onShowMoreInfo,
                    i18n,
                    contextMenuExpandedState,
                    installedTools,
                )
            }

            // Projects, when there are any, sit below a separator. Otherwise the create-workspace
            // content is shown, but only while the environment is active.
            if (!projectListState.environmentViewProjects().isEmpty()) {
                ViewSeparator(
                    PaddingValues(0.unit, 0.75.unit)
                )
                EnvironmentProjects(environment, projectListViewModel)
            } else {
                FadeInOut(
                    visible = environmentStatus.isActive,
                    enter = defaultVerticalExpandTransition,
                    exit = defaultVerticalShrinkTransition,
                ) {
                    EnvironmentItemEmptyContent(i18n, onClick)
                }
            }
        }
    }
}

// Header row above the environment hints, with a link that accepts all of them.
@Composable
private fun AllHintsHeader(
    i18n: I18n,
    hints: List<EnvironmentHintViewState>,
) =
    Row(
        Modifier.padding(horizontal = 1.unit, vertical = 0.5.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
      // The weight lets the caption take the free width, pushing the link to the end of the row.
      SecondaryText(
          text = i18n.tr("Connections found on your computer"),
          modifier = Modifier.weight(1f),
      )
      // Accepts every hint in list order; the lambda is rebuilt only when the hint list changes.
      val importHints: () -> Unit = remember(hints) { { hints.forEach { it.onAccept() } } }
      Link(text = i18n.tr("Import all"), onClick = importHints)
    }

@Composable
private fun EnvironmentHintItem(hint: EnvironmentHintViewState) {
    val i18n = LocalI18n.current
    // Hint cards use the secondary island background so they stand apart from environment rows.
    CompositionLocalProvider(localIslandColor provides CrystalPalette.General.secondaryIslandBackground) {
        // Resolved here, so the border follows the current theme.
        Island(borderColor = HintItemBorderColor.current) {
            EnvironmentHintItemContent(hint, i18n)
        }
    }
}

/**
 * Lists the projects that an import hint would bring, indented like regular project rows and keyed
 * by stub name.
 */
@Composable
fun EnvironmentHintProjectStubs(projectStubs: List<EnvironmentHintViewState.ProjectStubViewState>) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        for (stub in projectStubs) {
            key(stub.name) {
                ProjectStub(stub,
                    itemContentPaddings = PaddingValues(
                        start = 3.unit,
                        top = DefaultItemVerticalPadding,
                        end = 0.5.unit,
                        bottom = DefaultItemVerticalPadding))
            }
        }
    }
}

/**
 * An empty 18dp box takes the place of the status for active environments. It matches the 18dp
 * height of the low-resources pill, so the row keeps its height either way.
 */
@Composable
private fun ActiveConnectionStatusPlaceholder() {
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * The environment row's head (icon, name, status, actions menu) and its description (019's
 * EnvironmentItemContent4 piece, as the function its row calls).
 */
@Composable
private fun ColumnScope.EnvironmentItemZebraContent(
    environment: RemoteEnvironmentViewState,
    environmentStatus: ConnectionStatus,
    onClick: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit,
    actions: List<ActionModel>,
    onShowMoreInfo: () -> Unit,
    i18n: I18n,
    contextMenuExpandedState: MutableState<Boolean>,
    installedTools: List<InstalledToolViewState>,
) {
    // The 3.unit minimum height keeps the head row steady when name and status are short.
    Row(
        modifier = Modifier.heightIn(min = 3.unit),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // Icon and spacer are added together, so an environment without an icon has no leading
        // gap.
        environment.icon?.let { icon ->
            alignedByBaseline {
                EnvironmentItemIcon(icon, environmentStatus)
            }
            Spacer(Modifier.width(0.75.unit))
        }
        // Null or empty secondary information gives a plain name; otherwise the name is followed
        // by a two-space divider and the details.
        val environmentSecondaryInformation = environment.secondaryInformation
        val itemModifier = Modifier
            .weight(1f, fill = false)
            .alignByBaseline()
        // The plain name may wrap at the breaks that breakableStringProvider provides; its weight
        // without fill leaves room for the status area.
        if (environmentSecondaryInformation.isNullOrEmpty()) {
            breakableStringProvider(environment.name) {
                Text(text = it, modifier = itemModifier)
            }
        } else {
            // The three strings are handed back split for wrapping and destructured as name,
            // divider and details.
            breakableStringProvider(environment.name, "  ", environmentSecondaryInformation) {
                val (name, divider, details) = breakableStrings
                // Escapes brackets so TaggedText reads them as literal text, not tags: "app[1]" becomes
                // "app\[1\]". Only details are wrapped in [pre].
                val sanitizedName = name.replace("[", "\\[").replace("]", "\\]")
                TaggedText("${sanitizedName}${divider}[pre]${details}[/pre]", itemModifier)
            }
        }
        // A fixed 2.unit gap separates the name from the status area.
        Spacer(Modifier.width(2.unit))
        Row(Modifier.heightIn(min = 3.unit).alignByBaseline(), Arrangement.Start, Alignment.CenterVertically) {
            // Active environments show the low-resources pill or the placeholder; inactive ones
            // show their connection status followed by a gap before the menu.
            if (environmentStatus.isActive) {
                if (environment.lowResourcesWarning != null) {
                    LowResourceStatus()
                } else {
                    ActiveConnectionStatusPlaceholder()
                }
            } else {
                ConnectionStatus(environmentStatus)
                Spacer(Modifier.width(0.75.unit))
            }
            // No menu is drawn when the environment has no actions, so right clicks then only set
            // the flag.
            if (actions.isNotEmpty()) {
                val title = i18n.tr("Environment actions")
                val items = actions.map {
                    // Actions flagged parentDuplicate behave like a row click (Tools tab) instead
                    // of running themselves.
                    if (it.parentDuplicate) {
                        val onSelected = remember(onClick) { { onClick(null, null) } }
                        it.asMenuItem(i18n, onSelected)
                    } else {
                        it.asMenuItem(i18n)
                    }
                }
                // Shares contextMenuExpandedState with the row's right-click handler, so either
                // the menu button or a right click opens the same menu.
                ItemMenu(
                    tooltip = title,
                    items = items,
                    contextExpandedState = contextMenuExpandedState,
                )
            }
        }
    }
    // Wraps the callback in a lambda remembered per callback, so the description receives a lambda
    // that stays the same across recompositions.
    val showMoreInfo = remember(onShowMoreInfo) { { onShowMoreInfo() } }
    // The row's click handler is reused to open tabs from the update and low-resources links.
    EnvironmentDescription(
        environment,
        environmentStatus,
        installedTools,
        openEnvironment = onClick,
        // Runs the first action that reconnects the environment, if there is one.
        onRestartRequest = { actions.firstOrNull { it.builtinActionId == BuiltinActionId.RECONNECT }?.run() },
        onShowMoreInfoRequest = showMoreInfo,
    )
}

/**
 * An environment action as an item of the row's menu; [onSelected], when given, runs instead of the action
 * (written from its callers).
 */
private fun ActionModel.asMenuItem(i18n: I18n, onSelected: (() -> Unit)? = null) =
    MenuItem(text, enabled = enabled, unsafe = dangerous, onClick = { onSelected?.invoke() ?: run() })

/**
 * The environment's icon with its status marker (019's EnvironmentItemIconContent sizes: 2 units, main icon
 * radius 0.75 unit, status marker radius 0.25 unit).
 */
@Composable
private fun EnvironmentItemIcon(icon: com.jetbrains.toolbox.platform.image.internal.Image, environmentStatus: ConnectionStatus) {
    EnvironmentIcon(icon, environmentStatus, Modifier.size(2.unit), mainIconRadius = .75.unit, statusIconRadius = .25.unit)
}

/**
 * Shown instead of the projects of an active environment that has none (039's copy of the row): a click on
 * the button acts as a click on the row.
 */
@Composable
private fun EnvironmentItemEmptyContent(i18n: I18n, onClick: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit) {
    // Shown under active environments without projects; the message and button are inset
    // horizontally by 1.unit.
    Column {
        Text(
            text = i18n.tr("No workspaces found."),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 1.unit),
        )
        Spacer(Modifier.height(0.75.unit))
        // The button calls the row's click handler with no tab, so it opens the environment's
        // Tools tab like a row click.
        Button(i18n.tr("Create Workspace"),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 1.unit),
            primary = true,
            onClick = { onClick(null, null) })
    }
}

/**
 * A hint's card content: the hint row on a zebra background, then its project stubs when it has any
 * (019's EnvironmentHintItemBoxContent and EnvironmentHintColumnContent pieces).
 */
@Composable
private fun EnvironmentHintItemContent(hint: EnvironmentHintViewState, i18n: I18n) {
    // The hint row and description come first, with the project stubs below them.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Uses the same insets as environment rows, so hint cards line up with them.
        VerticalZebra(
            modifier = Modifier.padding(
                start = 1.unit,
                top = .5.unit,
                bottom = .5.unit,
                end = .5.unit
            ),
        ) {
            // The minimum height keeps the row at least 3.unit tall even when the name and buttons
            // are shorter.
            Row(
                modifier = Modifier.heightIn(min = 3.unit), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top
            ) {
                // The spacer sits inside the let, so a hint without an icon leaves no leading gap
                // before the name. The icon is always drawn as Disconnected.
                hint.icon?.let {
                    alignedByBaseline {
                        EnvironmentItemIcon(it, ConnectionStatus.Disconnected)
                    }
                    Spacer(modifier = Modifier.width(0.75.unit))
                }
                // The weight lets the hint fill the remaining width.
                breakableStringProvider(hint.name) { Text(it, Modifier.weight(1f).alignByBaseline().testTag("Hint")) }
                // The buttons align by baseline with the hint name.
                alignedByBaseline {
                    HorizontalZebra(spacing = 1.unit) {
                        TooltipArea(text = i18n.tr("Accept import")) {
                            // This is the hint's primary action.
                            Button(i18n.tr("Import"), primary = true, onClick = { hint.onAccept() })
                        }
                        TooltipArea(text = i18n.tr("Reject import")) {
                            // Remembered per hint, so the reject lambda changes only when the hint
                            // does.
                            IconButton(icon = GenericImageKeys.Close, onClick = remember(hint) { { hint.onReject() } })
                        }
                    }
                }
            }
            // Emitted into the column after the row, so the description appears beneath it.
            EnvironmentHintDescription(hint = hint)
        }
        // The separator and stubs appear only for hints that carry projects.
        if (hint.projectStubs.isNotEmpty()) {
            ViewSeparator(padding = PaddingValues(horizontal = 0.unit, vertical = .75.unit))
            EnvironmentHintProjectStubs(hint.projectStubs)
        }
    }
}

// The low-resources pill's text (written from its caller; the text is this session's).
private fun lowResourceActiveConnectionHint(i18n: I18n) = i18n.tr("Low resources")

/**
 * A yellow pill with 11dp corners and 18dp height, sized to match
 * ActiveConnectionStatusPlaceholder so the status area keeps its height.
 */
@Composable
private fun LowResourceStatus(modifier: Modifier = Modifier) {
    val backgroundColor = CrystalPalette.Statuses.darkYellowBackground.current
    val textColor = CrystalPalette.Statuses.darkYellow.current

    WithContentColor(textColor, LocalTextStyle provides MaterialTheme.typography.body3) {
        val i18n = LocalI18n.current
        // Shadows the parameter: the caller's modifier is extended with the background and
        // 0.75.unit horizontal padding before the height is set.
        val modifier = modifier.background(backgroundColor, RoundedCornerShape(11.dp))
            .padding(horizontal = 0.75.unit)

        HorizontalZebra(
            3.dp,
            modifier.height(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The pill text comes from the localized hint helper.
            Text(lowResourceActiveConnectionHint(i18n))
        }
    }
}
