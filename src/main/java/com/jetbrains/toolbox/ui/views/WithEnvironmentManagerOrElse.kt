/*
 * Resolves an EnvironmentViewManager for a remote environment screen and renders a view model
 * built from it, or from a local factory when the screen carries no environment id.
 * renderRemoteEnvironmentModel drives the flow: withEnvironmentManagerOrElse chooses the remote or
 * local StateFlow of ModelState, which is collected and mapped to a loading island, back
 * navigation or the caller's content. renderRemoteEnvironmentModels turns two factories into one
 * by combining their flows and merging each pair of states with zip, then delegates to the
 * single-model renderer.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManager.ModelState
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.composableBack
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.rememberComputationScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * With an id and a created manager the result is block's value; with no id it is orElse's value,
 * or null when orElse is absent.
 */
@Composable
fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
    environmentViewManagerFactory: EnvironmentViewManagerFactory,
    snackbarManager: SnackbarManager,
    coroutineScope: CoroutineScope,
    block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
    orElse: @Composable (() -> T)? = null
): T? {
    val navigator = LocalNavigator.current
    return devEnvironmentId?.let { id ->
        val manager = environmentViewManagerFactory.create(id) ?: run {
            // no manager for this environment: tell the user and leave the screen
            val showSnackbar = remember<suspend CoroutineScope.() -> Unit>(snackbarManager, this) {
                {
                    snackbarManager.showSnackbar(
                        snackbarManager.environmentNotAvailable(
                            devEnvironmentId.toString()
                        )
                    )
                }
            }
            // Keyed on the screen, so the snackbar launch runs once for this screen rather than on
            // every recomposition; it is started in the passed coroutineScope, not in the effect's
            // own coroutine.
            LaunchedEffect(this) {
                coroutineScope.launch(block = showSnackbar)
            }
            navigator.composableBack()
            return@let null
        }
        block(id, manager)
    } ?: orElse?.invoke()
}

@Composable
fun <ViewModel, ScreenType : Screen.RemoteEnvironmentScreen> ScreenType.renderRemoteEnvironmentModel(
    environmentViewManagerFactory: EnvironmentViewManagerFactory,
    snackbarManager: SnackbarManager,
    localViewModelFactory: () -> ViewModel,
    remoteViewModelFactory: (EnvironmentViewManager, CoroutineScope) -> StateFlow<EnvironmentViewManager.ModelState<ViewModel>>,
    loadingTitle: ViewTitle,
    content: @Composable (ViewModel) -> Unit
) {
    val navigator = LocalNavigator.current
    val uiCoroutineScope = rememberCoroutineScope()
    // The computation scope is derived from the UI scope and handed only to the remote factory, so
    // remote loading runs there while collection stays on the UI side.
    val computationScope = rememberComputationScope(uiCoroutineScope)

    val modelStateFlow = withEnvironmentManagerOrElse(
        environmentViewManagerFactory = environmentViewManagerFactory,
        snackbarManager = snackbarManager,
        coroutineScope = uiCoroutineScope,
        block = { _, manager ->
            remember { remoteViewModelFactory(manager, computationScope) }
        },
        orElse = { remember { SingleStateFlow(ModelState.Success(localViewModelFactory())) } }
    )

    if (modelStateFlow == null) {
        navigator.composableBack()
        return
    }

    // Recomposes whenever the chosen flow emits a new ModelState.
    val modelState = modelStateFlow.collectAsState()

    when (val localModelState = modelState.value) {
        is ModelState.Loading -> IslandView(loadingTitle) {}

        is ModelState.Error -> {
            localModelState.status
            // Any error state leaves the screen.
            navigator.composableBack()
        }

        is ModelState.Success -> content(localModelState.state)
    }
}

@Composable
fun <A, B, ScreenType : Screen.RemoteEnvironmentScreen> ScreenType.renderRemoteEnvironmentModels(
    environmentViewManagerFactory: EnvironmentViewManagerFactory,
    snackbarManager: SnackbarManager,
    localViewModelFactoryA: () -> A,
    remoteViewModelFactoryA: (EnvironmentViewManager, CoroutineScope) -> StateFlow<ModelState<A>>,
    localViewModelFactoryB: () -> B,
    remoteViewModelFactoryB: (EnvironmentViewManager, CoroutineScope) -> StateFlow<ModelState<B>>,
    loadingTitle: ViewTitle,
    content: @Composable (A, B) -> Unit
) {
    // Remembered pair factory so both local models are built together and match the single-model
    // signature.
    val localViewModelFactory = remember(localViewModelFactoryA, localViewModelFactoryB) {
        {
            Pair(localViewModelFactoryA(), localViewModelFactoryB())
        }
    }

    // combine emits only after both flows have emitted; stateIn with Lazily starts collecting on
    // the first subscriber and reports Loading until then.
    val remoteViewModelFactory = remember(remoteViewModelFactoryA, remoteViewModelFactoryB) {
        { it: EnvironmentViewManager, coroutineScope: CoroutineScope ->
            combine(
                remoteViewModelFactoryA(it, coroutineScope),
                remoteViewModelFactoryB(it, coroutineScope)
            ) { a, b ->
                a.zip(b)
            }.stateIn(coroutineScope, SharingStarted.Lazily, ModelState.Loading)
        }
    }

    this.renderRemoteEnvironmentModel(
        environmentViewManagerFactory,
        snackbarManager,
        localViewModelFactory,
        remoteViewModelFactory,
        loadingTitle
    ) {
        // The single model here is always a Pair, from either the local pair factory or zip.
        val (valueA, valueB) = it
        content(valueA, valueB)
    }
}

/**
 * An error in this wins over one in other, and Success needs both sides, for example Loading with
 * Success gives Loading while Success with Error gives the Error.
 */
fun <A, B> ModelState<out A>.zip(other: ModelState<out B>): ModelState<Pair<A, B>> =
    when {
        this is ModelState.Error -> this as ModelState<Pair<A, B>>
        other is ModelState.Error -> other as ModelState<Pair<A, B>>
        this is ModelState.Success && other is ModelState.Success -> ModelState.Success(
            Pair(this.state, other.state)
        )

        else -> ModelState.Loading
    }
