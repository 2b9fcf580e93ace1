package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.valueMatches

/** One connected instance of a service: its id, name, the generator that connected it, where it opens. */
interface ServiceInstance {
  val id: String
  val parent: ServiceGenerator<out ServiceInstance>
  val instanceUrl: String
  val name: String

  /** The services list's filter: matches on the instance's name. */
  fun matches(filter: String): Boolean = valueMatches(name, filter)
}
