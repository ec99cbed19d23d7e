package com.pelvavex.settings

/**
 * Duyuru diyaloğunu yalnızca activity kapanmıyorsa, yok edilmemişse ve güncelleme
 * sürmüyorsa (isUpdating == false) gösterir.
 */
internal suspend fun MainActivity.showAnnouncementIfActive(
    id: String, title: String, message: String, imgUrl: String, link: String, btnOpen: String, btnLater: String
) {
    // A dialog on a finishing or destroyed activity can fail, and running updates suppress
    // announcements.
    if (!isFinishing && !isDestroyed && !isUpdating) {
        showAnnouncementDialog(id, title, message, imgUrl, link, btnOpen, btnLater)
    }
}
