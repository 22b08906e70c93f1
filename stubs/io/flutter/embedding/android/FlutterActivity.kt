// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: like
// Flutter's, its onCreate creates the activity's FlutterEngine and calls configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine made in onCreate; the Dart side reaches the channels through its messenger. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also(::configureFlutterEngine)
    }

    /**
     * The body is empty here, unlike Flutter's, which registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
