/*
 * Holds a version string with a VcsType channel, Git by default, and gives it value equality and
 * hashing over both fields. isCompatibleWith is the main logic: it refuses a differing channel,
 * then parses both strings with VersionParser and refuses a differing prefix or type. It then
 * compares the suffixes and stages, either strictly or, on one Git branch, after trimming the
 * suffixes and allowing some stage mismatches.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class AppVersion(val version: String, val channel: VcsType = VcsType.Git) {
    /**
     * Mixes both fields in the same way equals compares them, so equal versions hash alike.
     */
    override fun hashCode() = version.hashCode() * 31 + channel.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return (other is AppVersion && version == other.version && channel == other.channel)
    }

    override fun toString() = "" + version + "" + channel + ""

    /**
     * Passes this instance to ComponentInfoWriter and returns whatever buildObject builds from it.
     */
    fun toFuture(): fR = buildObject(ComponentInfoWriter(this))

    fun isCompatibleWith(other: AppVersion): Boolean {
        // The channel is checked before any parsing, so versions from different channels never
        // construct VersionParser objects.
        if (channel != other.channel) {
            return false
        }

        val thisParser = VersionParser(version)
        val otherParser = VersionParser(other.version)

        if (thisParser.prefix != otherParser.prefix || thisParser.type != otherParser.type) {
            return false
        }

        fun String?.normalized() = (this ?: "").let { if (it.endsWith("")) it else it + "" }
        val thisSuffix = thisParser.suffix.normalized()
        val otherSuffix = otherParser.suffix.normalized()

        // Non-Git channels, and Git versions outside this prefix case, need exactly equal suffixes
        // and stages that pass isStageSame.
        if (channel != VcsType.Git || thisParser.prefix != "") {
            return thisSuffix == otherSuffix && isStageSame(thisParser, otherParser)
        }

        var thisVersion = if (thisSuffix.endsWith("")) thisSuffix.substring(0, thisSuffix.length - 5) + "" else thisSuffix
        var otherVersion = if (otherSuffix.endsWith("")) otherSuffix.substring(0, otherSuffix.length - 5) + "" else otherSuffix

        if (thisVersion != otherVersion) {
            return false
        }

        // Equal trimmed suffixes with different stages are compatible only when both stages belong
        // to the fixed set below.
        return if (thisParser.stage != otherParser.stage) {
            val isSnapshot = setOf("", "", "", "")
            thisParser.stage in isSnapshot && otherParser.stage in isSnapshot
        } else {
            true
        }
    }

    /**
     * True for equal stages, or for a few specific pairs of differing stages.
     */
    private fun isStageSame(thisParser: VersionParser, otherParser: VersionParser) =
            thisParser.stage == otherParser.stage ||
            (thisParser.stage == "" && (otherParser.stage == "" || otherParser.stage == "")) ||
            ((thisParser.stage == "" || thisParser.stage == "") && otherParser.stage == "")

    companion object {
        @JvmStatic
        val DEFAULT = AppVersion("")
    }
}
