package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.utils.StationConstants
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.tinylog.kotlin.Logger
import java.net.UnixDomainSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * This application uses the Koin container as the source of truth with regards to message handlers.
 */
class ToolboxServicesHostApplication : ServicesServerHostApplication, KoinComponent {
  private val koin = getKoin()

  /**
   * We cache handlers that were created or looked up.
   */
  private val handlers = ConcurrentHashMap<String, StationServiceRequestHandler<*, *>?>()
  /**
   * Computed once on first access, so definitions added to Koin afterwards never show up in this
   * list.
   */
  private val computedKnownEndpoints: List<String> by lazy {
    val result = mutableListOf<String>()
    val observedServices: HashSet<KClass<*>> = HashSet()
    koin.instanceRegistry.instances.entries.forEach { entry ->
      val factory = entry.value
      val bean = factory.beanDefinition
      val type = bean.primaryType
      // Only the first definition seen for each primary type is checked; later ones sharing that
      // type are skipped.
      if (observedServices.add(type)) {
        // Current assumption is that the only service handlers are
        // located in the root scope, all the "service impls" might be in
        // smaller scopes.
        if (bean.primaryType == StationServiceRequestHandler::class
            || bean.secondaryTypes.contains(StationServiceRequestHandler::class)
        ) {
          // this is one of the handlers; we rely on the fact that the
          // endpoint id is the bean qualifier.
          val qualifier = bean.qualifier
          // A handler without a string qualifier has no endpoint id and is left out.
          if (qualifier is StringQualifier) {
            result.add(qualifier.value)
          }
        }
      }
    }
    Logger.info("Computed known station endpoint list: [${result.joinToString()}]")
    result
  }

  override val knownEndpoints: List<String>
    get() = computedKnownEndpoints

  override fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>? {
    // computeIfAbsent records no entry when the lookup returns null, so an unknown endpoint is
    // looked up again on every call; only found handlers are cached.
    val handler = handlers.computeIfAbsent(endpoint, ::getServiceForEndpointImpl)
    Logger.info("Handler for $endpoint: $handler")
    return handler
  }

  fun getServiceForEndpointImpl(endpoint: String): StationServiceRequestHandler<*, *>? {
    val rootScope = koin.scopeRegistry.rootScope

    @Suppress("UNCHECKED_CAST")
    val rawHandler = rootScope.getOrNull<StationServiceRequestHandler<*, *>>(
        clazz = StationServiceRequestHandler::class,
        qualifier = named(endpoint),
        parameters = null,
    )
    if (rawHandler != null) {
      // JVM assertions run only when enabled; this checks that the qualifier matches the handler's
      // own endpoint.
      assert(rawHandler.metaInfo.endpoint == endpoint)
    }

    return rawHandler
  }

  override fun getBindAddress(): UnixDomainSocketAddress {
    return StationConstants.stationAddress
  }

  override fun getAdditionalLinkAddress(): UnixDomainSocketAddress? {
    return StationConstants.additionalLinkAddress
  }
}
