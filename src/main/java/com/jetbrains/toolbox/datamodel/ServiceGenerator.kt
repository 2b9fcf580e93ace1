/*
 * Describes a feed service source, with its Service info, its instances as state flows, and
 * connect, disconnect and update calls; the default matches tests a text filter against that info.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.valueMatches
import kotlinx.coroutines.flow.StateFlow

/**
 * This is a generic way to manage adding / removing feed services and their information
 */
interface ServiceGenerator<I : ServiceInstance> {

  /**
   * True if the filter matches the name, the translated description or the translated overview
   * HTML; the || stops at the first match.
   */
  fun matches(filter: String, i18n: I18n): Boolean {
    return valueMatches(info.value.name, filter) ||
            valueMatches(i18n.tr(info.value.description), filter) ||
            valueMatches(i18n.tr(info.value.productOverview.htmlDescription), filter)
  }

  val id: String
  val serviceInstances: StateFlow<List<I>>
  val requiresLogin: Boolean
  suspend fun connect(config: ServiceConfig)
  suspend fun disconnect(id: String)
  val info: StateFlow<Service>
  fun update(service: Service): Boolean
  val fusId: String

  val visible: Boolean

}
