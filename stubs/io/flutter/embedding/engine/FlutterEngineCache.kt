// Stand-in for the Flutter engine's FlutterEngineCache (the engine is a host program).
package io.flutter.embedding.engine

/**
 * Unlike Flutter's FlutterEngineCache, this stub offers no contains or clear.
 */
class FlutterEngineCache private constructor() {
    private val engines = mutableMapOf<String, FlutterEngine>()

    fun put(engineId: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(engineId) else engines[engineId] = engine
    }

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun remove(engineId: String) {
        engines.remove(engineId)
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
