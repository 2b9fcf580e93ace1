/*
 * Sealed, comparable root of parsed capability values, with one shared parser.
 */
package com.jetbrains.toolbox.serialization

sealed class CapabilityValue : Comparable<CapabilityValue> {

    companion object {
        @JvmField
        val PARSER = ValueParser()
    }

}
