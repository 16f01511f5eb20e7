/*
 * Plays short game sound effects, each from its own MediaPlayer built from a raw resource.
 * loadSounds must run before any other method, since every player is a lateinit field and reading
 * one that was never set throws. Each play method first checks the shared sound flag. If its clip
 * is already playing, it stops and re-prepares the clip so that it starts again from the
 * beginning. The page-change callback follows the same steps, but only after
 * setPlayOnPageCallback(true). stop and pause act on eight of the players, while release frees all
 * fourteen.
 */
package ai.developer.minesweeper.audio

import ai.developer.minesweeper.R
import android.content.Context
import android.media.MediaPlayer
import androidx.viewpager2.widget.ViewPager2

class Sounds {

    /**
     * This player is public, unlike the others. playStopPower makes it loop, and nothing in this
     * class ends it except release.
     */
    lateinit var mediaPlayer_stopPower :MediaPlayer
    private lateinit var mediaPlayer_next :MediaPlayer
    private lateinit var mediaPlayer_next_page :MediaPlayer
    private lateinit var mediaPlayer_back :MediaPlayer
    private lateinit var mediaPlayer_cash :MediaPlayer
    private lateinit var mediaPlayer_cell :MediaPlayer
    private lateinit var mediaPlayer_flag :MediaPlayer
    private lateinit var mediaPlayer_doubleFlag :MediaPlayer
    private lateinit var mediaPlayer_bomb :MediaPlayer
    private lateinit var mediaPlayer_win :MediaPlayer
    private lateinit var mediaPlayer_newgame :MediaPlayer
    private lateinit var mediaPlayer_lost :MediaPlayer
    private lateinit var mediaPlayer_discoveryPower :MediaPlayer
    private lateinit var mediaPlayer_recoveryPower :MediaPlayer
    /**
     * This flag gates every play method and the page callback. stop, pause and release ignore it,
     * and setting it to false does not silence a clip that is already sounding.
     */
    var sound:Boolean = true
    /**
     * It starts false, so page selections play nothing until setPlayOnPageCallback(true) is
     * called.
     */
    private var playOnPageCallback: Boolean = false

    /**
     * MediaPlayer.create returns a player that is already prepared, so each play method can call
     * start() on its first use with no prepare step.
     */
    fun loadSounds(context: Context){
        mediaPlayer_next = MediaPlayer.create(context, R.raw.ok)
        mediaPlayer_next_page = MediaPlayer.create(context, R.raw.next_page)
        mediaPlayer_back = MediaPlayer.create(context, R.raw.before)
        mediaPlayer_bomb = MediaPlayer.create(context, R.raw.bomb)
        mediaPlayer_cell = MediaPlayer.create(context, R.raw.cell)
        mediaPlayer_flag = MediaPlayer.create(context, R.raw.flag)
        mediaPlayer_doubleFlag = MediaPlayer.create(context, R.raw.double_flag)
        mediaPlayer_win  = MediaPlayer.create(context, R.raw.finished)
        mediaPlayer_lost = MediaPlayer.create(context, R.raw.lost)
        mediaPlayer_cash = MediaPlayer.create(context, R.raw.cash)
        mediaPlayer_newgame = MediaPlayer.create(context, R.raw.startgame)
        mediaPlayer_discoveryPower = MediaPlayer.create(context, R.raw.discovery)
        mediaPlayer_stopPower = MediaPlayer.create(context, R.raw.time)
        mediaPlayer_recoveryPower = MediaPlayer.create(context, R.raw.recovery)
    }

    fun playNext() {
        if(sound){
            // A stopped MediaPlayer cannot start until it is prepared again. stop() then prepare()
            // therefore rewinds a clip that is still sounding, so a quick second tap replays it
            // from zero instead of doing nothing. Every play method below repeats this pattern.
            if (mediaPlayer_next.isPlaying) {
                mediaPlayer_next.stop()
                mediaPlayer_next.prepare()
            }
            mediaPlayer_next.start()
        }
    }

    fun playBack() {
        if(sound){
            if (mediaPlayer_back.isPlaying) {
                mediaPlayer_back.stop()
                mediaPlayer_back.prepare()
            }
            mediaPlayer_back.start()
        }
    }

    fun playCell(){
        if(sound){
            if (mediaPlayer_cell.isPlaying) {
                mediaPlayer_cell.stop()
                mediaPlayer_cell.prepare()
            }
            mediaPlayer_cell.start()
        }
    }

    fun playDiscoveryPower(){
        if(sound){
            if (mediaPlayer_discoveryPower.isPlaying) {
                mediaPlayer_discoveryPower.stop()
                mediaPlayer_discoveryPower.prepare()
            }
            mediaPlayer_discoveryPower.start()
        }
    }

    fun playStopPower(){
        if(sound){
            if (mediaPlayer_stopPower.isPlaying) {
                mediaPlayer_stopPower.stop()
                mediaPlayer_stopPower.prepare()
            }
            // This is set on every call, so the clip repeats until something stops or releases
            // this player.
            mediaPlayer_stopPower.isLooping = true
            mediaPlayer_stopPower.start()
        }
    }

    fun playRecoveryPower(){
        if(sound){
            if (mediaPlayer_recoveryPower.isPlaying) {
                mediaPlayer_recoveryPower.stop()
                mediaPlayer_recoveryPower.prepare()
            }
            mediaPlayer_recoveryPower.start()
        }
    }

    fun playCash(){
        if(sound){
            if (mediaPlayer_cash.isPlaying) {
                mediaPlayer_cash.stop()
                mediaPlayer_cash.prepare()
            }
            mediaPlayer_cash.start()
        }
    }

    fun playFlag(){
        if(sound){
            if (mediaPlayer_flag.isPlaying) {
                mediaPlayer_flag.stop()
                mediaPlayer_flag.prepare()
            }
            mediaPlayer_flag.start()
        }
    }

    fun playDoubleFlag(){
        if(sound){
            if (mediaPlayer_doubleFlag.isPlaying) {
                mediaPlayer_doubleFlag.stop()
                mediaPlayer_doubleFlag.prepare()
            }
            mediaPlayer_doubleFlag.start()
        }
    }

    fun playBomb() {
        if(sound){
            if (mediaPlayer_bomb.isPlaying) {
                mediaPlayer_bomb.stop()
                mediaPlayer_bomb.prepare()
            }
            mediaPlayer_bomb.start()
        }
    }

    fun playWin() {
        if(sound){
            if (mediaPlayer_win.isPlaying) {
                mediaPlayer_win.stop()
                mediaPlayer_win.prepare()
            }
            mediaPlayer_win.start()
        }
    }

    fun playLost(){
        if(sound){
            if (mediaPlayer_lost.isPlaying) {
                mediaPlayer_lost.stop()
                mediaPlayer_lost.prepare()
            }
            mediaPlayer_lost.start()
        }
    }

    fun playNewGame() {
        if(sound){
            // Unlike the other clips, this one is never stopped here. seekTo takes milliseconds,
            // so each call jumps to 500 ms into the clip, even in the middle of playback, and
            // plays on from there.
            mediaPlayer_newgame.seekTo(500)
            mediaPlayer_newgame.start()
        }
    }

    // Each stopped player is prepared again, so its next start() is valid.
    fun stop(){
        // The cash, cell, lost and three power players are left as they are, so a looping
        // stop-power clip keeps sounding after this call.
        mediaPlayer_next.stop()
        mediaPlayer_next.prepare()
        mediaPlayer_next_page.stop()
        mediaPlayer_next_page.prepare()
        mediaPlayer_back.stop()
        mediaPlayer_back.prepare()
        mediaPlayer_flag.stop()
        mediaPlayer_flag.prepare()
        mediaPlayer_doubleFlag.stop()
        mediaPlayer_doubleFlag.prepare()
        mediaPlayer_bomb.stop()
        mediaPlayer_bomb.prepare()
        mediaPlayer_win.stop()
        mediaPlayer_win.prepare()
        mediaPlayer_newgame.stop()
        mediaPlayer_newgame.prepare()
    }

    /**
     * Released players cannot be used again, so loadSounds must run before any later play, stop or
     * pause call.
     */
    fun release(){
        mediaPlayer_next.release()
        mediaPlayer_next_page.release()
        mediaPlayer_back.release()
        mediaPlayer_flag.release()
        mediaPlayer_doubleFlag.release()
        mediaPlayer_bomb.release()
        mediaPlayer_win.release()
        mediaPlayer_newgame.release()
        mediaPlayer_cash.release()
        mediaPlayer_cell.release()
        mediaPlayer_lost.release()
        mediaPlayer_discoveryPower.release()
        mediaPlayer_stopPower.release()
        mediaPlayer_recoveryPower.release()
    }

    /**
     * A paused clip reports isPlaying as false, so its play method skips the rewind branch and
     * start() resumes from where the clip was paused, not from the beginning.
     */
    fun pause(){
        mediaPlayer_next.pause()
        mediaPlayer_next_page.pause()
        mediaPlayer_back.pause()
        mediaPlayer_flag.pause()
        mediaPlayer_doubleFlag.pause()
        mediaPlayer_bomb.pause()
        mediaPlayer_win.pause()
        mediaPlayer_newgame.pause()
    }

    /**
     * The flags are read on each page selection, so changes to sound or playOnPageCallback take
     * effect on the next swipe without registering the callback again.
     */
    val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        // Fires once for each page a swipe settles on, and each call restarts the page clip while
        // playback is enabled.
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Both flags must be true; either one alone plays nothing.
            if (playOnPageCallback && sound){
                if (mediaPlayer_next_page.isPlaying) {
                    mediaPlayer_next_page.stop()
                    mediaPlayer_next_page.prepare()
                }
                mediaPlayer_next_page.start()
            }
        }
    }

    /**
     * With true, the next page selection plays the page clip, provided sound is also true.
     */
    fun setPlayOnPageCallback(playOnPageCallback:Boolean){
        this.playOnPageCallback = playOnPageCallback
    }

}
