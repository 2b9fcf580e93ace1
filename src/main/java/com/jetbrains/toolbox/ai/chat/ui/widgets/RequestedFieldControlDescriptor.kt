package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestedField

/**
 * Helper class that will simplify the creation of generic validated controls (such as text fields, combo boxes, etc.).
 * It will share the code for the state, the validation, keep value and the field.
 */
private class RequestedFieldControlDescriptor<T : InteractiveRequestedField, V>(
    val field: T,
    defaultValue: V,
    private val validator: (V) -> String? = { null }
) {
    /**
     * State of the value being modified.
     */
    val valueState: MutableState<V> = mutableStateOf(defaultValue)

    /**
     * State of the validator, will be kept `null` until validating is enabled and then set to the validator
     * passed to this class.
     */
    val validatorState: MutableState<((V) -> String?)?> = mutableStateOf<((V) -> String?)?>(null)

    /**
     * Updates the validator state for the first time in order to start validating changes of the field.
     */
    fun enableValidating() {
        // Writing the Compose state makes readers of validatorState see the validator, so errors
        // show from now on. Repeat calls set the same validator again.
        validatorState.value = validator
    }

    /**
     * Validates the current value, or returns `null` if validating hasn't been enabled.
     */
    fun validate(): String? {
        // A null result means either that validating is not enabled yet or that the validator
        // accepted the value. Read from composition, both states are tracked.
        return validatorState.value?.invoke(valueState.value)
    }
}
