/*
 * Exposes Api.empty through a getter that reads it on every access.
 */
package com.jetbrains.toolbox.model

class ApiCompanion {

  val defaultApi
    get() = Api.empty
}
