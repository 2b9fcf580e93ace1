/*
 * Declares an empty class whose constructor is private to the class.
 */
package com.jetbrains.toolbox

class PairPayloadSerializerAccessor private constructor() {

}
