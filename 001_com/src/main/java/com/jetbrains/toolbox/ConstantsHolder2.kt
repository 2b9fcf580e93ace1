/*
 * A memberless class; its private constructor blocks outside instantiation.
 */
package com.jetbrains.toolbox

class ConstantsHolder2 private constructor() {}
