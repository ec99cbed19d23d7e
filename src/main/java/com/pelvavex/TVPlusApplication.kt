package com.pelvavex

import android.app.Application
import androidx.work.Configuration

/**
 * The application: it gives WorkManager its configuration, so that the background sync
 * (DataSyncWorker) starts on demand wherever the app runs.
 */
class TVPlusApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
