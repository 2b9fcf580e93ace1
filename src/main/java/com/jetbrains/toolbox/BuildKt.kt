/*
 * Derives a build type and default log level from the Build flags, and splits a dotted build
 * number string into version parts.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.build.number.BuildNumber

/**
 * Returns a typed build type (dev, dev-preview, snapshot, release, eap build).
 */
val Build.type: BuildType
    get() {
        return when {
            this.isSNAPSHOT -> BuildType.Snapshot
            // Dev and DevPreview each need EAP and unsigned plugins, and differ only in which of
            // the time bomb, JBA spoofing and feed source flags are set.
            !this.isTimeBombEnabled && this.isEAP && this.allowUnsignedPlugins && this.allowSpoofingJBAConfig && this.allowChangingFeedSource -> BuildType.Dev
            this.isTimeBombEnabled && this.isEAP && this.allowUnsignedPlugins && !this.allowSpoofingJBAConfig && !this.allowChangingFeedSource -> BuildType.DevPreview
            !this.isEAP -> BuildType.Release
            else -> BuildType.Eap
        }
    }

/**
 * Returns the version number of this build.
 */
val BuildNumber.versionNumber: String get() {
    val buildNumberParts = this.value.split(".")
    return when {
        buildNumberParts.size <= 2 -> this.value
        // For example 3.7.2.87231 gives 3.7.2, while 3.7.0.87231 drops the zero third part and
        // gives 3.7.
        buildNumberParts[2] == "0" -> buildNumberParts.subList(0, 2).joinToString(".")
        else -> buildNumberParts.subList(0, 3).joinToString(".")
    }
}

val BuildNumber.majorVersion: String get() {
    val buildNumberParts = this.value.split(".")
    return when {
        buildNumberParts.size <= 2 -> this.value
        else -> buildNumberParts.subList(0, 2).joinToString(".")
    }
}

val BuildNumber.minorVersion: String get() {
    val buildNumberParts = this.value.split(".")
    return when {
        // A value with fewer than three parts has no minor part, so 0 is returned; 3.7.2.87231
        // gives 2.
        buildNumberParts.size <= 2 -> "0"
        else -> buildNumberParts[2]
    }
}

val Build.defaultLogLevel: String
    get() {
        return if (this.isSNAPSHOT) {
            "debug"
        } else {
            "info"
        }
    }
