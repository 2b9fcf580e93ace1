/*
 * An empty class that nothing outside it can construct.
 */
package com.jetbrains.toolbox

class ConstantsHolder22 private constructor() {}
