/*
 * Plays one stream full screen from a URL passed in the launching intent. The player is built in
 * onStart and released in onStop, so it exists only while the activity is started. The screen
 * stays on and the system bars stay hidden throughout. A playback error only shows a toast and
 * does not close the activity.
 */
package com.torritix.play

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

class PlayerActivity : ComponentActivity() {
    private lateinit var playerView: PlayerView
    /**
     * Null whenever no player is live; initializePlayer and releasePlayer keep this field in step
     * with playerView.
     */
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()
        playerView = PlayerView(this).apply {
            useController = true
            keepScreenOn = true
            contentDescription = intent.getStringExtra(EXTRA_TITLE) ?: "Reprodutor Orion"
        }
        setContentView(playerView)
    }

    override fun onStart() {
        super.onStart()
        initializePlayer()
    }

    override fun onStop() {
        releasePlayer()
        super.onStop()
    }

    private fun initializePlayer() {
        // Prevents building a second player if onStart runs again before onStop has released the
        // first.
        if (player != null) return
        val url = intent.getStringExtra(EXTRA_URL)
        // With no URL there is nothing to play, so the activity closes.
        if (url.isNullOrBlank()) { finish(); return }
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("OrionPlay/0.1 Android")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
        // Media loading goes through the configured factory, so every HTTP request uses this user
        // agent and these timeouts.
        val engine = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory))
            .build()
        playerView.player = engine
        engine.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Toast.makeText(this@PlayerActivity, "Não foi possível reproduzir este conteúdo.", Toast.LENGTH_LONG).show()
            }
        })
        engine.setMediaItem(MediaItem.fromUri(url))
        engine.prepare()
        engine.playWhenReady = true
        player = engine
    }

    private fun releasePlayer() {
        // Detaching the view first keeps it from holding on to a released player.
        playerView.player = null
        player?.release()
        player = null
    }

    /**
     * Sticky immersive mode hides the status and navigation bars, which return only briefly after
     * a swipe.
     */
    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    companion object {
        const val EXTRA_URL = "orion_play_url"
        const val EXTRA_TITLE = "orion_play_title"
    }
}
