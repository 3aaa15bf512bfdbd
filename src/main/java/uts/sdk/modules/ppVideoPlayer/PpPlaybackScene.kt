/*
 * Tells whether media audio now playing comes from elsewhere: activeMediaPlayerIds takes the hash
 * codes of active media-usage playbacks, onLocalPause stores such a snapshot, onLocalPlay clears
 * it, and isForeign reports any active id missing from the snapshot.
 */
package uts.sdk.modules.ppVideoPlayer

import android.media.AudioAttributes
import android.media.AudioManager

/**
 * 进程内的播放场景：本地暂停时记下正在播放的媒体播放器，此后新出现的媒体播放才算外部音频。
 */
internal object PpPlaybackScene {
    private var idsAtLocalPause: Set<Int> = emptySet()

    fun activeMediaPlayerIds(audioManager: AudioManager): Set<Int> =
        audioManager.activePlaybackConfigurations
            .filter { it.audioAttributes.usage == AudioAttributes.USAGE_MEDIA }
            .map { it.hashCode() }
            .toSet()

    fun onLocalPause(ids: Set<Int>) {
        idsAtLocalPause = ids
    }

    fun onLocalPlay() {
        idsAtLocalPause = emptySet()
    }

    fun isForeign(audioManager: AudioManager): Boolean =
        activeMediaPlayerIds(audioManager).any { it !in idsAtLocalPause }
}
