package uts.sdk.modules.ppVideoPlayer

import android.content.Context

/**
 * 进程内的引擎池：视图销毁时引擎重置后归池，下一个视图复用，省去重建 ExoPlayer。
 */
internal object PpPlayerPool {
    private const val MAX_IDLE = 2

    private val idle = ArrayList<PpExoEngine>()

    /** An engine waiting in the pool belongs to no view: its events go nowhere. */
    private val idleListener = object : PpExoEngine.Listener {
        override fun onFirstFrame() {}
        override fun onBufferingStart() {}
        override fun onBufferingEnd() {}
        override fun onTimeUpdate(positionSec: Double, durationSec: Double) {}
        override fun onPlay() {}
        override fun onEnded() {}
        override fun onError(code: Int, message: String) {}
        override fun onExternalPause() {}
        override fun onVideoSize(width: Int, height: Int, pixelRatio: Float, rotationDegrees: Int) {}
    }

    fun acquire(context: Context, listener: PpExoEngine.Listener): PpExoEngine {
        val engine = idle.removeLastOrNull() ?: return PpExoEngine(context.applicationContext, listener)
        engine.replaceListener(listener)
        return engine
    }

    /** With [forGood] false the engine is reset and kept, unless the pool is full. */
    fun release(engine: PpExoEngine, forGood: Boolean) {
        // An engine returned twice (release() and then destroy()) is kept once.
        if (idle.any { it === engine }) {
            return
        }
        if (forGood || idle.size >= MAX_IDLE) {
            engine.release()
            return
        }
        engine.resetForReuse(idleListener)
        idle.add(engine)
    }
}
