/*
 * View model for a page that creates a development environment from a template. One background
 * loop keeps polling the current account's templates and publishes only the non-archived ones. A
 * second collector rechecks the selected template's required personal parameters whenever the
 * selection changes. Derived flows combine template loading, creation progress and parameter state
 * into the busy and can-create flags. createEnvironment marks creation as running, gathers a
 * warmup and a generated name, requests the environment, and reports any failure through the error
 * manager instead of throwing.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.utils.LoadingState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn

class NewEnvPageVm(
    private val currentAccount: StateFlow<SpaceportAccount?>,
    private val actions: SpaceportActions,
    internal val settingsStore: CodeCanvasSettings,
    private val logger: Logger,
    private val errorsManager: CodeCanvasErrorManager,
    pluginScope: CoroutineScope,
    private val i18n: LocalizableStringFactory,
) {

    /**
     * Starts as Loading and is only ever replaced by Loaded, so it stays Loading until the first
     * successful fetch.
     */
    private val templatesState = MutableStateFlow<LoadingState<List<Template>>>(LoadingState.Loading)
    private val creatingInProgressState = MutableStateFlow(false)
    internal val requiredParametersState = MutableStateFlow(true)

    val creatingInProgress: StateFlow<Boolean> = creatingInProgressState.asStateFlow()

    /**
     * Gives null for any state other than Loaded, so consumers see null before the first
     * successful fetch.
     */
    val templates: StateFlow<List<Template>?> = templatesState.mapState {
        when (it) {
            is LoadingState.Loaded -> it.result
            else -> null
        }
    }
    val selectedTemplate = MutableStateFlow<Template?>(null)
    val requiredParametersAreSet: StateFlow<Boolean> = requiredParametersState.asStateFlow()
    val isLoading = templatesState.mapState { it is LoadingState.Loading }
    /**
     * Starts true and stays true while templates are still loading or a creation runs, including
     * when every fetch so far has failed.
     */
    val isBusy = combine(templatesState, creatingInProgressState) { state, creating -> state is LoadingState.Loading || creating }
            .stateIn(pluginScope, SharingStarted.Eagerly, true)
    /**
     * For example, with a template selected, its required parameters set and no creation running,
     * the result is true; any one of these failing gives false.
     */
    val canCreateEnvironment = combine(selectedTemplate, requiredParametersState, creatingInProgress) { template, requiredSet, creating ->
        template != null && requiredSet && !creating
    }
        .stateIn(pluginScope, SharingStarted.Eagerly, false)

    init {

        pluginScope.launch {
            // Waits 3 s after each attempt, including when there is no account, and 5 s after a
            // failure before trying again.
            while (isActive) {
                try {
                    updateTemplates()
                    delay(3000)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling pluginScope ends the loop
                    // instead of being reported as a load failure.
                    throw e
                } catch (t: Throwable) {
                    logger.error(t, "Failed to load templates")
                    val message = t.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Unknown error, try again later")
                    errorsManager.showError("templates-load-fail", i18n.ptrl("Failed to load templates"), message)
                    delay(5000)
                }
            }
        }

        pluginScope.launch {
            // Null selections are dropped, so clearing the selection leaves the last parameter
            // check in place.
            selectedTemplate.filterNotNull().collectLatest { template ->
                requiredParametersState.value = checkPersonalParameters(template)
            }
        }

    }

    private suspend fun updateTemplates() {
        // With no account the templates are left unchanged and the poll loop just waits again.
        val account = currentAccount.value ?: return

        val newTemplates = actions.fetchTemplates(account).getOrThrow()
        // Archived templates are not offered for new environments.
        val nonArchivedTemplates = newTemplates.filter { t -> t.archived != true }
        templatesState.value = LoadingState.Loaded(nonArchivedTemplates)

    }

    suspend fun createEnvironment(template: Template): DevEnvCreationResult? {
        val account = currentAccount.value ?: return null
        creatingInProgressState.value = true

        return try {
            // The warmup lookup's result is unwrapped only after the name is generated, so a
            // naming failure is raised first.
            val suitableWarmupResult = actions.getSuitableWarmups(account, template.id)
            val devEnvName = actions.generateName(account).getOrThrow()
            val suitableWarmup = suitableWarmupResult.getOrThrow()
            // No warmup id is sent when none is returned or its score is "NotFound".
            val warmupId = suitableWarmup.warmup?.id?.takeIf { suitableWarmup.warmupScore != "NotFound" }
            actions.createDevEnvironment(
                account,
                template.id,
                warmupId,
                template.personalUserParameters?.parameters?.mapNotNull { parameter ->
                    val parameterId = parameter.lastValueId ?: return@mapNotNull null
                    when(parameter) {
                        is PersonalParameter.EnvVarParameter -> PersonalParameterMapping.EnvVarParameter(parameter.name, parameterId)
                        is PersonalParameter.FileParameter -> PersonalParameterMapping.FileParameter(parameter.path, parameterId)
                    }
                },
                null,
                devEnvName
            ).getOrThrow()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            val message = t.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Unknown error, try again later")
            // Any other failure is shown to the user and turned into a null result, so callers never
            // see the exception.
            errorsManager.showError("create-failed", i18n.ptrl("Failed to create environment"), message)
            null
        } finally {
            // Runs on success, failure and cancellation, so the busy and can-create flags are
            // always released.
            creatingInProgressState.value = false
        }
    }

    internal fun checkPersonalParameters(template: Template): Boolean {
        val personalParameters = template.personalUserParameters ?: return true
        // A template with no personal parameters, or none marked required, counts as ready; e.g.
        // two required parameters with one lastValueId missing gives false.
        val requiredParameters = personalParameters.parameters.filter { it.required }.takeIf { it.isNotEmpty() } ?: return true

        return requiredParameters.all { it.lastValueId != null }
    }
}
