// Stand-in for media3-exoplayer-hls's HlsMediaSource.Factory (the module is not served at 1.4.1): the class
// that DefaultMediaSourceFactory loads by name for .m3u8 addresses, with only what it calls. It plays the
// address as one progressive stream over the given DataSource.Factory. Compiled with the app.
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class HlsMediaSource {
    class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val progressive = ProgressiveMediaSource.Factory(dataSourceFactory)
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = apply { progressive.setDrmSessionManagerProvider(provider) }
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = apply { progressive.setLoadErrorHandlingPolicy(policy) }
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = progressive.createMediaSource(mediaItem)
    }
}
