package com.intellij.station.comms.common.api

import java.util.TreeMap

/**
 * What a handler learns about the HTTP request that reached it: its headers, looked up without
 * regard to case.
 */
class HttpContext(headers: Map<String, String>) {
  val headers: Map<String, String> = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply { putAll(headers) }
}
