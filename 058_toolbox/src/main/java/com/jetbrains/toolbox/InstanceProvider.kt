package com.jetbrains.toolbox

/**
 * Exposes two lists of product descriptors: the visible instances and hiddenInstances.
 */
interface InstanceProvider {
  val instances: List<ProductDescriptor>

  val hiddenInstances: List<ProductDescriptor>
}
