// Stand-in for the Valhalla routing engine, whose Android package no registry here serves and whose
// engine is native Android code: it needs the tile extract that the config names, as the engine
// does, and routes along great circles between the request's locations.
package com.valhalla.valhalla

import java.io.File
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ValhallaKotlin {
    fun route(requestJson: String, configPath: String): String {
        val config = JSONObject(File(configPath).readText())
        val tiles = File(config.getJSONObject("mjolnir").getString("tile_extract"))
        // length() is 0 for a file that does not exist, too.
        check(tiles.length() > 0) { "No tiles in ${tiles.path}" }
        val locations = JSONObject(requestJson).getJSONArray("locations")
        require(locations.length() >= 2) { "A route needs at least two locations" }
        val legs = JSONArray()
        var total = 0.0
        for (i in 1 until locations.length()) {
            val length = kilometres(locations.getJSONObject(i - 1), locations.getJSONObject(i))
            total += length
            legs.put(JSONObject().put("summary", JSONObject().put("length", length)))
        }
        val trip = JSONObject().put("locations", locations).put("legs", legs)
            .put("summary", JSONObject().put("length", total)).put("units", "kilometers").put("status", 0)
        return JSONObject().put("trip", trip).toString()
    }

    private fun kilometres(from: JSONObject, to: JSONObject): Double {
        val lat1 = Math.toRadians(from.getDouble("lat"))
        val lat2 = Math.toRadians(to.getDouble("lat"))
        val dLon = Math.toRadians(to.getDouble("lon") - from.getDouble("lon"))
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }
}
