/*
 * Holds an update quality and a version serialized under major_version; equals and hashCode both
 * use exactly these two fields, so equal filters always hash alike.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName

data class ToolUpdateFilter(val quality: ToolUpdateQuality, @SerialName(value = "major_version") val majorVersion: ToolUpdateVersion) {
    override fun hashCode(): Int {
        var result = quality.hashCode()
        // Quality hash 2 and version hash 5 give 2*31+5 = 67.
        result =  result * 31 + majorVersion.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolUpdateFilter) return false

        val that = other as ToolUpdateFilter?

        if (quality != that!!.quality) return false
        if (majorVersion != that.majorVersion) return false

        return true
    }
}
