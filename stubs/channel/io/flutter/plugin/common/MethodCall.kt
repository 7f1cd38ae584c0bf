// Stand-in for Flutter's method call (its method name and arguments), which no registry here
// serves; only the members that VpnMethodHandler calls.
package io.flutter.plugin.common

/**
 * Flutter's takes any arguments object; this one takes only a map.
 */
class MethodCall(
    @JvmField val method: String,
    private val arguments: Map<String, Any?>?,
) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
