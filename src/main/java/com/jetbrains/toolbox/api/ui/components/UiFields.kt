package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A field of a [UiPage].
 */
interface UiField

/**
 * A field whose content can be checked; the validator, when there is one, judges the content.
 */
interface ValidatableField<T> : UiField {
  val contentState: MutableStateFlow<T>

  val validatorState: StateFlow<((T) -> ValidationResult)?>
}

sealed class ValidationResult {
  object Valid : ValidationResult()

  data class Invalid(val errorMessage: LocalizableString) : ValidationResult()
}

/**
 * Changes how a field is drawn.
 */
sealed class FieldModifier {
  /**
   * The field cannot be changed.
   */
  class Disabled : FieldModifier()

  /**
   * The field is marked wrong, with [message] under it.
   */
  class Error(val message: String) : FieldModifier()

  class LocalizableError(val message: LocalizableString) : FieldModifier()
}

enum class TextType {
  General,
  Password,
}

enum class LabelStyleType {
  Normal,
  Secondary,
  Bold,
}

/**
 * A text field whose content the plugin reads.
 */
interface TextFieldMutable : UiField {
  val contentState: MutableStateFlow<String>
}

/**
 * A text input. [weightState] shares the row with the fields beside it.
 */
class TextField(
  val labelState: StateFlow<LocalizableString>,
  override val contentState: MutableStateFlow<String>,
  val textTypeState: StateFlow<TextType>,
  val autoFocusState: StateFlow<Boolean>,
  val placeholderState: StateFlow<LocalizableString?>,
  val weightState: StateFlow<Float?>,
  override val validatorState: StateFlow<((String) -> ValidationResult)?>,
  val modifiers: MutableStateFlow<List<FieldModifier>> = MutableStateFlow(emptyList()),
) : ValidatableField<String>, TextFieldMutable {
  constructor(label: LocalizableString, initialText: String, type: TextType) : this(
    MutableStateFlow(label),
    MutableStateFlow(initialText),
    MutableStateFlow(type),
    MutableStateFlow(false),
    MutableStateFlow(null),
    MutableStateFlow(null),
    MutableStateFlow(null),
  )

  fun onValueChange(text: String) {
    contentState.value = text
  }
}

/**
 * A text input that offers values as the user types.
 */
class AutocompleteTextField(
  val labelState: StateFlow<LocalizableString>,
  initialText: String,
  val valuesState: StateFlow<List<Item>>,
  val weightState: StateFlow<Float?>,
  val placeholderState: StateFlow<LocalizableString?>,
  val modifiers: StateFlow<List<FieldModifier>> = MutableStateFlow(emptyList()),
) : UiField {
  val contentState: MutableStateFlow<String> = MutableStateFlow(initialText)

  sealed interface Item

  /**
   * A value put into the field when chosen; [label] is what the list shows.
   */
  data class ValueItem(val value: String, val label: String = value) : Item

  /**
   * An entry that runs [action] instead of filling the field.
   */
  class MenuItem(val label: LocalizableString, val action: RunnableActionDescription) : Item
}

/**
 * A text the plugin can change.
 */
interface LabelFieldMutable : UiField {
  val textState: MutableStateFlow<LocalizableString>
}

class LabelField(label: LocalizableString, style: LabelStyleType = LabelStyleType.Normal) : LabelFieldMutable {
  override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(label)

  val labelStyleState: MutableStateFlow<LabelStyleType> = MutableStateFlow(style)
}

class LinkField(label: LocalizableString, url: String) : UiField {
  val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(label)

  val urlState: MutableStateFlow<String> = MutableStateFlow(url)
}

/**
 * A link that runs an action.
 */
class ActionLinkField(action: RunnableActionDescription) : UiField {
  val actionState: MutableStateFlow<RunnableActionDescription> = MutableStateFlow(action)
}

class CheckboxField(checked: Boolean, label: LocalizableString) : UiField {
  val checkedState: MutableStateFlow<Boolean> = MutableStateFlow(checked)

  val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(label)
}

/**
 * A choice of one label; [selectedIndexState] is its position in [labelsState].
 */
class RadioButtonGroupField(labels: List<LocalizableString>, selectedIndex: Int) : UiField {
  val labelsState: MutableStateFlow<List<LocalizableString>> = MutableStateFlow(labels)

  val selectedIndexState: MutableStateFlow<Int> = MutableStateFlow(selectedIndex)

  fun selectItem(index: Int) {
    selectedIndexState.value = index
  }
}

/**
 * A drop-down choice of one value.
 */
class ComboBoxField<T>(
  val labelState: StateFlow<Label>,
  val valuesState: StateFlow<List<LabelledValue<T>>>,
  val selectedValueState: MutableStateFlow<T>,
  val filterState: StateFlow<FilterOptions?> = MutableStateFlow(null),
  val modifiers: StateFlow<List<FieldModifier>> = MutableStateFlow(emptyList()),
) : UiField {
  /**
   * The label above the drop-down.
   */
  data class Label(val text: LocalizableString)

  data class LabelledValue<out T>(val label: LocalizableString, val value: T)

  /**
   * The drop-down offers a search field, with [placeholder] in it while it is empty.
   */
  data class FilterOptions(val placeholder: LocalizableString?)
}

/**
 * A drop-down choice with a search field, for long lists.
 */
class RichComboBoxField<T>(
  val labelState: StateFlow<LocalizableString>,
  val valuesState: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
  val selectedValueState: MutableStateFlow<T>,
  val searchLabelState: StateFlow<LocalizableString?>,
) : UiField

/**
 * A [RichComboBoxField] whose entries carry icons.
 */
class RichComboBoxFieldV2<T>(
  val labelState: StateFlow<LocalizableString>,
  val valuesState: StateFlow<List<IconField<T>>>,
  val selectedValueState: MutableStateFlow<T>,
  val searchLabelState: StateFlow<LocalizableString?>,
) : UiField

/**
 * An entry with an icon.
 */
class IconField<T>(val label: LocalizableString, val value: T, val icon: SvgIcon?) : UiField

/**
 * A text that invites the user to run [action].
 */
class CallToActionField(text: LocalizableString, action: RunnableActionDescription) : UiField {
  val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)

  val actionState: MutableStateFlow<RunnableActionDescription> = MutableStateFlow(action)
}

/**
 * An error shown on its own line.
 */
class ValidationErrorField(text: LocalizableString) : UiField {
  val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
}

/**
 * A titled group of fields that folds away.
 */
class SectionField(title: String, expanded: Boolean, content: List<UiField>) : UiField {
  val titleState: MutableStateFlow<String> = MutableStateFlow(title)

  val expandedState: MutableStateFlow<Boolean> = MutableStateFlow(expanded)

  val contentState: MutableStateFlow<List<UiField>> = MutableStateFlow(content)

  fun toggle() {
    expandedState.value = !expandedState.value
  }
}

/**
 * Fields side by side.
 */
class RowGroup(vararg val fields: RowField) : UiField {
  /**
   * A share of the row's width; 0 or less lets the field take what it needs.
   */
  data class RowFieldSettings(val weight: Float = 0f)

  data class RowField(val field: UiField, val settings: RowFieldSettings = RowFieldSettings())
}

/**
 * The signed-in account, with a way to sign out.
 */
class AccountDropdownField(label: LocalizableString, onLogOutRequest: () -> Unit) : UiField {
  val labelState: MutableStateFlow<LocalizableString> = MutableStateFlow(label)

  val onLogOutRequestState: MutableStateFlow<() -> Unit> = MutableStateFlow(onLogOutRequest)
}

/**
 * Makes fields whose drawing the host owns.
 */
interface UiComponents {
  /**
   * A drop-down of [items] whose choice is kept in [dependency].
   */
  fun <T> combobox(
    labelText: LocalizableString,
    items: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
    dependency: MutableStateFlow<T>,
  ): ComboBoxField<T>
}
