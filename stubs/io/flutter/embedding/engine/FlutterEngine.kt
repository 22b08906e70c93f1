// Stand-in for the Flutter engine, which no registry here serves: it runs no Dart code; its
// messenger links the channels to whatever plays the Dart side (the start example, the tests).
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's constructors.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
