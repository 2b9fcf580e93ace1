/*
 * Marks dropdown items as select items of type T without adding members.
 */
package org.jetbrains.crystal

interface ISelectItem<T> : DropdownItem
