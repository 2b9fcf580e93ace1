package com.jetbrains.toolbox.platform.actions

/**
 * Represents the toggle state of an action in the user interface.
 *
 * This enum is used to display and manage the checked/unchecked state of toggleable actions
 * such as checkbox menu items or toggle buttons.
 */
enum class ActionToggle {
    /** The action is in the "on" or checked state. */
    ON,

    /** The action is in the "off" or unchecked state. */
    OFF,

    /** The action does not have a toggle state. */
    NONE;

    /**
     * fromBoolean maps null to NONE rather than OFF, so a missing value means no toggle state, not
     * an unchecked one.
     */
    companion object {
        /**
         * Converts a nullable Boolean to an [ActionToggle] state.
         *
         * @param b The Boolean value to convert.
         * @return [ActionToggle.ON] if `true`, [ActionToggle.OFF] if `false`, [ActionToggle.NONE] if `null`.
         */
        fun fromBoolean(b: Boolean?) = if (b == true) ON else if (b == false) OFF else NONE
    }
}
