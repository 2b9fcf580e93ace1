package com.jetbrains.toolbox.datamodel

/** One connected Space instance, as the services and projects lists show it: its name, its domain and where it opens. */
data class SpaceServiceInstance(
  override val id: String,
  override val parent: ServiceGenerator<out ServiceInstance>,
  override val name: String,
  val domain: String,
  override val instanceUrl: String,
) : ServiceInstance
