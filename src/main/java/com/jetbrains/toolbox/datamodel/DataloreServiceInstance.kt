package com.jetbrains.toolbox.datamodel

/** One connected Datalore instance, as the services list shows it: its name, its domain and where it opens. */
data class DataloreServiceInstance(
  override val id: String,
  override val parent: ServiceGenerator<out ServiceInstance>,
  override val name: String,
  val domain: String,
  override val instanceUrl: String,
) : ServiceInstance
