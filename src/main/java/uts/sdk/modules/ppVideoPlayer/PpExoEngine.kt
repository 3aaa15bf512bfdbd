/*
 * Wraps one ExoPlayer that draws into a TextureView and turns its callbacks into the smaller event
 * set of Listener. The player is built lazily by play() or preRender(). setSrc() only records the
 * URL and stops the old media, and prepareNow() loads it on the next play or warm-up, guarded by
 * mediaSet. Shared flags such as userWantsPlay, firstFrameEmitted and playEmitted link the
 * commands to the player callbacks, so first-frame and play events stay one per source and time
 * ticks run only while playback is wanted. Device audio changes and ExoPlayer focus or noisy
 * pauses both lead into handleExternalAudioLoss(), which pauses this engine except shortly after
 * its own play or seek.
 */
package uts.sdk.modules.ppVideoPlayer

import android.content.Context
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.TextureView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * ExoPlayer 播放引擎（TextureView 渲染）。
 */
class PpExoEngine(private val context: Context, private var listener: Listener) {

    /**
     * Events reported upward; positions and durations are in seconds, and a duration the player
     * does not know yet is reported as 0.0.
     */
    interface Listener {
        fun onFirstFrame()
        fun onBufferingStart()
        fun onBufferingEnd()
        fun onTimeUpdate(positionSec: Double, durationSec: Double)
        fun onPlay()
        fun onEnded()
        fun onError(code: Int, message: String)
        fun onExternalPause()
        fun onVideoSize(width: Int, height: Int, pixelRatio: Float, rotationDegrees: Int)
    }

    /**
     * Only redirects later events; player state, flags and the current source stay as they are,
     * unlike resetForReuse().
     */
    fun replaceListener(next: Listener) {
        listener = next
    }

    companion object {
        private const val TAG = "PPVIDEO"
        /**
         * Window in milliseconds after this engine's own play() or seek() during which an audio
         * loss is treated as caused by itself.
         */
        private const val SELF_FOCUS_GUARD_MS = 800L
        /**
         * Loss signals closer together than this produce only one onExternalPause().
         */
        private const val EXTERNAL_PAUSE_DEBOUNCE_MS = 400L
    }

    /**
     * Main-thread handler that runs the time ticks, the preRender delay and the audio playback
     * callback.
     */
    private val main = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var textureView: TextureView? = null

    /**
     * Blank means no source; setSrc() sets it, and stop() and resetForReuse() clear it.
     */
    private var currentUrl: String = ""
    /**
     * Last non-blank URL, kept through stop() so a later play() or preRender() can load it again;
     * only resetForReuse() clears it.
     */
    private var lastUrl: String = ""
    private var loop: Boolean = false
    private var muted: Boolean = false
    private var rate: Float = 1.0f

    private var firstFrameEmitted = false
    private var playEmitted = false
    /**
     * The caller's playback intent; player callbacks read it to decide whether buffering, play and
     * tick events apply.
     */
    private var userWantsPlay = false
    private var timeupdateRunning = false
    private var wasRebuffering = false
    /**
     * True once the current URL has been handed to the player and prepared; cleared whenever the
     * source changes or the player fails.
     */
    private var mediaSet = false
    /**
     * Set by preRender() and cleared only by play().
     */
    private var warmingUp = false
    private var released = false

    /**
     * Both timestamps come from SystemClock.elapsedRealtime(), in milliseconds.
     */
    private var lastSelfFocusAt = 0L
    private var lastExternalPauseAt = 0L
    private var playbackCbRegistered = false

    private val audioManager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** 本机音频活跃 / focus 变化走这里（不依赖 playWhenReady 回调）：有外部音频且未请求播放 → 暂停自己 */
    private val playbackCb = object : AudioManager.AudioPlaybackCallback() {
        // Fires for any change in device playback configurations; it only acts when this engine is
        // not meant to be playing and PpPlaybackScene.isForeign reports true.
        override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
            if (released || userWantsPlay) {
                return
            }
            if (!PpPlaybackScene.isForeign(audioManager)) {
                return
            }
            Log.w(TAG, "foreign_music_while_paused configs=${configs.size}")
            handleExternalAudioLoss()
        }
    }

    private val playerListener = object : Player.Listener {
        // ExoPlayer can report a rendered first frame again, for example after a surface change;
        // the flag keeps one event per source until setSrc(), stop() or resetForReuse() clears it.
        override fun onRenderedFirstFrame() {
            if (firstFrameEmitted) {
                return
            }
            firstFrameEmitted = true
            listener.onFirstFrame()
        }
        // unappliedRotationDegrees is the rotation the renderer left to the view, so the consumer
        // has to apply it.
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            listener.onVideoSize(
                videoSize.width,
                videoSize.height,
                videoSize.pixelWidthHeightRatio,
                videoSize.unappliedRotationDegrees
            )
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    // The first load before any frame is not reported as rebuffering, and
                    // wasRebuffering pairs each start with exactly one end in STATE_READY.
                    if (userWantsPlay && firstFrameEmitted && !wasRebuffering) {
                        wasRebuffering = true
                        listener.onBufferingStart()
                    }
                }
                Player.STATE_READY -> {
                    if (wasRebuffering) {
                        wasRebuffering = false
                        listener.onBufferingEnd()
                    }
                    // onPlay can come from here or from onIsPlayingChanged, whichever fires first.
                    // playEmitted keeps it to one call per source, besides one in a preRender()
                    // warm-up.
                    if (userWantsPlay && !playEmitted) {
                        playEmitted = true
                        listener.onPlay()
                    }
                    // startTimeupdate() returns early if ticks already run, so repeated READY
                    // states do not stack runnables.
                    if (userWantsPlay) {
                        startTimeupdate()
                    }
                }
                Player.STATE_ENDED -> {
                    // With looping on, the player uses REPEAT_MODE_ONE and restarts instead of
                    // ending, so neither ticks nor onEnded are touched.
                    if (!loop) {
                        stopTimeupdate()
                        listener.onEnded()
                    }
                }
            }
        }
        // The false case is left alone; ticks are stopped by pause(), stop(), errors and external
        // pauses instead.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                if (!playEmitted) {
                    playEmitted = true
                    listener.onPlay()
                }
                startTimeupdate()
            }
        }
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            if (!loop) {
                return
            }
            // 循环播放自动回到开头时补发一次 0 进度
            if (reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION || !userWantsPlay) {
                return
            }
            // Duration in ms becomes seconds, for example 12500 gives 12.5; an unknown or
            // non-positive duration gives 0.0.
            val durSec = (player?.duration ?: 0L).let { if (it > 0) it / 1000.0 else 0.0 }
            listener.onTimeUpdate(0.0, durSec)
        }

        override fun onPlayerError(error: PlaybackException) {
            userWantsPlay = false
            // The failed player is idle, so the next play() must prepare the source again.
            mediaSet = false
            stopTimeupdate()
            Log.w(TAG, "player_error code=${error.errorCode} msg=${error.message}")
            listener.onError(error.errorCode, error.message ?: "player_error")
        }
        // Only focus loss and noisy output count as external; a pause requested through this
        // engine arrives with another reason and is ignored here.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) {
                return
            }
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
                reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
            ) {
                Log.w(TAG, "playWhenReady_false reason=$reason")
                handleExternalAudioLoss()
            }
        }
        // A transient focus loss is only logged and changes no engine state.
        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
            if (playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS) {
                Log.w(TAG, "audio_focus_transient_ignore")
            }
        }
    }

    // ── 视频面 / 源 ───────────────────────────────────────────
    fun attachTexture(view: TextureView) {
        // Kept in a field so that a player built later by buildPlayer() binds to the same view.
        textureView = view
        player?.setVideoTextureView(view)
    }

    fun hasMedia(): Boolean = currentUrl.isNotBlank()

    /**
     * The URL is normalized by PpWeexProps.asPlayUrl first; the same non-blank URL with a live
     * player is a no-op that keeps playback running, while a blank one also removes the media
     * items.
     */
    fun setSrc(url: String) {
        val trimmed = PpWeexProps.asPlayUrl(url)
        if (trimmed == currentUrl && player != null && trimmed.isNotBlank()) {
            return
        }
        currentUrl = trimmed
        if (trimmed.isNotBlank()) {
            lastUrl = trimmed
        }
        firstFrameEmitted = false
        playEmitted = false
        userWantsPlay = false
        wasRebuffering = false
        // setSrc never prepares. The old media is stopped, and clearing mediaSet makes the next
        // play() or preRender() load the new URL through prepareNow().
        mediaSet = false
        stopTimeupdate()
        val p = player
        p?.stop()
        if (trimmed.isBlank()) {
            p?.clearMediaItems()
        }
    }

    /**
     * Needs a player and a not-yet-loaded current URL; the mediaSet guard keeps repeated play()
     * calls from preparing the same source again.
     */
    private fun prepareNow() {
        val p = player ?: return
        if (mediaSet || currentUrl.isBlank()) {
            return
        }
        val item = MediaItem.fromUri(Uri.parse(currentUrl))
        p.setMediaItem(item)
        p.prepare()
        mediaSet = true
    }

    /**
     * The flag is stored so buildPlayer() applies the same repeat mode to a player created later.
     */
    fun setLoop(enabled: Boolean) {
        loop = enabled
        player?.repeatMode =
            if (enabled) ExoPlayer.REPEAT_MODE_ONE else ExoPlayer.REPEAT_MODE_OFF
    }

    fun setMuted(value: Boolean) {
        muted = value
        player?.volume = if (value) 0f else 1f
    }

    fun setRate(value: Float) {
        // Non-positive speeds fall back to normal, for example 0 becomes 1.0, while 1.5 is kept.
        rate = if (value > 0f) value else 1f
        player?.setPlaybackSpeed(rate)
    }

    // ── 命令 ──────────────────────────────────────────────────
    fun play() {
        // The player must exist before the URL checks, because setSrc() stops and clears only an
        // existing player.
        ensurePlayer()
        if (currentUrl.isBlank()) {
            if (lastUrl.isBlank()) {
                Log.w(TAG, "play_skip empty_url")
                return
            }
            // After stop() cleared currentUrl, this reloads the previous source.
            setSrc(lastUrl)
        }
        val p = player
        if (p == null) {
            Log.w(TAG, "play_skip no_player")
            return
        }
        // asPlayUrl may normalize lastUrl to blank, so the URL is checked again.
        if (currentUrl.isBlank()) {
            return
        }

        val tv = textureView
        // 每次 play 重绑 surface
        if (tv != null) {
            p.setVideoTextureView(tv)
        }
        Log.w(
            TAG,
            "play mediaSet=$mediaSet surface=${tv?.isAvailable} ${tv?.width}x${tv?.height} url=${currentUrl.take(96)}"
        )
        // Loading happens before the intent flag and the play call, so the player has media when
        // playWhenReady turns true.
        prepareNow()
        userWantsPlay = true
        // A play() during preRender()'s warm-up keeps its delayed callback from pausing.
        warmingUp = false
        // Marks the time before playing so the focus request this play causes falls inside the
        // self-focus guard.
        markSelfFocus()
        PpPlaybackScene.onLocalPlay()
        p.playWhenReady = true
        p.play()
        // SurfaceTexture 尺寸未就绪时 ExoPlayer 可能不渲染；post 下一帧再绑一次
        if (tv != null && (!tv.isAvailable || tv.width <= 0 || tv.height <= 0)) {
            tv.post {
                // A pause(), an external pause or release() between now and the next frame cancels
                // this retry.
                if (!released && userWantsPlay) {
                    val np = player ?: return@post
                    if (tv.isAvailable) {
                        np.setVideoTextureView(tv)
                        np.playWhenReady = true
                        np.play()
                        Log.w(TAG, "play_retry_surface ${tv.width}x${tv.height}")
                    }
                }
            }
        }
        startTimeupdate()
    }

    /**
     * The intent is cleared before the player pauses, so callbacks raised by the pause see that
     * playback is no longer wanted; the scene gets the active media player ids of the audio
     * manager.
     */
    fun pause() {
        userWantsPlay = false
        stopTimeupdate()
        PpPlaybackScene.onLocalPause(PpPlaybackScene.activeMediaPlayerIds(audioManager))
        player?.pause()
    }

    /**
     * Unlike setSrc(), lastUrl survives, so play() can reload the same source.
     */
    fun stop() {
        stopTimeupdate()
        userWantsPlay = false
        player?.stop()
        player?.clearMediaItems()
        currentUrl = ""
        mediaSet = false
        firstFrameEmitted = false
        playEmitted = false
        wasRebuffering = false
    }

    /**
     * Seconds become milliseconds and negatives clamp to 0, for example 1.5 gives 1500 and -2
     * gives 0; playWhenReady is reset from the caller's intent.
     */
    fun seek(sec: Double) {
        val p = player ?: return
        markSelfFocus()
        p.seekTo((sec * 1000.0).toLong().coerceAtLeast(0L))
        p.playWhenReady = userWantsPlay
    }

    /** 预热：静音 play → 120ms 后 pause → seek 0 → 恢复原静音状态 */
    fun preRender() {
        ensurePlayer()
        if (currentUrl.isBlank()) {
            if (lastUrl.isBlank()) {
                return
            }
            setSrc(lastUrl)
        }
        val p = player ?: return
        if (currentUrl.isBlank()) {
            return
        }
        prepareNow()
        // Both values are restored by the delayed step, so the warm-up leaves no audible or
        // reported trace.
        val savedMuted = muted
        val savedPlayEmitted = playEmitted
        setMuted(true)
        // userWantsPlay must be true for the player to actually start. The delayed pause() below
        // clears it again, unless play() was called in the meantime.
        userWantsPlay = true
        warmingUp = true
        p.playWhenReady = true
        p.play()
        // After 120 ms the player has usually drawn a frame; if play() ran in the meantime,
        // warmingUp is false and only the mute state is restored.
        main.postDelayed({
            if (released) {
                return@postDelayed
            }
            if (warmingUp) {
                pause()
                // pause() clears the intent and ticks first, then the position returns to the
                // start for the real play().
                p.seekTo(0)
                // A play event sent during the warm-up does not stand for the user's later play().
                playEmitted = savedPlayEmitted
            }
            // The mute state is restored even after a user play(), so that playback becomes
            // audible at this point.
            setMuted(savedMuted)
        }, 120L)
    }

    // ── 生命周期 ──────────────────────────────────────────────
    fun release() {
        // Safe to call twice; the fields are cleared before the player is torn down, and released
        // also stops ensurePlayer() from building a new one.
        if (released) {
            return
        }
        released = true
        stopTimeupdate()
        unregisterPlaybackWatch()
        val p = player
        val tv = textureView
        player = null
        textureView = null
        try {
            p?.removeListener(playerListener)
            if (tv != null && p != null) {
                p.clearVideoTextureView(tv)
            }
            p?.release()
        } catch (_: Throwable) {
        }
    }

    /** 归池：不 release ExoPlayer，只 stop + 切换回调 */
    fun resetForReuse(next: Listener) {
        // Keeps the ExoPlayer and its audio callback, but clears both URLs, so play() does nothing
        // until setSrc() is called on the reused engine.
        stopTimeupdate()
        userWantsPlay = false
        firstFrameEmitted = false
        playEmitted = false
        wasRebuffering = false
        currentUrl = ""
        lastUrl = ""
        mediaSet = false
        listener = next
        try {
            player?.pause()
            player?.stop()
            player?.clearMediaItems()
            player?.clearVideoTextureView(textureView)
        } catch (_: Throwable) {
        }
        textureView = null
    }

    // ── 内部 ──────────────────────────────────────────────────
    private fun ensurePlayer() {
        // Does nothing after release(); a failure with the cache is retried without it.
        if (released) {
            return
        }
        if (player != null) {
            return
        }
        try {
            player = buildPlayer(useCache = true)
        } catch (e: Throwable) {
            Log.w(TAG, "ensure_cache_fail ${e.message}")
            try {
                player = buildPlayer(useCache = false)
            } catch (e2: Throwable) {
                Log.w(TAG, "ensure_player_fail ${e2.message}")
                // If both builds fail, player stays null, so play() then logs no_player and
                // returns.
                listener.onError(-2, e2.message ?: "player_init")
            }
        }
    }

    private fun buildPlayer(useCache: Boolean): ExoPlayer {
        // Uses the system HTTP agent when set, otherwise a fixed browser string.
        val ua = System.getProperty("http.agent").let {
            if (it.isNullOrBlank()) {
                "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36"
            } else {
                it
            }
        }
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
            .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
            .setUserAgent(ua)

        val upstream = DefaultDataSource.Factory(context, httpFactory)
        val mediaSourceFactory = if (useCache) {
            // FLAG_IGNORE_CACHE_ON_ERROR lets reads go to the network when the cache fails instead
            // of failing the load.
            val cacheFactory = CacheDataSource.Factory()
                .setCache(PpPlayerCache.get(context))
                .setCacheKeyFactory(PpPlayerCache.KEY_FACTORY)
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            DefaultMediaSourceFactory(cacheFactory)
        } else {
            DefaultMediaSourceFactory(upstream)
        }

        // Minimum buffer 1 s, maximum 15 s, 250 ms needed to start and 500 ms to resume after a
        // rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(1000, 15000, 250, 500)
            .build()

        val audioAttrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        // Passing true to setAudioAttributes makes ExoPlayer manage audio focus, and together with
        // noisy handling it produces the reasons onPlayWhenReadyChanged reacts to.
        val p = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setHandleAudioBecomingNoisy(true)
            .setAudioAttributes(audioAttrs, true)
            .build()
        p.addListener(playerListener)
        // Settings made before the player existed are applied here.
        p.repeatMode = if (loop) ExoPlayer.REPEAT_MODE_ONE else ExoPlayer.REPEAT_MODE_OFF
        p.volume = if (muted) 0f else 1f
        p.setPlaybackSpeed(rate)
        val tv = textureView
        if (tv != null) {
            p.setVideoTextureView(tv)
        }
        registerPlaybackWatch()
        return p
    }

    private fun registerPlaybackWatch() {
        if (playbackCbRegistered) {
            return
        }
        try {
            // Registered with the main handler, so the callback runs on the main thread; the flag
            // keeps it registered once across rebuilds.
            audioManager.registerAudioPlaybackCallback(playbackCb, main)
            playbackCbRegistered = true
        } catch (_: Throwable) {
        }
    }

    private fun unregisterPlaybackWatch() {
        if (!playbackCbRegistered) {
            return
        }
        // The flag is cleared before the call, so a failed unregister is not tried again.
        playbackCbRegistered = false
        try {
            audioManager.unregisterAudioPlaybackCallback(playbackCb)
        } catch (_: Throwable) {
        }
    }

    /**
     * A single shared runnable, plus the flag, keeps at most one tick chain alive.
     */
    private fun startTimeupdate() {
        if (timeupdateRunning) {
            return
        }
        timeupdateRunning = true
        main.post(timeupdateTick)
    }

    private fun stopTimeupdate() {
        timeupdateRunning = false
        main.removeCallbacks(timeupdateTick)
    }

    private fun markSelfFocus() {
        lastSelfFocusAt = SystemClock.elapsedRealtime()
    }

    /**
     * For example, with a play at 10000 ms, a loss at 10500 ms (500 < 800) is ignored, while one
     * at 10900 ms is handled.
     */
    private fun isSelfFocusGuard(): Boolean =
        SystemClock.elapsedRealtime() - lastSelfFocusAt < SELF_FOCUS_GUARD_MS

    /**
     * 自触 play/seek 后短窗口内忽略；否则视为外部另一路媒体，暂停本路并通知 onExternalPause。
     */
    private fun handleExternalAudioLoss() {
        // Inside the guard the loss is undone: the player is pushed back to the state the caller
        // wants instead of being paused.
        if (isSelfFocusGuard()) {
            Log.w(TAG, "audio_focus_ignore_self")
            if (userWantsPlay) {
                try {
                    player?.playWhenReady = true
                    player?.play()
                } catch (_: Throwable) {
                }
            } else {
                try {
                    player?.playWhenReady = false
                } catch (_: Throwable) {
                }
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        // For example, with a previous pause at 5000 ms, a signal at 5300 ms is dropped and one at
        // 5400 ms is handled.
        if (now - lastExternalPauseAt < EXTERNAL_PAUSE_DEBOUNCE_MS) {
            return
        }
        lastExternalPauseAt = now
        userWantsPlay = false
        stopTimeupdate()
        try {
            player?.pause()
        } catch (_: Throwable) {
        }
        listener.onExternalPause()
    }

    /**
     * Reschedules itself every 250 ms until stopped; it reports while playWhenReady is set even
     * during buffering, for example a position of 3250 ms as 3.25 s.
     */
    private val timeupdateTick = object : Runnable {
        override fun run() {
            if (released || !timeupdateRunning) {
                return
            }
            val p = player
            if (p != null && (p.isPlaying || p.playWhenReady)) {
                val posSec = p.currentPosition.toDouble() / 1000.0
                val durSec = if (p.duration > 0) p.duration.toDouble() / 1000.0 else 0.0
                listener.onTimeUpdate(posSec, durSec)
            }
            main.postDelayed(this, 250L)
        }
    }
}
