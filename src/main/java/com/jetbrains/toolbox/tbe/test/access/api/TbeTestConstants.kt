/*
 * Reads test-access settings from system values named in TbeTestConstants, and falls back to
 * defaults when a value is absent.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tbe.test.access.api.TbeTestConstants.*

fun isTbeTestAccessEnabled(): Boolean = TBE_TEST_ACCESS_ENABLE_VARIABLE_NAME.getSystemValue().toBoolean()

/**
 * A missing port value uses the default constant; a non-numeric value makes toInt throw
 * NumberFormatException.
 */
fun getEmbeddedServerPort(): Int = (EMBEDDED_WEB_SERVER_PORT_VARIABLE_NAME.getSystemValue()
                                    ?: EMBEDDED_WEBSERVER_DEFAULT_PORT.value).toInt()

fun getForcedDownloadableAgentBinaryVersion(): BuildNumber {
    val systemValue = FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION_VARIABLE_NAME.getSystemValue()
    // Null and empty values both give BuildNumber.ZERO.
    return if (systemValue.isNullOrEmpty()) {
        BuildNumber.ZERO
    } else {
        BuildNumber(systemValue)
    }
}
