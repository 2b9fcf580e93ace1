/*
 * Renders a plugin-described Gateway page in Compose. GatewayUiPage wraps GatewayUiForm, which
 * builds a GatewayUiFormScopeImpl over the page wrapper's form and lets the content place the
 * description, the fields and the actions. Field lists and action buttons are collected from state
 * flows; GatewayUiFormFieldBody sends each field to a composable that reads that field's flows and
 * writes user input back into them. The first action becomes a submit function, provided through
 * LocalSubmitFunction so a text field's keyboard Go action validates all text fields and runs the
 * action only if none is invalid. Actions go through runAction, which reports exceptions and
 * closes the page when the action asks to.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.ActionLinkField
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RadioButtonGroupField
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidatableField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.gateway.AccountDropdown
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.UiPageWrapper
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.tinylog.kotlin.Logger

// Submit callback of the enclosing form, or null when none is provided.
internal val LocalSubmitFunction: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf { null }

/**
 * The parts of a plugin's page that a [GatewayUiForm]'s content places.
 */
interface GatewayUiFormScope {
    /**
     * Draws the form's description text; the implementation here draws nothing when the form has
     * none.
     */
    @Composable
    fun description(modifier: Modifier = Modifier)

    /**
     * Draws the form's fields and provides the submit function that text fields call on the
     * keyboard Go action.
     */
    @Composable
    fun fields(modifier: Modifier = Modifier)

    /**
     * Draws the form's action buttons with the first remaining one as primary; nothing is drawn
     * when there are no actions.
     */
    @Composable
    fun actions(modifier: Modifier = Modifier)
}

/**
 * Shows the page described by [viewModel]; closes the page right away when there is no provider.
 */
@Composable
fun GatewayUiPage(viewModel: GatewayUiPageViewModel, devEnvironmentProviderViewModel: DevEnvironmentProviderViewModel?) {
    // The navigator is read before the null check because the closing branch and the form's close
    // callback both use it.
    val navigator = LocalNavigator.current
    if (devEnvironmentProviderViewModel == null) {
        // Without a provider the page is closed once from an effect, returning before the coroutine
        // scope and error notifier are created.
        LaunchedEffect(Unit) { closePage(navigator) }
        return
    }
    val scope = rememberCoroutineScope()
    // The error is reported from a coroutine in the composition's scope, so plain callbacks such
    // as button clicks can call this notifier; each error launches its own coroutine.
    val notifyError: (Throwable) -> Unit = { scope.launch { devEnvironmentProviderViewModel.showGenericError(it) } }
    // Remembered per navigator, so the lambda stays the same across recompositions and the
    // remember blocks in fields and actions that are keyed on it are not rebuilt.
    val close = remember(navigator) { { closePage(navigator) } }
    GatewayUiForm(viewModel, notifyError, close) {
        val providerViewState by devEnvironmentProviderViewModel.state.collectAsState()
        val viewTitle by viewModel.pageWrapper.form.titleState.collectAsState()
        // The island color follows the provider only when background effects are on
        val providedValues = if (LocalShowBackgroundEffects.current) {
            listOf(LocalIslandColor provides providerViewState.islandColors.asCrystalThemeColor())
        } else {
            emptyList()
        }
        // With an empty list the provider adds no values and only draws its content.
        CompositionLocalProvider(*providedValues.toTypedArray()) {
            // The content column draws only the fields; the buttons stand in the footer.
            GatewayView(ViewTitle(viewTitle), backgroundColors = providerViewState.backgroundColors, footerContent = { actions() }) {
                fields()
            }
        }
    }
}

private fun closePage(navigator: Navigator) {
    navigator.back()
}

@Composable
fun GatewayUiForm(
    model: GatewayUiPageViewModel,
    notifyError: (Throwable) -> Unit,
    onClosePageRequest: (() -> Unit)? = null,
    onInit: () -> Unit = { model.showForm() },
    onDispose: () -> Unit = { model.closeForm() },
    content: @Composable GatewayUiFormScope.() -> Unit) {
    // The scope is kept while model is the same object; a different notifyError or close callback
    // passed later does not reach it, because they are not remember keys.
    val scope = remember(model) { GatewayUiFormScopeImpl(model.pageWrapper, notifyError, onClosePageRequest) }
    scope.content()

    // Keyed on Unit, so onInit (showForm by default) runs once after the first composition, and
    // onDispose (closeForm by default) runs once when the form leaves the composition.
    DisposableEffect(Unit) {
        onInit()
        onDispose {
            onDispose()
        }
    }
}

/**
 * Backs GatewayUiFormScope with the page wrapper's form; every method reads the form's current
 * state, and actions run through runAction with the callbacks given here.
 */
private class GatewayUiFormScopeImpl(
    private val uiPageWrapper: UiPageWrapper,
    private val notifyError: (Throwable) -> Unit,
    private val onClosePageRequest: (() -> Unit)?,
) : GatewayUiFormScope {

    @Composable
    override fun description(modifier: Modifier) {
        val description = uiPageWrapper.form.description
        if (description != null) {
            GatewayUiFormDescription(description.localize(LocalI18n.current), modifier)
        }
    }

    @Composable
    override fun fields(modifier: Modifier) {
        // Collected so the list recomposes when the form replaces it; only the validatable fields
        // take part in submit validation.
        val fields by uiPageWrapper.form.fields.collectAsState()
        val validatedFields = fields.filterIsInstance<ValidatableField<*>>()
        val i18n = LocalI18n.current
        val actionButtons by uiPageWrapper.form.actionButtons.collectAsState()

        // The first action is the default one; with no actions at all, submitFunc stays null and
        // null is provided.
        val submitFunc = actionButtons.firstOrNull()?.let { ActionModel.fromActionDescription(it, i18n) }?.let { action ->
            remember(validatedFields, i18n, onClosePageRequest, action) {
                {
                    // Every field is checked even after a failure, so each invalid field gets its
                    // own error marker, not only the first one.
                    var isFormError = false
                    validatedFields.forEach {
                        when (it) {
                            is TextField -> {
                                // A field without a validator is skipped and keeps its modifiers
                                // as they are, including any earlier error.
                                val result = it.validate() ?: return@forEach
                                // Earlier Error modifiers are removed first. Example: [Disabled,
                                // Error(old)] becomes [Disabled, Error(new)] on an Invalid result
                                // and [Disabled] on a valid one.
                                val modifiers = it.modifiers.value.filterNot { it is FieldModifier.Error }.toMutableList()
                                if (result is ValidationResult.Invalid) {
                                    isFormError = true
                                    modifiers += FieldModifier.Error(result.errorMessage.localize(i18n))
                                }
                                // Assigning a new list updates the state that VerifiedTextField
                                // collects, which shows or hides the error message.
                                it.modifiers.value = modifiers
                            }

                            else -> {
                                // Validatable fields other than text fields are logged and not
                                // validated, so they never block submission.
                                Logger.error("Unknown form field: $it")
                            }
                        }
                    }
                    // runAction still checks whether the action is enabled before running it.
                    if (!isFormError) {
                        runAction(notifyError, onClosePageRequest, action)
                    }
                }
            }
        }

        // When submitFunc is null, text fields fall back to the default keyboard actions.
        CompositionLocalProvider(LocalSubmitFunction provides submitFunc) {
            GatewayUiFormFields(fields, modifier)
        }
    }

    @Composable
    override fun actions(modifier: Modifier) {
        val actionButtons by uiPageWrapper.form.actionButtons.collectAsState()
        val i18n = LocalI18n.current
        // The list is mapped again on each composition, using the current i18n for the labels.
        val actions = actionButtons.map { ActionModel.fromActionDescription(it, i18n) }
        // With no actions nothing is drawn.
        if (actions.isNotEmpty()) {
            // The handler is remembered per close callback; notifyError is the one captured when
            // this scope was built.
            val actionHandler = remember(onClosePageRequest) {
                { action: ActionModel -> runAction(notifyError, onClosePageRequest, action) }
            }
            // Passing true leaves each button's enabled state to its own action.
            GatewayUiFormActions(actions, true, modifier, actionHandler)
        }
    }
}

/**
 * Runs the current validator of this field against its current content.
 *
 * @return The validation result. Returns `null` if the field has no validator.
 */
internal fun <T> ValidatableField<T>.validate(): ValidationResult? {
    // A null return means no validator is set, which callers tell apart from a Valid or Invalid
    // result.
    val validator = validatorState.value ?: return null
    // The validator sees the content as it is at the time of the call.
    return validator.invoke(contentState.value)
}

// Runs the action and closes the page if the action asks for it; an error of the action goes to
// [notifyError].
internal fun runAction(
    notifyError: (Throwable) -> Unit,
    onClosePageRequest: (() -> Unit)?,
    action: ActionModel,
) {
    // The && short-circuits, so a disabled action is never run and counts as not run. Any
    // Exception from run is reported and also counts as not run, so the page stays open.
    val ran = try {
        action.enabled && action.run()
    } catch (e: Exception) {
        notifyError(e)
        false
    }
    // The page closes only when run returned true and the action is marked to close the page.
    if (ran && action.shouldClosePage) {
        // With no close callback the close request is dropped.
        onClosePageRequest?.invoke()
    }
}

// Draws the normalized action buttons in a row.
@Composable
private fun GatewayUiFormActions(
    actions: List<ActionModel>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onActionClick: (ActionModel) -> Unit,
) {
    // Delimiter entries are dropped before indexing, so the primary button is the first
    // non-delimiter action. fields() takes its submit action before any delimiters are dropped.
    val normalizedActionModels = actions.filterNot { it.delimiter }
    // Returning here keeps an empty padded row out of the layout.
    if (normalizedActionModels.isEmpty()) return

    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 1.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The caller's modifier goes on the zebra, not on the outer row, which always fills the
        // width.
        HorizontalZebra(1.unit, modifier) {
            normalizedActionModels.forEachIndexed { index, action ->
                Button(
                    action.text,
                    enabled = action.enabled && enabled,
                    primary = index == 0,
                    onClick = { onActionClick(action) }
                )
            }
        }
    }
}

@Composable
internal fun GatewayUiFormFields(
    fields: List<UiField>,
    modifier: Modifier = Modifier,
) {
    // Fields are stacked in list order, 1.5 units apart.
    VerticalZebra(
        1.5.unit,
        modifier = modifier
    ) {
        for (field in fields) {
            GatewayUiFormField(field)
        }
    }
}

/**
 * Public entry point for drawing one field; RowGroup uses it to draw each of its members.
 */
@Composable
fun GatewayUiFormField(field: UiField) {
    GatewayUiFormFieldBody(field)
}

// Picks the composable that draws each kind of form field.
@Composable
private fun GatewayUiFormFieldBody(field: UiField) {
    // Read once here and shared by the branches that localize text inline.
    val i18n = LocalI18n.current
    when (field) {
        is TextField -> VerifiedTextField(field)
        is CheckboxField -> CheckboxField(field)
        is ComboBoxField<*> -> DropdownField(field)
        is LabelField -> GwLabel(field) {}
        is LinkField -> GwLink(field) {}
        is ActionLinkField -> {
            // Collected, so a click runs the action the field holds at that moment.
            val action by field.actionState.collectAsState()
            Link(action.label.localize(i18n), onClick = { action.run() })
        }
        is RadioButtonGroupField -> {
            // Labels and the selected index are separate flows; any selected index that matches no
            // label position leaves no item selected.
            val availableLabels by field.labelsState.collectAsState()
            val selectedIndex by field.selectedIndexState.collectAsState()
            // Item values are the list positions, so the selected index and the value passed to
            // selectItem share the same zero-based numbering as the labels.
            RadioButtonGroup(
                items = availableLabels.mapIndexed { index, labelContent ->
                    RadioItem(index) { Text(labelContent.localize(i18n)) }
                },
                selectedValue = selectedIndex,
                onCheckedChange = { newSelection: Int -> field.selectItem(newSelection) }
            )
        }
        is CallToActionField -> CallToAction(field)
        is RowGroup -> RowGroup(field.fields)
        is AccountDropdownField -> {
            // The lambda below calls the logout callback most recently collected from the field.
            val text by field.labelState.collectAsState()
            val onLogOut by field.onLogOutRequestState.collectAsState()
            AccountDropdown(
                text.localize(i18n),
                { onLogOut() }
            )
        }
        is ValidationErrorField -> ValidationError(field)
        is SectionField -> Section(field)
        else -> Logger.error("Unknown form field: $field")
    }
}

@Composable
private fun CallToAction(field: CallToActionField) {
    // The text and the action are collected separately, so each one updates on its own.
    val text by field.textState.collectAsState()
    val action by field.actionState.collectAsState()
    // Both the text and the button label use body2 typography.
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
        HorizontalZebra(0.75.unit, Modifier.fillMaxWidth().padding(bottom = 1.unit)) {
            Text(text.localize(LocalI18n.current))
            Button(action.label.localize(LocalI18n.current), primary = true, onClick = { action.run() })
        }
    }
}

// Lays out form fields in a wrapping row; a field with a positive weight takes that share of the row.
@Composable
private fun RowGroup(rowFields: Array<out RowGroup.RowField>) {
    // Fields wrap onto new lines when the row runs out of width, 1 unit apart across and 0.75
    // units apart down.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalArrangement = Arrangement.spacedBy(0.75.unit),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        for (rowField in rowFields) {
            // Weights share the leftover width of one line. Example: weights 1 and 2 split it 1:2,
            // while a weight of 0 leaves the field at its natural width.
            Box(
                modifier = if (rowField.settings.weight <= 0f) Modifier else Modifier.weight(rowField.settings.weight),
                contentAlignment = Alignment.TopStart
            ) {
                GatewayUiFormField(rowField.field)
            }
        }
    }
}

// Shows the account dropdown for the given account name, wiring in the logout callback.
@Composable
fun AccountDropdown(name: String, logout: () -> Unit, modifier: Modifier = Modifier) {
  // Remembered per logout callback, so the lambda passed on keeps its identity while logout is
  // unchanged.
  val logoutEvent = remember(logout) { { logout() } }
  // Calls the imported AccountDropdown component, which takes the modifier in second place.
  AccountDropdown(name, modifier, onLogout = logoutEvent)
}

/**
 * Shows the field's text in the style it asks for, followed by [content] in the same row.
 */
@Composable
private fun GwLabel(field: LabelField, content: @Composable RowScope.() -> Unit) {
    // Style is collected too, so a change between Secondary and other styles redraws the label.
    val text by field.textState.collectAsState()
    val style by field.labelStyleState.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every style other than Secondary is drawn as a regular label.
        when (style) {
            LabelStyleType.Secondary -> SecondaryText(text.localize(LocalI18n.current), modifier = Modifier.alignByBaseline())
            else -> Label(text.localize(LocalI18n.current), modifier = Modifier.alignByBaseline())
        }
        // A 0.5-unit gap separates the text from whatever content the caller adds.
        Spacer(Modifier.width(0.5.unit))
        content.invoke(this)
    }
}

/**
 * Shows the field as a link, followed by [content] in the same full-width row.
 */
@Composable
private fun GwLink(field: LinkField, content: @Composable RowScope.() -> Unit) {
    // Text and URL are separate flows; the link opens the URL collected most recently.
    val text by field.textState.collectAsState()
    val linkUrl by field.urlState.collectAsState()
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 1.unit), verticalAlignment = Alignment.CenterVertically) {
        Link(text.localize(LocalI18n.current), url = linkUrl)
        Spacer(Modifier.width(0.5.unit))
        content.invoke(this)
    }
}

@Composable
private fun VerifiedTextField(field: TextField) {
    // Remembered so the same requester stays attached to the input across recompositions.
    val focusRequester = remember { FocusRequester() }
    val modifiers = field.modifiers.collectAsState()
    val label = field.labelState.collectAsState()
    // The local TextFieldValue keeps the cursor and selection between edits; only its text is
    // passed back to the field.
    val tfvm = remember { mutableStateOf(TextFieldValue(field.contentState.value)) }
    val rawTextField = field.contentState.collectAsState()
    // When the content changes from outside, the local value is replaced and the cursor moves to
    // the start. If the field stores typed text unchanged, both sides stay equal after typing and
    // the cursor is kept.
    if (tfvm.value.text != rawTextField.value) {
        tfvm.value = TextFieldValue(rawTextField.value)
    }
    val weight = field.weightState.collectAsState()
    val placeholder = field.placeholderState.collectAsState()
    val autoFocusState = field.autoFocusState.collectAsState()
    val textType = field.textTypeState.collectAsState()

    // Only the Password type masks the characters; every other type shows them as typed.
    val visualTransformation = when (textType.value) {
        TextType.Password -> PasswordVisualTransformation()
        else -> VisualTransformation.None
    }

    // The input is enabled unless a Disabled modifier is present, and only the first Error
    // modifier's message is shown.
    val enabled = modifiers.value.none { it is FieldModifier.Disabled }
    val error = modifiers.value.firstOrNull { it is FieldModifier.Error } as FieldModifier.Error?
    val submitFunction = LocalSubmitFunction.current
    // The Go key runs the form's submit validation; with no submit function the default keyboard
    // actions apply.
    val keyboardActions = if (submitFunction != null) KeyboardActions(onGo = { submitFunction.invoke() }) else KeyboardActions.Default
    val localI18n = LocalI18n.current

    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
            // Each change updates the local value first, then passes its text to the field's
            // onValueChange.
            Input(
                value = tfvm.value,
                modifier = (weight.value?.let { Modifier.weight(it) } ?: Modifier).focusRequester(focusRequester),
                onValueChange = { value: TextFieldValue ->
                    tfvm.value = value
                    field.onValueChange(tfvm.value.text)
                },
                enabled = enabled,
                label = label.value.localize(localI18n),
                placeholder = placeholder.value?.localize(localI18n),
                isError = error != null,
                visualTransformation = visualTransformation,
                keyboardActions = keyboardActions
            )
            // pad the row up to the next whole weight
            weight.value?.let { weight ->
                val requiredSpace = kotlin.math.ceil(weight)
                // Example: weight 1.5 gives ceil 2 and a spacer of weight 0.5, so the input takes
                // 1.5 of 2 shares. A whole-number weight adds no spacer.
                if (requiredSpace > weight) {
                    Spacer(Modifier.weight(requiredSpace - weight))
                }
            }
            // Keyed on the flag, so focus is requested each time autoFocus turns true, and not
            // when it turns false.
            LaunchedEffect(autoFocusState.value) {
                if (autoFocusState.value) {
                    focusRequester.requestFocus()
                }
            }
        }
        // An empty message is passed when there is no error; the fade animation hides it in that
        // case.
        ValidationError(error != null, error?.message ?: "", Modifier.padding(top = 1.unit))
    }
}

@Composable
private fun CheckboxField(field: CheckboxField) {
    // The label is localized on each composition with the current i18n.
    val labelState by field.textState.collectAsState()
    val checked by field.checkedState.collectAsState()
    // A toggle is written straight into checkedState, and the collected value then redraws the
    // box.
    Checkbox(
        checked = checked,
        onCheckedChange = { field.checkedState.value = it },
        label = labelState.localize(LocalI18n.current),
    )
}

// A drop-down choice; a choice is written to selectedValueState, and the collected flow passes it
// back as the selected value.
@Composable
private fun <T> DropdownField(field: ComboBoxField<T>) {
    val i18n = LocalI18n.current
    val label by field.labelState.collectAsState()
    val selectedValue by field.selectedValueState.collectAsState()
    val values by field.valuesState.collectAsState()
    val modifiers by field.modifiers.collectAsState()
    // Matched by equality, and the first equal option wins; -1 means no option holds the current
    // value.
    val selectedIndex = values.indexOfFirst { it.value == selectedValue }
    // Select takes no value outside its items: the warning is logged and nothing is drawn.
    if (selectedIndex < 0) {
        // Keyed on the value, so the warning is logged once for each distinct value that is not
        // found.
        LaunchedEffect(selectedValue) {
            Logger.warn("DropdownField's options contain no element with value '$selectedValue'")
        }
        return
    }
    Column {
        // The label sits above the select with 0.5 units of vertical padding.
        Label(label.text.localize(i18n), modifier = Modifier.padding(vertical = 0.5.unit))
        // Items are keyed by their position, since the field's values may be null.
        Select(
            items = values.mapIndexed { index, it -> SelectItem(index, it.label.localize(i18n), enabled = modifiers.none { it is FieldModifier.Disabled }) },
            selectedValue = selectedIndex,
            onSelectedChange = { field.selectedValueState.value = values[it].value },
        )
    }
}

// Draws a collapsible section: its title, its expandable content fields and the toggle that
// expands or collapses them.
@Composable
private fun Section(field: SectionField) {
    // Expanded state, content and title are collected separately; toggle() is expected to flip
    // expandedState.
    val expanded by field.expandedState.collectAsState()
    val contentList by field.contentState.collectAsState()
    val title by field.titleState.collectAsState()
    CollapsibleColumn(
        title = title,
        onHeaderClick = { field.toggle() },
        expanded = expanded,
    ) {
        // Content fields are spaced 1 unit apart inside the collapsible area.
        Column(verticalArrangement = Arrangement.spacedBy(1.unit), modifier = Modifier.padding(vertical = 0.5.unit)) {
            // Fields are drawn in list order.
            contentList.forEach { currentField ->
                GatewayUiFormFieldBody(field = currentField)
            }
        }
    }
}

@Composable
private fun ValidationError(visible: Boolean, errorMessage: String, modifier: Modifier = Modifier) {
    // Expands in when visible becomes true and shrinks out when it becomes false.
    FadeInOut(
        visible = visible,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition
    ) {
        ValidationError(errorMessage, modifier)
    }
}

@Composable
private fun ValidationError(field: ValidationErrorField, modifier: Modifier = Modifier) {
    // The message is localized with the i18n current at composition time.
    val localizableError = field.textState.collectAsState()
    ValidationError(localizableError.value.localize(LocalI18n.current), modifier)
}

@Composable
private fun ValidationError(errorMessage: String, modifier: Modifier = Modifier) {
    // Every validation message is drawn in the palette's red status color.
    WithContentColor(CrystalPalette.Statuses.red) {
        Text(errorMessage, modifier)
    }
}

@Composable
internal fun GatewayUiFormDescription(
    text: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is extended to 80% of the available width, so the description text
    // wraps short of the right edge.
    Row(
        modifier = modifier.fillMaxWidth(fraction = 0.8f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryText(text)
    }
}
