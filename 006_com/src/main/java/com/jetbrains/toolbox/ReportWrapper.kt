package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
class ReportWrapper (private val report: Report) :
    ConfigBase() {

    override fun toString(): String  = "{ report = $report }"

    override fun hashCode(): Int {
        var result = report.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReportWrapper) return false
        if (report != other.report) return false
        return true
    }

}
