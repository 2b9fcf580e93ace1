package com.jetbrains.toolbox.platform.network

import kotlinx.serialization.Serializable

/**
 * A range of TCP ports, both ends included. Both ends must lie in 1..65535
 * ([PortOutOfRangeException]) and the start must be below the end ([InvalidPortRangeException]).
 */
@Serializable
data class PortRange(val start: Int, val end: Int) {
  init {
    if (start !in VALID_PORTS || end !in VALID_PORTS) throw PortOutOfRangeException(start, end)
    if (start >= end) throw InvalidPortRangeException(start, end)
  }

  private companion object {
    val VALID_PORTS = 1..65535
  }
}

class InvalidPortRangeException(start: Int, end: Int) :
  IllegalArgumentException("The lower bound $start of the port range is not below the upper bound $end")

class PortOutOfRangeException(start: Int, end: Int) :
  IllegalArgumentException("The port range $start..$end is not within 1..65535")
