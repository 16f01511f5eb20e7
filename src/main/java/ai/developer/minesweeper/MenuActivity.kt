package ai.developer.minesweeper

import ai.developer.minesweeper.audio.Sounds
import ai.developer.minesweeper.dialogs.SettingsDialog

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Locale

/**
 * MainMenu - view with buttons to start a game, review the ranking, configure options and remove ads
 */
class MenuActivity : AppCompatActivity() {
    /**
     * Taken from MainApp, so every screen shares this one dialog instance and its state.
     */
    lateinit var settingsDialog: SettingsDialog
    lateinit var prefs: SharedPreferences
    lateinit var mediaPlayer: Sounds
    /**
     * Tracks the registration so the lifecycle callbacks never register or unregister the receiver
     * twice.
     */
    var isBroadcastReceiverRegistered = false

    /**
     * Runs updateStrings, which reads prefs, so it must be registered only after prefs is assigned
     * in onCreate.
     */
    val settingsChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // There is an update in the Preferences, reset strings View
            updateStrings()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_start)

        // Must be assigned before the receiver is registered and before updateStrings runs, since
        // both read it.
        prefs = application.getSharedPreferences("settings", MODE_PRIVATE)
        mediaPlayer = (applicationContext as MainApp).sounds
        settingsDialog = (applicationContext as MainApp).settingsDialog
        // The shared dialog keeps its state between screens, so it is reset here when the menu is
        // created.
        settingsDialog.setIsPlaying(false)

        // Listen for "settingsChanged" broadcasts
        isBroadcastReceiverRegistered = true
        LocalBroadcastManager.getInstance(this).registerReceiver(
            settingsChangedReceiver,
            IntentFilter("settingsChanged")
        )

        val start_game_btn = findViewById<Button>(R.id.start_game_button)
        val ranking_btn = findViewById<Button>(R.id.ranking_button)
        val options_btn = findViewById<Button>(R.id.options_button)
        val removeAddsBtn = findViewById<Button>(R.id.remove_ads_button)


        start_game_btn.setOnClickListener {
            // Play click sound
            mediaPlayer.playNext()

            // Open new activity to choose level before play
            val intent = Intent(applicationContext, SelectNewGame::class.java)
            startActivity(intent)
        }

        ranking_btn.setOnClickListener {
            // Play click sound
            mediaPlayer.playNext()

            val intent = Intent(applicationContext, RankingActivity::class.java)
            startActivity(intent)
        }

        options_btn.setOnClickListener {
            // Play click sound
            mediaPlayer.playNext()

            // Ensure that sounds is paused
            settingsDialog.setIsPlaying(false)
            // A game's listener stays on the shared dialog, and the menu's Options must not answer it
            settingsDialog.listener = null
            // Finally open configuration Dialog
            settingsDialog.show(supportFragmentManager, "SettingsDialog")
        }

        removeAddsBtn.setOnClickListener {
            // Play click sound
            mediaPlayer.playNext()

            val app = applicationContext as MainApp
            // The purchase flow is started from this Activity, not the application context.
            app.billingManager.startPurchaseFlow(this as Activity, BuyItems.REMOVE_ADS.productID)
        }

        // Initial english and language configuration will be got here
        updateStrings()
    }

    /**
     * Relabels the menu buttons and title in the locale stored under "locale", falling back to
     * "en" when the key is absent.
     */
    fun updateStrings() {
        // Locale change
        val localeCode: String? = prefs.getString("locale", "en")
        val locale = Locale(localeCode)
        // Changes the default locale for the whole process, not just this screen.
        Locale.setDefault(locale)

        // Configure new language
        val newContext = createConfigurationContext(Configuration().apply {
            setLocale(locale)
        })

        // Set Language
        val start_game_btn = findViewById<Button>(R.id.start_game_button)
        val ranking_btn = findViewById<Button>(R.id.ranking_button)
        val options_btn = findViewById<Button>(R.id.options_button)
        val remove_ads_btn = findViewById<Button>(R.id.remove_ads_button)

        start_game_btn.text = newContext.getString(R.string.start_game)
        ranking_btn.text = newContext.getString(R.string.global_ranking)
        options_btn.text = newContext.getString(R.string.options)
        remove_ads_btn.text = newContext.getString(R.string.remove_adds)
        setTitle(newContext.getString(R.string.app_name))
    }

    /**
     * On first launch this runs right after onCreate, so updateStrings runs twice.
     */
    override fun onResume() {
        super.onResume()

        // This function is called in two ways:
        // 1. When the app (previously in background) is brought to the foreground.
        // 2. When this activity is reloaded.
        // In both cases, we need to update the strings to reflect current Options preferences.
        updateStrings()

        // Ensure the BroadcastReceiver is registered only once to prevent duplicate registrations.
        if (!isBroadcastReceiverRegistered) {
            isBroadcastReceiverRegistered = true
            LocalBroadcastManager.getInstance(this).registerReceiver(
                settingsChangedReceiver,
                IntentFilter("settingsChanged") // Listen for "settingsChanged" broadcasts.
            )
        }
    }


    override fun onPause() {
        super.onPause()

        // This function is called when the activity leaves the foreground.
        // We need to unregister the receiver because is not necessary to receive
        // strings configuration when the user is not on this activity.

        // Unregister the receiver when the activity is paused.
        if (isBroadcastReceiverRegistered) {
            isBroadcastReceiverRegistered = false
            LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsChangedReceiver)
        }
    }

    /**
     * Normally onPause has already unregistered; the flag keeps this from unregistering a second
     * time.
     */
    override fun onDestroy() {
        // Ensure the receiver is unregistered if it is still registered.
        if (isBroadcastReceiverRegistered) {
            isBroadcastReceiverRegistered = false
            LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsChangedReceiver)
        }

        super.onDestroy()
    }
}
