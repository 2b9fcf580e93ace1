package com.jetbrains.toolbox.feature.academy.ui.components

import org.jetbrains.crystal.DropdownItem

/** An entry of the enroll button's dropdown: the "Start course in" title or a tool to start the course in. */
interface EnrollButtonDropdownItem : DropdownItem
