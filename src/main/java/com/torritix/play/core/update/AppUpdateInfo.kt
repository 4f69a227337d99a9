/*
 * Holds serializable app update metadata and decides whether the installed build must update.
 */
package com.torritix.play.core.update

import com.torritix.play.BuildConfig
import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val minimumSupportedVersionCode: Int = 1,
    val mandatory: Boolean = false,
    val releaseNotes: List<String> = emptyList(),
    val apkUrl: String,
    val apkSha256: String,
    val apkSizeBytes: Long = 0L
) {
    /**
     * True if the update is flagged mandatory or the installed version code is below the minimum
     * supported one, e.g. installed 5 with minimum 7.
     */
    val updateRequired: Boolean
        get() = mandatory || BuildConfig.VERSION_CODE < minimumSupportedVersionCode
}
