/*
 * Clears the app's caches on the IO dispatcher: it sums the cache directory's size, empties Coil's
 * memory and disk caches, then deletes the other cache entries.
 */
package com.torritix.play.core.cache

import android.content.Context
import coil.Coil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class AppCacheManager(context: Context) {
    private val applicationContext = context.applicationContext

    suspend fun clear(): Long = withContext(Dispatchers.IO) {
        val cacheDir = applicationContext.cacheDir
        // Measured before deletion, so the returned total includes image_cache and counts the
        // bytes present, not the bytes freed.
        val cleared = cacheDir.sizeInBytes()
        Coil.imageLoader(applicationContext).memoryCache?.clear()
        Coil.imageLoader(applicationContext).diskCache?.clear()
        cacheDir.listFiles()
            ?.filter { it.name != "image_cache" }
            ?.forEach { it.deleteRecursively() }
        cleared
    }

    private fun File.sizeInBytes(): Long {
        if (!exists()) return 0L
        return when {
            isFile -> length()
            else -> listFiles()?.sumOf { it.sizeInBytes() } ?: 0L
        }
    }
}
