/*
 * Declares the D-Bus proxy interface that dbus-java uses to send desktop notifications through the
 * freedesktop notification service.
 */
package com.jetbrains.toolbox;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

/**
 * The bus interface name comes from this annotation, so method names and parameter order must
 * match that service's signature exactly, which is why Notify is capitalized.
 */
@DBusInterfaceName("org.freedesktop.Notifications")
interface INotifications extends DBusInterface {

	/**
	 * Desktop notification with actions
	 * @return  notification id
	 */
	UInt32 Notify(String appName, UInt32 replacesId, String appIcon, String summary, String body, List<String> actions,
			Map<String, Variant<?>> hints, int expireTimeout);
}
