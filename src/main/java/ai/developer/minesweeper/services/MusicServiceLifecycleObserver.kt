/*
 * Ties music playback to the whole app's visibility: when the observed lifecycle stops, music
 * pauses, and when it starts again, music resumes.
 */
package ai.developer.minesweeper.services

import ai.developer.minesweeper.audio.MusicService
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class MusicServiceLifecycleObserver(private val musicService: MusicService) :
    DefaultLifecycleObserver {

    override fun onStop(owner: LifecycleOwner) {
        musicService.pauseMusic()
    }

    override fun onStart(owner: LifecycleOwner) {
        musicService.resumeMusic()
    }
}
