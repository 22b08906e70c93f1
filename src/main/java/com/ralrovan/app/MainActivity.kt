/*
 * Hosts the Flutter UI and answers two calls on the native method channel: a JNI self-test and
 * route calculation. A route request must be a non-blank JSON string. It then runs on a single
 * background thread, which copies the bundled tiles archive and config into app storage, points
 * the config's paths at those copies and invokes a routing class by reflection. Results and errors
 * are posted back on the UI thread. Shared or opened intents go to ShareInbox once when the engine
 * is configured and again on each later new intent.
 */
package com.ralrovan.app

import android.content.Intent
import android.os.Bundle
import com.valhalla.valhalla.ValhallaActor
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    private var shareInbox: ShareInbox? = null
    @Volatile
    private var valhallaActor: ValhallaActor? = null
    /**
     * One worker thread, so route calls and the file preparation inside them never overlap;
     * requests run in arrival order.
     */
    private val routingExecutor = Executors.newSingleThreadExecutor()

    companion object {
        private const val CHANNEL = "ralrovan/native"

        private const val TILES_ASSET =
            "flutter_assets/assets/maps/valhalla/tiles.tar"
        private const val CONFIG_ASSET =
            "flutter_assets/assets/maps/valhalla/valhalla.json"

        // Runs when the companion is first initialized, so the native library is loaded before
        // nativeBridgeTest can be called.
        init {
            System.loadLibrary("ralrovan_native")
        }
    }

    external fun nativeBridgeTest(): String

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent current; if this arrives before
        // configureFlutterEngine, shareInbox is still null and the intent is not forwarded.
        setIntent(intent)
        shareInbox?.receive(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Түгжигдсэн дэлгэц дээр харуулж, дэлгэцийг асаана
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        shareInbox = ShareInbox(this, flutterEngine.dartExecutor.binaryMessenger).also {
            // Handles the intent that launched the activity; later ones arrive through
            // onNewIntent.
            it.receive(intent)
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "nativeTest" -> {
                    // Throwable is caught so that an Error from the native call, not only an
                    // Exception, reaches Dart as JNI_TEST_ERROR.
                    try {
                        result.success(nativeBridgeTest())
                    } catch (throwable: Throwable) {
                        result.error(
                            "JNI_TEST_ERROR",
                            throwable.message,
                            null,
                        )
                    }
                }

                "calculateRoute" -> {
                    val requestJson = call.argument<String>("request")

                    if (requestJson.isNullOrBlank()) {
                        result.error(
                            "INVALID_REQUEST",
                            "Route request JSON хоосон байна.",
                            null,
                        )
                        // Returns before any work is scheduled, so a null or blank request is
                        // answered at once on the calling thread.
                        return@setMethodCallHandler
                    }

                    routingExecutor.execute {
                        try {
                            // Runs on every request: the config is recopied and its paths
                            // rewritten each time, while the tiles archive is copied only when it
                            // is absent or empty.
                            val configFile = prepareValhallaFiles()

                            val response =
                                callValhallaDirectly(
                                    configPath = configFile.absolutePath,
                                    requestJson = requestJson,
                                )

                            // Flutter expects Result replies on the main thread, so both the
                            // success and the error path go through runOnUiThread.
                            runOnUiThread { result.success(response) }
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                            runOnUiThread { sendRouteError(result, throwable) }
                        }
                    }
                }

                else -> result.notImplemented()
            }
        }
    }

    private fun sendRouteError(result: MethodChannel.Result, throwable: Throwable) {
        // The stack trace is sent as the error details, and a null message falls back to a fixed
        // text.
        result.error(
            "ROUTE_ERROR",
            throwable.message ?: "Маршрут бодоход алдаа гарлаа.",
            throwable.stackTraceToString(),
        )
    }

    @Synchronized
    private fun getOrCreateValhallaActor(): ValhallaActor {
        valhallaActor?.let { return it }

        val configFile = prepareValhallaFiles()

        val actor = ValhallaActor(configFile.absolutePath)
        valhallaActor = actor

        return actor
    }

    private fun callValhallaDirectly(
        configPath: String,
        requestJson: String,
    ): String {
        // The class is looked up and instantiated on every call, so a missing class or method
        // throws here and is reported to Dart as ROUTE_ERROR.
        val kotlinClass = Class.forName("com.valhalla.valhalla.ValhallaKotlin")

        val constructor = kotlinClass.getDeclaredConstructor()

        constructor.isAccessible = true

        val valhallaKotlin = constructor.newInstance()

        val routeMethod =
            kotlinClass.getDeclaredMethod(
                "route",
                String::class.java,
                String::class.java,
            )

        routeMethod.isAccessible = true

        // ВАЖНО: JSON первым, config вторым.
        val response =
            routeMethod.invoke(
                valhallaKotlin,
                requestJson,
                configPath,
            ) as? String

        // A null or non-String return becomes an IllegalStateException, which also ends in
        // ROUTE_ERROR.
        return response ?: throw IllegalStateException(
            "Valhalla route String буцаасангүй.",
        )
    }

    private fun prepareValhallaFiles(): File {
        val valhallaDir = File(filesDir, "valhalla_v2")

        // error() throws IllegalStateException only when the folder is missing and cannot be
        // created.
        if (!valhallaDir.exists() && !valhallaDir.mkdirs()) {
            error("Valhalla хавтас үүсгэж чадсангүй.")
        }

        val tilesFile = File(valhallaDir, "tiles_v2.tar")

        if (!tilesFile.exists() || tilesFile.length() == 0L) {
            copyAssetToFile(TILES_ASSET, tilesFile)
        }

        val configFile = File(valhallaDir, "valhalla.json")

        copyAssetToFile(CONFIG_ASSET, configFile)

        updateConfigPaths(
            configFile = configFile,
            valhallaDirectory = valhallaDir,
            tilesFile = tilesFile,
        )

        return configFile
    }

    private fun copyAssetToFile(
        assetPath: String,
        destination: File,
    ) {
        destination.parentFile?.mkdirs()

        // The asset is written to a side file that replaces the destination only once complete,
        // so an interrupted copy never leaves a partial destination behind.
        val partial = File(destination.path + ".part")
        assets.open(assetPath).use { input ->
            partial.outputStream().use { output ->
                input.copyTo(output, bufferSize = 1024 * 1024)
                output.flush()
            }
        }
        // renameTo returns false instead of throwing, so its failure is turned into an exception
        // here.
        if (!partial.renameTo(destination)) {
            error("Valhalla файлыг хуулж чадсангүй.")
        }
    }

    private fun updateConfigPaths(
        configFile: File,
        valhallaDirectory: File,
        tilesFile: File,
    ) {
        // Throws JSONException if the copied config is not a JSON object.
        val config =
            JSONObject(
                configFile.readText(Charsets.UTF_8),
            )

        // When the config has no mjolnir section, an empty one is created and attached first, so
        // the puts below always reach the written file.
        val mjolnir =
            config.optJSONObject("mjolnir") ?: JSONObject().also {
                config.put("mjolnir", it)
            }

        val tilesDirectory = File(valhallaDirectory, "tiles")

        // Creates the directory before its path goes into tile_dir; the result of mkdirs is not
        // checked.
        if (!tilesDirectory.exists()) {
            tilesDirectory.mkdirs()
        }

        mjolnir.put(
            "tile_dir",
            tilesDirectory.absolutePath,
        )

        mjolnir.put(
            "tile_extract",
            tilesFile.absolutePath,
        )

        mjolnir.put(
            "traffic_extract",
            "",
        )

        // Overwrites the freshly copied asset in place, indented by two spaces.
        configFile.writeText(
            config.toString(2),
            Charsets.UTF_8,
        )
    }

    override fun onDestroy() {
        // shutdown lets an already queued route finish, but any later execute call throws
        // RejectedExecutionException.
        routingExecutor.shutdown()
        super.onDestroy()
    }
}
