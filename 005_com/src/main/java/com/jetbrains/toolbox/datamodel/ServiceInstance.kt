package com.jetbrains.toolbox.datamodel

/** One connected instance of a service: its id, the generator that connected it, where it opens. */
interface ServiceInstance {
  val id: String
  val parent: ServiceGenerator<out ServiceInstance>
  val instanceUrl: String
}
