/*
 * Declares an empty class whose private constructor blocks outside instantiation.
 */
package com.jetbrains.toolbox.model

class RemoteSupport private constructor() {
}
