package com.jetbrains.toolbox.tbe.test.access.api

/**
 * The switches of the TBE test access: each is read from the JVM system property of its name, or
 * else from the environment variable of that name; [EMBEDDED_WEBSERVER_DEFAULT_PORT] holds a value,
 * not a name.
 */
enum class TbeTestConstants(val value: String) {
  TBE_TEST_ACCESS_ENABLE_VARIABLE_NAME("TOOLBOX_TBE_TEST_ACCESS_ENABLE"),
  EMBEDDED_WEB_SERVER_PORT_VARIABLE_NAME("TOOLBOX_EMBEDDED_WEB_SERVER_PORT"),
  EMBEDDED_WEBSERVER_DEFAULT_PORT("52829"),
  FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION_VARIABLE_NAME("TOOLBOX_FORCED_DOWNLOADABLE_AGENT_BINARY_VERSION");

  fun getSystemValue(): String? = System.getProperty(value) ?: System.getenv(value)
}
