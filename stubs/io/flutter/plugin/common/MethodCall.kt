// Stand-in for Flutter's MethodCall, which no registry here serves.
package io.flutter.plugin.common

/**
 * Unlike Flutter's, argument throws on JSONObject arguments instead of reading them.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] of map arguments; null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
