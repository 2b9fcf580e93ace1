package com.jetbrains.toolbox

/**
 * Sets the max heap value of a properties file.
 *
 * @param value the value to set
 */
internal class ValueApplier(private val value: String?) : (PropertiesFile) -> Unit {

    override fun invoke(q: PropertiesFile) {
        apply(q)
    }

    fun apply(q: PropertiesFile) {
        q.setMaxHeap(value)
    }
}
