package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.RadioButtonGroupField
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidatableField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Expands and shrinks vertically while fading, so the surrounding layout moves smoothly instead of
 * jumping.
 */
@Composable
private fun ValidationError(visible: Boolean, errorMessage: String, modifier: Modifier = Modifier) {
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
    // Collecting the state recomposes this error whenever its text changes, and it is localized
    // with the current localizer each time.
    val localizableError = field.textState.collectAsState()
    val localizer = LocalI18n.current

    ValidationError(localizableError.value.localize(localizer), modifier)
}

@Composable
private fun ValidationError(errorMessage: String, modifier: Modifier = Modifier) {
    WithContentColor(CrystalPalette.Statuses.red) {
        Text(errorMessage, modifier)
    }
}

/**
 * Runs the current validator of this field against its current content.
 *
 * @return The validation result. Returns `null` if the field has no validator.
 */
internal fun <T> ValidatableField<T>.validate(): ValidationResult? {
    val content = contentState.value
    val callback = validatorState.value
    // No validator gives null, which callers can tell apart from a failing ValidationResult.
    val validator = callback ?: return null
    val validation = validator.invoke(content)

    return validation
}

// Runs the action and closes the page if the action asks for it.
internal fun runAction(
    onClosePageRequest: (() -> Unit)?,
    action: ActionModel,
) {
    val boxedDataSupplier = action

    // run() is called only when the action is enabled, and the page may close only if run()
    // returns true and the action also asks for it.
    if (boxedDataSupplier.enabled && boxedDataSupplier.run()) {
        val shouldClosePage = boxedDataSupplier.shouldClosePage
        if (shouldClosePage) {
            // With no close callback the close request is dropped and the action's result is
            // otherwise unchanged.
            onClosePageRequest?.invoke()
        }
    }
}

/**
 * Reads the current list of UI fields from the given state.
 *
 * @param fields the state holding the UI fields
 */
internal fun formFields(fields: State<List<UiField>>): List<UiField> {
    val fieldsFlow = fields
    // Reading State.value during composition subscribes the caller, so a new field list triggers
    // recomposition.
    val initialFields = fieldsFlow.value
    val list = initialFields

    return list
}

/**
 * Reads the current dialog model from the given state.
 *
 * @param dialog the state holding the current DialogModel, or `null` if there is no dialog
 */
private fun dialogModel(dialog: State<GatewayUiDialogsHandler.DialogModel?>): GatewayUiDialogsHandler.DialogModel? {
    val dialogModelFlow = dialog
    val initialDialogModel = dialogModelFlow.value
    val dialogModelState = initialDialogModel

    val boundDialogModel = dialogModelState

    return boundDialogModel
}

private fun DisposableEffectScope.disposableEffectOf(
    onInit: (() -> Unit)?,
    onDisposeAction: () -> Unit,
): DisposableEffectResult {
    val init = onInit
    // onInit runs at once when the effect enters composition, before the dispose handler is
    // registered; a null onInit is skipped.
    init?.invoke()
    val disposeAction = onDisposeAction
    val token = onDispose { disposeAction() }
    return token
}

private fun UiField.fieldVisible(visible: State<Boolean>): Boolean {
    val boxedDataSupplier = visible.value

    return boxedDataSupplier
}

private fun UiField.fieldAction(action: State<RunnableActionDescription>): RunnableActionDescription {
    val actionValue = action.value

    return actionValue
}

private fun UiField.fieldLabels(labels: State<List<LocalizableString>>): List<LocalizableString> {
    val labelsState = labels

    return labelsState.value
}

private fun UiField.selectedItemIndex(selectedItem: State<Int>): Int =
    selectedItem.value

private fun UiField.selectRadioIndex(newSelection: Int) {
    // The receiver must be a RadioButtonGroupField; any other UiField makes this cast throw
    // ClassCastException.
    val selectedIndexState = (this as RadioButtonGroupField).selectedIndexState
    val target = selectedIndexState
    target.value = newSelection
}

private fun UiField.fieldText(text: State<LocalizableString>): LocalizableString {
    val localizableText = text.value

    return localizableText
}

private fun UiField.onLogOutAction(onLogOut: State<() -> Unit>): () -> Unit {
    val callback = onLogOut.value

    return callback
}
