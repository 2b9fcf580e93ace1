/*
 * Serializable record of a product's version, build number, code and optional icon path.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Because svgIconPath defaults to null, input that omits it still deserializes.
 */
@Serializable
class ProductInfo(val version: String,
                  val buildNumber: String,
                  val productCode: String,
                  val svgIconPath: String? = null)
