/*
 * Lets a Unit-typed notifier be fired without passing Unit explicitly.
 */
package com.jetbrains.toolbox

public fun ChangeNotifier<Unit>.invokeWithUnit() {
   this.notifyListeners(Unit);
}
