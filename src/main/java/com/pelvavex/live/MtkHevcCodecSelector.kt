/*
 * Reorders Media3's decoder list so decoders named with the "c2.mtk.hevc.decoder" prefix come
 * last, keeping all others in their original order ahead of them.
 */
package com.pelvavex.live

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

internal class MtkHevcCodecSelector : MediaCodecSelector {

    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> {

        val decoders =
            MediaCodecUtil.getDecoderInfos(
                mimeType,
                requiresSecureDecoder,
                requiresTunnelingDecoder
            )

        // Copied so sortBy, which needs a MutableList, can reorder it in place.
        val mutableDecoders = ArrayList(decoders)

        // The stable sort puts false keys before true ones, so [A, c2.mtk.hevc.decoder, B] becomes
        // [A, B, c2.mtk.hevc.decoder].
        mutableDecoders.sortBy { info ->
            matchesMtkHevcDecoder(info)
        }

        return mutableDecoders
    }

    companion object {

        private fun matchesMtkHevcDecoder(info: MediaCodecInfo): Boolean {
            return info
                .name
                .startsWith("c2.mtk.hevc.decoder")
        }
    }
}
