/*
 * Renders a chat interactive request as Compose UI and writes the user's answer back to chat
 * storage. The returned composable switches on the request state: a pending request gets a form
 * with one control per field, and settled requests get a read-only card. Each field becomes a
 * descriptor that holds its value state and validator; controls edit that state and show
 * validation errors. Apply validates all descriptors and stores an Accepted state with the typed
 * values, while Cancel stores Rejected. Both writes run inside a database change scope.
 */
package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestedField
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.RequestedFieldValue
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

fun ChatMessage.FunctionInteractiveRequest.renderToCompose(storage: ChatStorageEntity) : @Composable () -> Unit {
    return {
        val localI18n = LocalI18n.current
        when (val state = state) {
            is InteractiveRequestState.Requested -> {
                // Remembered without keys, so the descriptors and the values typed into them
                // survive recomposition for as long as this branch stays in the composition. The
                // Apply handler reads the same list that the controls edit.
                val fieldsDescriptors = remember {
                    state.fields.map { it.asDescriptor(localI18n) }
                }

                // Apply and Cancel only write a new state to storage. The form is swapped for the
                // accepted or rejected card when storage delivers that state back as a new
                // request.
                requestedForm(message,
                    fieldsDescriptors = fieldsDescriptors,
                    onApply = changeDatabase { acceptRequest(this@renderToCompose, storage, fieldsDescriptors) },
                    onCancel = changeDatabase { rejectRequest(this@renderToCompose, storage) })

            }

            is InteractiveRequestState.Cancelled, -> {
                // Cancelled and Rejected share the same card and differ only in the reason text.
                rejectedForm(this, localI18n.tr("Request cancelled"))
            }

            is InteractiveRequestState.Rejected -> {
                rejectedForm(this, localI18n.tr("Request rejected"))
            }

            is InteractiveRequestState.Accepted -> {
                acceptedForm(this)
            }
        }
    }
}

/**
 * Sets each field's starting value. Text and number fields start as null, so a required one fails
 * until filled in, and they get a validator. Booleans start at their default. A choice list starts
 * at its first choice value, so it needs at least one choice, because first() throws on an empty
 * collection.
 */
private fun InteractiveRequestedField.asDescriptor(i18n: I18n) : RequestedFieldControlDescriptor<*, *> {
    return when(this) {
        is InteractiveRequestedField.TextField -> {
            RequestedFieldControlDescriptor(this, null, validator = textValidator(this, i18n))
        }
        is InteractiveRequestedField.NumberField -> {
            RequestedFieldControlDescriptor(this, null, validator = numberValidator(this, i18n))
        }
        is InteractiveRequestedField.BooleanField -> {
            RequestedFieldControlDescriptor(this, defaultState)
        }
        is InteractiveRequestedField.ChoiceListField -> {
            RequestedFieldControlDescriptor(this, choices.values.first())
        }
    }
}

// Stores the accepted values only when every field passes validation
private fun ChangeScope.acceptRequest(request: ChatMessage.FunctionInteractiveRequest, storage: ChatStorageEntity, fields: List<RequestedFieldControlDescriptor<*, *>>) {
    // Enabling runs on every descriptor in its own pass before checking, because all() below stops
    // at the first field that fails and would skip the later fields.
    fields.forEach { it.enableValidating() }

    val isOk = fields.all { it.validate() == null }
    // On failure nothing is written and the state stays Requested, so the form remains open for
    // correction.
    if (isOk) {
        storage.updateInteractiveRequest(request.id) { prevState ->
            prevState.copy(state=InteractiveRequestState.Accepted(fields.map { getAsAcceptedField(it) }))
        }
    }
}

private fun ChangeScope.rejectRequest(request: ChatMessage.FunctionInteractiveRequest, storage: ChatStorageEntity) {
    storage.updateInteractiveRequest(request.id) { m ->
        m.copy(state=InteractiveRequestState.Rejected)
    }
}

/**
 * Pairs a field with its typed value, or with null when the state is empty or of an unexpected
 * type. Text is trimmed, so "  abc " is stored as "abc".
 */
private fun getAsAcceptedField(descriptor: RequestedFieldControlDescriptor<*, *>) : Pair<InteractiveRequestedField, RequestedFieldValue?> {
    val value = when (val field = descriptor.field) {
        is InteractiveRequestedField.TextField -> {
            (descriptor.valueState.value as? String)?.trim()?.let { RequestedFieldValue.StringValue(it) }
        }

        is InteractiveRequestedField.NumberField -> {
            (descriptor.valueState.value as? Int)?.let { RequestedFieldValue.IntValue(it) }
        }

        is InteractiveRequestedField.BooleanField -> {
            (descriptor.valueState.value as? Boolean)?.let { RequestedFieldValue.BooleanValue(it) }
        }

        is InteractiveRequestedField.ChoiceListField -> {
            (descriptor.valueState.value as? String)?.let { RequestedFieldValue.StringValue(it) }
        }
    }

    return descriptor.field to value
}

@Composable
private fun rejectedForm(request: ChatMessage.FunctionInteractiveRequest, reasonText: String) {
    Surface(
        shape = RoundedCornerShape(1.unit),
        color = CrystalPalette.General.secondaryIslandBackground.current
    ) {
        Column(
            modifier = Modifier.padding(1.5.unit),
            verticalArrangement = Arrangement.spacedBy(1.unit),
            horizontalAlignment = Alignment.Start
        ) {

            Text(request.message, color = CrystalPalette.General.secondaryText.current)
            ViewSeparator(PaddingValues(0.dp))
            Text(reasonText)
        }
    }
}

@Composable
private fun acceptedForm(request: ChatMessage.FunctionInteractiveRequest) {
    // The cast holds only because the caller uses this in its Accepted branch; any other state
    // would throw here.
    val state = request.state as InteractiveRequestState.Accepted
    Surface(
        shape = RoundedCornerShape(1.unit),
        color = CrystalPalette.General.secondaryIslandBackground.current
    ) {
        Column(
            modifier = Modifier.padding(1.5.unit),
            verticalArrangement = Arrangement.spacedBy(1.unit),
            horizontalAlignment = Alignment.Start
        ) {

            Text(request.message, color = CrystalPalette.General.secondaryText.current)
            ViewSeparator(PaddingValues(0.dp))
            // Shows one title and value row for each accepted pair, in the order the descriptors
            // were given to acceptRequest.
            state.fields.forEach { it.toLabel() }
        }
    }
}

@Composable
private fun Pair<InteractiveRequestedField, RequestedFieldValue?>.toLabel() {
    Row(horizontalArrangement =  Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.Top) {
        Text(first.title+":", color = CrystalPalette.General.secondaryText.current)
        // A field left empty is stored with a null value and shows nothing after its title.
        Text((second?.asText ?: ""))
    }
}

@Composable
private fun requestedForm(message: String,
                  fieldsDescriptors: List<RequestedFieldControlDescriptor<*, *>>,
                  onApply: () -> Unit,
                  onCancel: () -> Unit) {
    val i18n = LocalI18n.current
    Column(verticalArrangement = Arrangement.spacedBy(2.unit)) {
        Text(message)

        // Controls follow the order of the request's fields, the same order acceptRequest uses
        // when storing values.
        fieldsDescriptors.forEach {
            it.toControl()
        }

        HorizontalZebra(1.unit) {
            Button(text = i18n.tr("Apply"), primary = true, onClick = onApply)
            Button(text = i18n.tr("Cancel"), onClick = onCancel)
        }
    }
}

@Composable
private fun <T : InteractiveRequestedField, V> RequestedFieldControlDescriptor<T, V>.toControl() {
    // The unchecked casts rely on asDescriptor: text and number fields hold nullable values, while
    // choice and boolean fields hold non-null ones. The safe cast of the validator gives null when
    // none is set, and then the control shows no error.
    when (val field = field) {
        is InteractiveRequestedField.TextField -> {
            TextControl(
                field,
                valueState as MutableState<String?>,
                validator = validatorState.value as? ((String?) -> String?)
            )
        }

        is InteractiveRequestedField.NumberField -> {
            NumberControl(
                field,
                valueState as MutableState<Int?>,
                validator = validatorState.value as? ((Int?) -> String?)
            )
        }

        is InteractiveRequestedField.ChoiceListField -> {
            ChoiceControl(field, valueState as MutableState<String>)
        }

        is InteractiveRequestedField.BooleanField -> {
            BooleanControl(field, valueState as MutableState<Boolean>)
        }
    }
}

@Composable
fun BooleanControl(field: InteractiveRequestedField.BooleanField, state: MutableState<Boolean>) {
    Field(padding = PaddingValues(0.dp), description = {
        field.descriptionText?.let {
            Text(it)
        }
    }) {
        HorizontalZebra(1.unit, alignItems = Alignment.CenterVertically) {
            booleanControlContent(state, field)
        }
    }
}

@Composable
fun ChoiceControl(field: InteractiveRequestedField.ChoiceListField, state: MutableState<String>) {
    // Each choice entry becomes a select item of its name and value. The state holds the value,
    // matching the first choice value that asDescriptor starts with.
    val data = field.choices.map { (name, choice) -> SelectItem(name, choice) }
    Field(padding = PaddingValues(0.dp), description = {
        field.descriptionText?.let {
            Text(it)
        }
    }) {
        HorizontalZebra(1.unit, alignItems = Alignment.CenterVertically) {
            choiceControlContent(field, data, state)
        }
    }
}

@Composable
fun TextControl(field: InteractiveRequestedField.TextField, state: MutableState<String?>, validator: ((String?) -> String?)?) {
    // The error is recomputed from the current value on every recomposition, so it updates as the
    // user types.
    val validationError = validator?.invoke(state.value)
    // The selection is kept apart from the value state because that state stores only text.
    // Rebuilding the field value without it would reset the cursor.
    val rangeState = remember { mutableStateOf(TextRange.Zero) }
    Input(
        value = TextFieldValue(state.value ?: "", rangeState.value),
        onValueChange = remember(state) { {
            // Blank input becomes null, so validation treats whitespace-only input as missing.
            // The text is trimmed when the request is accepted.
            state.value = it.text.takeIf { text -> text.isNotBlank() }
            rangeState.value = it.selection
        } },
        label = field.title,
        description = field.descriptionText,
        supporterContent = {
            textControlInner(validationError)
        },
        isError = validationError != null)
}

@Composable
fun NumberControl(field: InteractiveRequestedField.NumberField, state: MutableState<Int?>, validator: ((Int?) -> String?)?) {
    val validationError = validator?.invoke(state.value)

    val rangeState = remember { mutableStateOf(TextRange.Zero) }
    // Keeps the raw text separately from the parsed Int, so the input can show text that has no
    // Int value yet.
    val textState = remember(state) { mutableStateOf(state.value?.toString() ?: "") }
    Input(
        value = TextFieldValue(textState.value, rangeState.value),
        onValueChange = remember(state) { {
            // Text that is not a valid Int becomes null, for example "12a", a lone "-" or
            // "99999999999", which is past Int range. The field is then treated as empty; a lone
            // "-" stays shown so that a negative number can be typed.
            state.value = runCatching { it.text.toInt() }.getOrNull()
            // The shown text becomes the parsed number's own form, so "007" turns into "7". Any
            // text that fails to parse, for example "12a", clears the input.
            textState.value = if (it.text == "-") it.text else state.value?.toString() ?: ""
            rangeState.value = it.selection
        } },
        label = field.title,
        description = field.descriptionText,
        supporterContent = {
            numberControlInner(validationError)
        },
        isError = validationError != null
    )
}

private fun textValidator(field: InteractiveRequestedField.TextField, i18n: I18n): (String?) -> String? {
    // Trimming first makes "   " arrive as empty and fall under the required check. Length limits
    // are also measured on the trimmed text, so " ab " with a minimum length of 3 fails.
    return { value -> validateTextField(field, i18n, value?.trim()) }
}

private fun numberValidator(field: InteractiveRequestedField.NumberField, i18n: I18n): (Int?) -> String? {
    return { value -> validateNumberField(field, i18n, value) }
}

private fun validateTextField(field: InteractiveRequestedField.TextField, i18n: I18n, value: String?) : String? {
    // An empty optional field passes without its length limits being checked.
    return if (value.isNullOrEmpty()) {
        if (field.required) {
            i18n.tr("Field is required")
        } else {
            null
        }
    } else {
        // Both bounds are inclusive: with minLength 2 and maxLength 5, lengths 2 through 5 pass.
        return when {
            value.length < field.minLength -> {
                i18n.tr("Minimal text length is {{min}} characters", "min" to field.minLength.toString())
            }
            value.length > field.maxLength -> {
                i18n.tr("Maximal text length is {{max}} characters", "max" to field.maxLength.toString())
            }
            else -> {
                null
            }
        }
    }
}

private fun validateNumberField(field: InteractiveRequestedField.NumberField, i18n: I18n, value: Int?) : String? {
    // A null value means the input was empty or not a valid Int; it fails only when the field is
    // required.
    return if (value == null) {
        if (field.required) {
            i18n.tr("Field is required")
        } else {
            null
        }
    } else {
        // Bounds are inclusive. The maximum is checked first, so if minValue were above maxValue,
        // a value over both would report the maximum message.
        return when {
            value > field.maxValue -> {
                i18n.tr("Maximal field value is {{max}}", "max" to field.maxValue.toString())
            }
            value < field.minValue -> {
                i18n.tr("Minimal field value is {{min}}", "min" to field.minValue.toString())
            }
            else -> {
                null
            }
        }
    }
}
