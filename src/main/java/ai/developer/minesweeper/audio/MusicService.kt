/*
 * Plays a list of sound resources one after another, using one MediaPlayer at a time. A start
 * command begins playback, and START_STICKY asks the system to recreate the service if it is
 * killed. Bound clients get the service instance through the binder to pause, resume or query
 * playback. Each track's completion handler releases its player, creates the next one and
 * registers itself again. onDestroy stops and releases whatever player is current.
 */
package ai.developer.minesweeper.audio

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder

class MusicService : Service() {

    private val binder = MusicServiceBinder()
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Index into sounds of the track currently loaded.
     */
    private var currentSoundIndex = 0
    private val sounds = arrayOf<Int>()

    override fun onBind(intent: Intent): IBinder = binder

    inner class MusicServiceBinder : Binder() {
        fun getService(): MusicService = this@MusicService
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startService()
        return START_STICKY
    }

    fun startService() {
        // A player is created only once, so later calls restart the paused existing track instead
        // of starting over.
        if (mediaPlayer == null && sounds.isNotEmpty()) {
            mediaPlayer = MediaPlayer.create(this, sounds[currentSoundIndex])
            mediaPlayer?.isLooping = false
            setMediaPlayerCompletionListener()
        }
        if(sounds.isNotEmpty()){
            mediaPlayer?.start()
        }
    }

    // When a track ends, play the next one, wrapping around to the first
    private fun setMediaPlayerCompletionListener() {
        mediaPlayer?.setOnCompletionListener {
            // With 3 sounds, finishing index 2 wraps to index 0.
            val nextSoundIndex =
                if (currentSoundIndex + 1 < sounds.size) currentSoundIndex + 1 else 0
            it.release()
            currentSoundIndex = nextSoundIndex
            mediaPlayer = MediaPlayer.create(this, sounds[currentSoundIndex])
            // Each new player starts with no listener, so without this call playback would stop
            // after the second track.
            setMediaPlayerCompletionListener()
            mediaPlayer?.start()
        }
    }

    fun pauseMusic() {
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
        }
    }

    fun resumeMusic() {
        if (mediaPlayer?.isPlaying == false && sounds.isNotEmpty()) {
            mediaPlayer?.start()
        }
    }

    fun isMusicPlaying() = mediaPlayer?.isPlaying ?: false

    override fun onDestroy() {
        super.onDestroy()
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        // Clearing the reference makes later pause, resume and status calls no-ops.
        mediaPlayer = null
    }
}
