package com.torritix.play.core.update

import java.io.File

/** AppUpdateState() means nothing is known yet; progress is a percent. */
data class AppUpdateState(
    val checking: Boolean = false,
    val available: AppUpdateInfo? = null,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val errorMessage: String? = null,
    val downloadedFile: File? = null
)
