package com.pelvavex.series

import com.pelvavex.settings.PlaylistItemTemp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// بعض المصادر تُظهر سلاسل على شكل Streams (وليس Series API) داخل نفس التصنيف.
// هنا نبني قائمة سلاسل بالاعتماد على cleanId.
// ----------------------------------------------------------------------------
internal suspend fun loadFallbackStreamSeries(
    activity: SeriesActivity,
    scope: CoroutineScope,
    categoryId: String,
    fallbackStreams: List<PlaylistItemTemp>?,
    cleanId: String
) {
    if (!scope.isActive || activity.isDestroyed || activity.isFinishing || activity.currentCategoryId != categoryId) {
        return
    }

    // Nothing to map: show the empty state on Main.
    if (fallbackStreams.isNullOrEmpty()) {
        withContext(Dispatchers.Main) {
            showNoSeriesFound(activity)
        }
        return
    }

    // تحويل Streams → SeriesItem منطقي
    val mapped = fallbackStreams.map { item ->
        val extractedId = item.url.toIntOrNull()

        // A numeric url becomes the id, e.g. "4512" gives 4512; any other url falls back to its
        // hashCode.
        SeriesItem(
            0,
            item.name,
            extractedId ?: item.url.hashCode(),
            item.logo,
            cleanId,
            "N/A",
            item.url
        )
    }

    // تطبيق الفلترة المخفية + التسميات المخصصة
    val filteredMapped = activity.filterHiddenSeriesAndRename(mapped)

    // تطبيق الترتيب المخصص (إن وُجد)
    val orderedMapped = activity.applySeriesCustomOrder(cleanId, filteredMapped.toMutableList())

    // Only the grid update runs on Main; its scope is passed so cancellation is rechecked there.
    withContext(Dispatchers.Main) {
        applyFallbackOrderedSeries(activity, this, categoryId, orderedMapped)
    }
}
