/*
 * Builds the page for creating an environment from a template: a name field, one branch
 * autocomplete field per repository connection and a combo box per personal parameter, all backed
 * by EnvParametersVm. The page and its view model share one child coroutine scope, and the page's
 * field list and action buttons are StateFlows derived from view model flows inside it. The init
 * block links the two sides: branch suggestions flow from the view model into the fields, and
 * typed branch text flows back into vm.branchOverrides. Calling cleanup cancels that scope, which
 * stops every collector started here.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.InternalDialogService
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.utils.LoadingState

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Shows page asking for environment parameters
 */
class EnvParametersPage(
    templateFlow: StateFlow<Template?>,
    pluginScope: CoroutineScope,
    private val toolboxUi: ToolboxUi,
    internal val dialogService: InternalDialogService,
    spaceportActions: SpaceportActions,
    spaceportAccount: SpaceportAccount,
    errorsManager: CodeCanvasErrorManager,
    logger: Logger,
    internal val i18n: LocalizableStringFactory,
    private val components: UiComponents,
    internal val afterCreationHandle: (DevEnvCreationResult) -> Unit
) : UiPage(SingleStateFlow(i18n.ptrl("New Environment"))) {
    /**
     * Read once from the flow's current value when the page is constructed, so later emissions are
     * not seen, and a null value throws here.
     */
    private val template = templateFlow.value!!

    /**
     * The SupervisorJob is a child of the plugin scope's job, so cancelling the plugin scope stops
     * this page, while one failing child coroutine does not cancel its siblings.
     */
    private val coroutineScope = CoroutineScope(
        SupervisorJob(pluginScope.coroutineContext.job) + CoroutineName("EnvParametersPage scope")
    )

    /**
     * The view model is given the same scope, so its work also stops when cleanup cancels it.
     */
    internal val vm = EnvParametersVm(
        template,
        spaceportAccount,
        spaceportActions,
        errorsManager,
        logger,
        i18n,
        coroutineScope
    )

    /**
     * Captured once so that every isBusy() call returns the same flow instance.
     */
    private val isBusy = vm.isBusy()

    override fun isBusy(): StateFlow<Boolean> = isBusy

    /**
     * After this, coroutines launched by the page's actions start in a cancelled scope and are
     * cancelled at once.
     */
    fun cleanup() {
        coroutineScope.cancel()
    }

    private val createParameterAction = object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("Create new")
        override fun run() {
            // run is not a suspend function, so the dialog is driven from a coroutine in the page
            // scope; a parameter is created only if the dialog returns one.
            coroutineScope.launch { addParameterRun(this@EnvParametersPage) }
        }
    }


    /**
     * The validator rejects blank input, so a name of only spaces is reported as invalid.
     */
    private val nameField = TextField(
        SingleStateFlow(i18n.ptrl("Name")),
        vm.name,
        SingleStateFlow(TextType.General),
        SingleStateFlow(false),
        SingleStateFlow(null),
        SingleStateFlow(null),
        SingleStateFlow<(String) -> ValidationResult>({ v ->
            if (v.isBlank()) ValidationResult.Invalid(i18n.ptrl("New environment must have a name"))
            else ValidationResult.Valid
        })
    )

    /**
     * One suggestion flow per repository connection id, seeded with the template's default branch
     * or "default" when that is null; if two connections share an id, the later one replaces the
     * earlier.
     */
    private val branchesFieldsValues = buildMap {
        template.repoConnections?.forEach { repo ->
            val key = repo.connection.id
            val defaultBranch = repo.defaultBranch ?: "default"
            put(key, MutableStateFlow(listOf(AutocompleteTextField.ValueItem(defaultBranch))))
        }
    }

    /**
     * Each field uses the flow from branchesFieldsValues for the same id, which exists because
     * both maps are built from the same repoConnections.
     */
    private val branchesFields = buildMap {
        template.repoConnections?.forEach { repo ->
            val key = repo.connection.id
            put(
                key,
                AutocompleteTextField(
                    SingleStateFlow(i18n.pnotr(repo.connection.name)),
                    "",
                    branchesFieldsValues[key]!!,
                    SingleStateFlow(null),
                    SingleStateFlow(null),
                )
            )
        }
    }

    /**
     * Fields follow repoConnections order; a null list gives an empty section.
     */
    private val branchesSectionContent = buildList<UiField> {
        template.repoConnections?.forEach { repo ->
            add(branchesFields[repo.connection.id]!!)
        }
    }

    private val branchesSection = SectionField("Repository branches", true, branchesSectionContent)

    /**
     * The template name is joined to the prefix before localization, so the whole text becomes a
     * single string.
     */
    private val templateNameField = LabelField(i18n.ptrl("Template: " + template.name))

    /**
     * Either view model flow emitting rebuilds the whole field list; Lazily starts collection at
     * the first subscriber and keeps it until the scope is cancelled, with an empty list before
     * the first value.
     */
    override val fields: StateFlow<List<UiField>> = combine(
        vm.templateParametersState,
        vm.availableParameters
    ) { state, parameters ->
        listOf(
            templateNameField,
            nameField,
            branchesSection,
            parametersSection(
                buildParameterFields(state, parameters)
            )
        )
    }.stateIn(coroutineScope, SharingStarted.Lazily, emptyList())

    /**
     * The Create button's enabled flag follows vm.isValid().
     */
    override val actionButtons: StateFlow<List<ActionDescription>> =
        vm.isValid().map { buildActionButtons(it) }.stateIn(coroutineScope, SharingStarted.Lazily, emptyList())

    init {
        coroutineScope.launch {
            // collectLatest drops work on an older branch map when a newer one arrives; ids
            // without a suggestion flow are skipped. For example, branches main and dev yield two
            // items, while an empty list yields a single "default" item.
            vm.repoBranches.collectLatest { allBranches ->
                for ((repoId, branches) in allBranches) {
                    branchesFieldsValues[repoId]?.emit(
                        branches
                            .map { AutocompleteTextField.ValueItem(it.name, it.name) }
                            .ifEmpty { listOf(AutocompleteTextField.ValueItem("default")) }
                    )
                }
            }
        }

        // One coroutine per field, each running syncTo with that repository's suggestion flow.
        for ((repoId, field) in branchesFields) {
            coroutineScope.launch {
                field.syncTo(branchesFieldsValues[repoId]!!)
            }
        }

        // Repositories missing from vm.branchOverrides end their coroutine at once; blank text is
        // sent as null, so "" becomes null and "main" stays "main".
        for ((repoId, field) in branchesFields) {
            coroutineScope.launch {
                val branchState = vm.branchOverrides[repoId] ?: return@launch
                field.contentState.collect { value ->
                    branchState.emit(value.takeIf { it.isNotBlank() })
                }
            }
        }
    }

    /**
     * The first option, "Not set", maps to null; each parameter adds its key as label and its id
     * as value, so two parameters give three options.
     */
    private fun parameterFieldsValues(parameters: List<UserParameter>): List<ComboBoxField.LabelledValue<String?>> {
        return buildList {
            add(ComboBoxField.LabelledValue(i18n.ptrl("Not set"), null))
            for (parameter in parameters) {
                add(
                    ComboBoxField.LabelledValue(
                        i18n.pnotr(parameter.key),
                        parameter.id
                    )
                )
            }
        }
    }

    /**
     * Template parameters whose label has no value flow in personalParametersValues are skipped.
     * Options depend on the loading state: a single placeholder holding lastValueId while loading,
     * none on failure, and the full list once loaded.
     */
    private fun buildParameterFields(
        state: TemplateParametersState,
        availableParameters: LoadingState<List<UserParameter>>
    ): List<UiField> {
        return buildList {
            state.parameters.forEach { p ->
                val key = p.label()
                val value = state.personalParametersValues[key] ?: return@forEach
                add(
                    components.combobox(
                        null,
                        i18n.pnotr("${p.label()}:"),
                        MutableStateFlow(
                            when (availableParameters) {
                                LoadingState.Loading -> listOf(
                                    ComboBoxField.LabelledValue(
                                        i18n.ptrl("Loading..."),
                                        p.lastValueId
                                    )
                                )

                                is LoadingState.Failed -> listOf()
                                is LoadingState.Loaded -> parameterFieldsValues(availableParameters.result)
                            }
                        ),
                        value,
                        null,
                        buildList {
                            // Choices cannot be made while the options are still loading.
                            if (availableParameters is LoadingState.Loading) {
                                add(FieldModifier.Disabled())
                            }
                            // A required parameter with no selection shows an error until a value
                            // is chosen.
                            if (key in state.requiredParams && value.value == null) {
                                add(FieldModifier.LocalizableError(i18n.ptrl("Fill in required parameter")))
                            }
                        }
                    )
                )
            }
            // Always added last, even when no parameter fields were built.
            add(
                CallToActionField(
                    i18n.ptrl("If you do not have suitable parameter"),
                    createParameterAction
                )
            )
        }
    }

    private fun parametersSection(parameterFields: List<UiField>) =
        SectionField("Personal parameters", true, parameterFields)

    internal fun close() {
        toolboxUi.hideUiPage(this)
    }

    /**
     * shouldClosePage is false, so the page stays open while buildActionButtonsRun runs in the
     * page scope.
     */
    internal fun buildActionButtons(canCreate: Boolean): List<ActionDescription> {
        return listOf(object : RunnableActionDescription {
            override val label: LocalizableString = i18n.ptrl("Create")
            override val shouldClosePage: Boolean = false
            override val isEnabled: Boolean = canCreate
            override fun run() {
                coroutineScope.launch { buildActionButtonsRun(this@EnvParametersPage) }
            }
        })
    }
}
