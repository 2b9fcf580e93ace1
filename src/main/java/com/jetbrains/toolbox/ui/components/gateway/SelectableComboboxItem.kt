/*
 * Declares an empty marker interface with no members for combobox items.
 */
package com.jetbrains.toolbox.ui.components.gateway

interface SelectableComboboxItem
