/*
 * Builds on first request one SimpleCache shared by every caller in the process, in a folder under
 * the app's cache directory, evicting least recently used content past 256 MiB; KEY_FACTORY keys
 * entries by the full URI string.
 */
package uts.sdk.modules.ppVideoPlayer

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * 进程内唯一的磁盘缓存（应用缓存目录下），超出上限时淘汰最久未用的内容。
 */
internal object PpPlayerCache {
    private const val MAX_BYTES = 256L * 1024 * 1024

    /** One entry per URL. */
    val KEY_FACTORY = CacheKeyFactory { dataSpec -> dataSpec.uri.toString() }

    private var cache: Cache? = null

    /**
     * Synchronized so that concurrent first calls build one instance.
     */
    @Synchronized
    fun get(context: Context): Cache {
        val app = context.applicationContext
        return cache ?: SimpleCache(
            File(app.cacheDir, "pp_video_cache"),
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(app)
        ).also { cache = it }
    }
}
