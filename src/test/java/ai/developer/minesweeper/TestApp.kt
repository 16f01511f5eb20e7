package ai.developer.minesweeper

import ai.developer.minesweeper.audio.MusicService
import ai.developer.minesweeper.ranking.requests.RetryRequestsService
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import rankingserver.RankingServer

/**
 * The host's part under Robolectric, in place before MainApp.onCreate runs: what Android does on a
 * device and Robolectric does not, and the ranking server's stand-in. Named as the application in robolectric.properties, so the tests
 * and the start command (StartApp) run the app through it.
 */
class TestApp : MainApp() {
    override fun onCreate() {
        // MediaPlayer.create gives a player only for clips whose length the shadow knows.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // bindService hands over the services' real binders.
        bind(MusicService::class.java)
        bind(RetryRequestsService::class.java)
        // The manifest's process lifecycle provider, which Robolectric does not start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // The ranking server's stand-in, which the app's ranking requests reach on this machine.
        rankingServer.url
        super.onCreate()
    }

    companion object {
        val rankingServer = RankingServer().start().also { System.setProperty("minesweeper.ranking.url", it.url) }
    }

    private fun bind(service: Class<out Service>) {
        val intent = Intent(this, service)
        val binder = Robolectric.buildService(service, intent).create().get().onBind(intent)
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(this, service), binder)
    }
}
