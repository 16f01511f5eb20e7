/*
 * Serves as the bind callback for the music service. On connect it keeps the service, starts or
 * resumes playback, and registers a process-wide lifecycle observer so playback follows the app
 * going to foreground and background. On disconnect it removes that observer and clears the bound
 * flag.
 */
package ai.developer.minesweeper.services

import ai.developer.minesweeper.audio.MusicService
import android.app.Application
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.ProcessLifecycleOwner

class MusicServiceManager(private val application: Application) : ServiceConnection {

    var musicServiceBound = false

    var musicService: MusicService? = null

    private var lifecycleObserver: MusicServiceLifecycleObserver? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        musicService = (service as MusicService.MusicServiceBinder).getService()
        musicServiceBound = true
        // An already playing service is only resumed. Otherwise startService begins playback.
        if (musicService?.isMusicPlaying() == true) {
            musicService?.resumeMusic()
        } else {
            musicService?.startService()
        }
        lifecycleObserver = MusicServiceLifecycleObserver(musicService!!)
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver!!)
    }

    /**
     * musicService keeps its reference here. Only the observer and the bound flag are reset.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        if (lifecycleObserver != null) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver!!)
            lifecycleObserver = null
        }
        musicServiceBound = false
    }
}
