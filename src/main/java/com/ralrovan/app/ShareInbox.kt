/*
 * Keeps a persistent queue of incoming shared text and post links in private SharedPreferences and
 * exposes it to Dart on the share channel. receive filters an intent and tags it with an id that
 * is also stored in the intent's extras. It skips ids that are already queued or acknowledged,
 * appends the entry and signals changed. Dart reads the queue with pending and removes an entry
 * with ack, which also records the id in a consumed list so the same intent is not queued again.
 */
package com.ralrovan.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Гаднаас ирсэн текстийг app нээгдэхээс өмнө ч устгагдахгүй дарааллаар
 * хадгална.
 */
class ShareInbox(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val prefs = activity.getSharedPreferences("ralrovan_share_inbox", Context.MODE_PRIVATE)
    private val channel = MethodChannel(messenger, "ralrovan/share")

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "pending" -> {
                    val array = JSONArray(prefs.getString("queue", "[]"))
                    // Each stored object becomes a map with id and text; getString throws if
                    // either key is missing.
                    result.success((0 until array.length()).map { index ->
                        val item = array.getJSONObject(index)
                        mapOf("id" to item.getString("id"), "text" to item.getString("text"))
                    })
                }
                "ack" -> {
                    val id = call.arguments as? String
                    val queue = JSONArray(prefs.getString("queue", "[]"))
                    val retained = JSONArray()
                    // Keeps every entry whose id differs; a null id matches none, since optString
                    // never returns null, and a null id is not added to consumed.
                    for (i in 0 until queue.length()) queue.getJSONObject(i).takeIf { it.optString("id") != id }?.let(retained::put)
                    val consumed = JSONArray(prefs.getString("consumed", "[]"))
                    if (id != null) consumed.put(id)
                    val retainedConsumed = JSONArray()
                    // Keeps only the newest 128 consumed ids: with 130 stored, indices 2 to 129
                    // remain.
                    for (i in maxOf(0, consumed.length() - 128) until consumed.length()) {
                        retainedConsumed.put(consumed.getString(i))
                    }
                    // commit writes synchronously, so the removal is stored before Dart gets its
                    // reply.
                    prefs.edit().putString("queue", retained.toString())
                        .putString("consumed", retainedConsumed.toString())
                        .commit()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun receive(intent: Intent?) {
        if (intent == null) return
        val text = when {
            intent.action == Intent.ACTION_SEND && intent.type == "text/plain" ->
                intent.getStringExtra(Intent.EXTRA_TEXT)
            // For a view intent the whole data URI string becomes the text, and only when both the
            // scheme and the host match.
            intent.action == Intent.ACTION_VIEW -> intent.data?.takeIf { it.scheme == "nutagchat" && it.host == "post" }?.let { intent.dataString }
            else -> null
        } ?: return
        // Text longer than 8192 characters, or text with neither an https link nor the post-link
        // prefix, is dropped without notice.
        if (text.length > 8192 || (!text.contains("https://") && !text.startsWith("nutagchat://post?"))) return
        // Writing the id back into the intent means a second receive of the same intent object
        // reuses it and is caught by the duplicate checks below.
        val id = intent.getStringExtra("ralrovan.share.id") ?: UUID.randomUUID().toString().also {
            intent.putExtra("ralrovan.share.id", it)
        }
        val queue = JSONArray(prefs.getString("queue", "[]"))
        val consumed = JSONArray(prefs.getString("consumed", "[]"))
        for (i in 0 until consumed.length()) if (consumed.getString(i) == id) return
        for (i in 0 until queue.length()) if (queue.getJSONObject(i).optString("id") == id) return
        // At 20 entries a new item is discarded; older entries are never evicted.
        if (queue.length() >= 20) return
        queue.put(JSONObject().put("id", id).put("text", text))
        prefs.edit().putString("queue", queue.toString()).commit()
        // The call carries no data; Dart reads the contents through pending.
        channel.invokeMethod("changed", null)
    }
}
