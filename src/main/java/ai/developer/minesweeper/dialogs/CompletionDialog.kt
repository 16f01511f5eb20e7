/*
 * Shows the end-of-round dialog of the minesweeper game, in a won or a lost form. The caller must
 * pass the round's totals through setTotals before the dialog is shown, because onCreateDialog
 * reads playerLost, coinsEarned and settings. The buttons credit coins through mainApp.db, send a
 * "newGame" or "reviveGame" local broadcast, hand new grid settings back to the calling activity,
 * share a text summary with an online score, or open the ranking screen. A local broadcast
 * receiver, registered while the dialog is alive, doubles the coins once the hosting activity's
 * rewarded ad reports it was shown.
 */
package ai.developer.minesweeper.dialogs

import ai.developer.minesweeper.Difficulty
import ai.developer.minesweeper.Items
import ai.developer.minesweeper.MainApp
import ai.developer.minesweeper.R
import ai.developer.minesweeper.RankingActivity
import ai.developer.minesweeper.audio.Sounds
import ai.developer.minesweeper.grid.GameGridSettings
import ai.developer.minesweeper.ranking.Game
import ai.developer.minesweeper.ranking.requests.InsertGame

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Locale

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompletionDialog : DialogFragment() {

    /**
     * Sent locally by Play Again, and only reaches receivers that filter on the "newGame" action.
     */
    val intent = Intent("newGame")
    /**
     * Sent locally by the Revive button when the player lost and spends one recovery power.
     */
    val intentRevive = Intent("reviveGame")
    lateinit var mainApp: MainApp
    private lateinit var rootView: View
    private lateinit var updatedContext: Context
    private lateinit var prefs:SharedPreferences
    /**
     * These notNull delegates throw IllegalStateException if they are read before setTotals
     * assigns them.
     */
    private var totalTime by Delegates.notNull<Int>()
    private var attempts by Delegates.notNull<Int>()
    private var coinsEarned by Delegates.notNull<Int>()
    private lateinit var settings: GameGridSettings
    /**
     * Set at the end of onCreateDialog; until then coinsEarnedReceiver ignores broadcasts, because
     * rootView is not yet inflated.
     */
    var finished = false
    var isShown = false
    lateinit var sounds: Sounds
    /**
     * Tracks the receiver's registration so that onCreateDialog, onResume, onPause and onDestroy
     * never register it twice or unregister it when it is absent.
     */
    var isBroadcastRegistered = false
    var playerLost = false
    internal lateinit var game: Game

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The totals are not kept when the system re-creates the dialog, and the re-created game
        // screen starts a new game, so a restored dialog closes.
        if (savedInstanceState != null) { showsDialog = false; dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
            .setCancelable(false)

        val inflater = requireActivity().layoutInflater
        rootView = inflater.inflate(R.layout.dialog_game_finished, null)

        builder.setView(rootView)

        prefs = requireActivity().application.getSharedPreferences(
            "settings", Context.MODE_PRIVATE
        )

        val dialog = builder.create()
        val btnDoubleCoins = rootView.findViewById<Button>(R.id.btnDoubleCoins)
        val btnPlayAgain = rootView.findViewById<Button>(R.id.btnPlayAgain)
        val btnPlayChange = rootView.findViewById<Button>(R.id.btnPlayChange)
        val btnShare = rootView.findViewById<Button>(R.id.btnShare)
        val btnViewRanking= rootView.findViewById<Button>(R.id.btnViewRanking)
        mainApp = requireActivity().application as MainApp
        sounds = mainApp.sounds
        isBroadcastRegistered = true

        // The action is the hosting activity's class name plus "_ads_shown_x2", so the receiver
        // only gets broadcasts that carry that activity's name.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(coinsEarnedReceiver, IntentFilter(this.activity?.javaClass?.name+"_ads_shown_x2"))

        btnDoubleCoins.setOnClickListener {
            // On a loss this button is Revive: it stores a change of -1 for the recovery power,
            // asks the game to revive and closes. On a win it shows the x2 ad, and
            // coinsEarnedReceiver does the doubling.
            if (playerLost) {
                mainApp.db.setPowerTransaction(Items.RECOVERY_LIFE_USED, -1)
                context?.let {
                    LocalBroadcastManager.getInstance(it).sendBroadcast(intentRevive)
                }
                sounds.playRecoveryPower()
                dismiss()
            } else {
                mainApp.adWrapper_x2.showAd(requireActivity())
            }
        }

        btnPlayAgain.setOnClickListener {
            // Credits coinsEarned before asking for a new game; after a watched x2 ad this is the
            // doubled amount, and after a loss it is 0.
            mainApp.db.setTransaction("game won", coinsEarned)
            context?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }
            dialog.dismiss()
        }

        btnPlayChange.setOnClickListener {
            // The settings go back as the result under "grid" to the activity that started this
            // one, which then finishes.
            mainApp.db.setTransaction("game won", coinsEarned)
            val intent = Intent()
            intent.putExtra("grid", settings)
            requireActivity().setResult(Activity.RESULT_OK, intent)
            requireActivity().finish()
        }

        btnShare.setOnClickListener {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.share)
            builder.setMessage("")
            val editText = EditText(context)

            // Limit the length of the input
            editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(25))

            builder.setView(editText)

            builder.setPositiveButton(
                "OK"
            ) { dialog, which -> // handle click on OK button
                shareAchievement(editText.text.toString())
                // The Share button is hidden after one use, so each dialog sends the score only
                // once.
                btnShare.visibility = View.GONE
                sendScoreOnline(editText.text.toString())
                dialog.dismiss()
            }
            val alertDialog = builder.create()
            alertDialog.show()
        }

        btnViewRanking.setOnClickListener {
            val intent = Intent(requireActivity().applicationContext, RankingActivity::class.java)
            mainApp.sounds.playNext()
            startActivity(intent)
        }

        updateStrings()
        if (!playerLost) {
            setTotalsInView()
            sounds.playWin()
        } else {
            sounds.playLost()
        }

        setVisibilityOnWinningLost()

        finished = true
        isShown = true
        return dialog
    }


    /**
     * Uses updatedContext, so the strings follow the stored locale; updateStrings must have run
     * first, as onCreateDialog makes sure.
     */
    private fun shareAchievement(username: String = "") {
        val appName: String = updatedContext.getString(R.string.app_name)
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // trimIndent removes the indentation the lines have in common, so each value starts its
        // own line in the shared text.
        val shareMessage = """
            ${updatedContext.getString(R.string.sharemessage, appName)}
            $username
            ⏳: $totalTime s
            🎮: $attempts
            ${updatedContext.getString(settings.difficulty.translation)}
            💣: ${settings.mines}
            💣💣: ${settings.doubleMines}
            💰+: ${coinsEarned}
        """.trimIndent()

        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
        sendIntent.type = "text/plain"
        val shareIntent = Intent.createChooser(sendIntent, updatedContext.getString(R.string.share))
        requireContext().startActivity(shareIntent)

    }

    fun setTotalsInView() {
        // Only called for a win; on a loss the coin count in the layout is left unchanged.
        val tvCoinsEarned = rootView.findViewById<TextView>(R.id.tvCoinsEarned)
        tvCoinsEarned.text = "$coinsEarned 💰"
    }

    fun setTotals(
        totalTime: Int,
        attempts: Int,
        settings: GameGridSettings,
        playerLost: Boolean,
        game: Game
    ) {
        this.totalTime = totalTime
        this.attempts = attempts
        this.settings = settings
        this.playerLost = playerLost
        // A lost round earns nothing; a won round earns the difficulty's coinsEarned, e.g. 10
        // becomes 20 if the x2 ad broadcast arrives.
        if (playerLost) {
            coinsEarned = 0
        } else {
            coinsEarned = settings.difficulty.coinsEarned
        }
        this.game = game
    }

    fun updateStrings() {
        // Reads the language from the "settings" preferences, defaulting to "en", and also makes
        // it the process-wide default Locale.
        val lang = prefs.getString("locale", "en")
        val locale: Locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        // Only the locale is set in the new configuration, so strings from updatedContext resolve
        // in that language while the activity keeps its own configuration.
        updatedContext = requireActivity().createConfigurationContext(config)
        val tvMessage = rootView.findViewById<TextView>(R.id.tvMessage)
        val tvCoinsEarnedLabel = rootView.findViewById<TextView>(R.id.tvCoinsEarnedLabel)
        val btnDoubleCoins = rootView.findViewById<Button>(R.id.btnDoubleCoins)
        val btnPlayAgain = rootView.findViewById<Button>(R.id.btnPlayAgain)
        val btnPlayChange = rootView.findViewById<Button>(R.id.btnPlayChange)
        val btnShare = rootView.findViewById<Button>(R.id.btnShare)
        val btnViewRanking= rootView.findViewById<Button>(R.id.btnViewRanking)
        if (playerLost) {
            tvMessage.text = updatedContext.getString(R.string.lost)
            tvCoinsEarnedLabel.text = updatedContext.getString(R.string.try_again)
            btnDoubleCoins.text = updatedContext.getString(R.string.revive)
        } else {
            tvMessage.text = updatedContext.getString(R.string.winmessage)
            tvCoinsEarnedLabel.text = updatedContext.getString(R.string.coinsearned)
            btnDoubleCoins.text = updatedContext.getString(R.string.double_coins)
        }
        btnPlayAgain.text = updatedContext.getString(R.string.playagain)
        btnPlayChange.text = updatedContext.getString(R.string.playchange)
        btnShare.text = updatedContext.getString(R.string.share)
        btnViewRanking.text = updatedContext.getString(R.string.viewranking)
    }

    fun setVisibilityOnWinningLost() {
        val btnShare = rootView.findViewById<Button>(R.id.btnShare)
        val btnDoubleCoins = rootView.findViewById<Button>(R.id.btnDoubleCoins)

        if (playerLost) {
            btnShare.visibility = View.GONE
            // The !! throws if getPowers has no "RECOVERY_LIFE_USED" entry; Revive shows only when
            // at least one recovery power is left.
            val recoveryPowers = mainApp.db.getPowers()["RECOVERY_LIFE_USED"]!!
            if (recoveryPowers > 0) {
                btnDoubleCoins.visibility = View.VISIBLE
            } else {
                btnDoubleCoins.visibility = View.GONE
            }
        } else {
            btnShare.visibility = View.VISIBLE
            // Very easy wins offer no doubling, so the x2 ad can't be started from them.
            if (settings.difficulty == Difficulty.VERY_EASY) {
                btnDoubleCoins.visibility = View.GONE
            } else {
                btnDoubleCoins.visibility = View.VISIBLE
            }
        }
    }

    fun sendScoreOnline(message:String) {
        // A score is sent only when both deviceId and pass are stored in the "app" preferences;
        // otherwise nothing happens.
        val sp =  activity?.application?.getSharedPreferences("app", Context.MODE_PRIVATE)
        val deviceId = sp?.getString("deviceId", null)
        val pass = sp?.getString("pass", null)
        if (deviceId != null) {
            // The upload runs on the IO dispatcher in a new scope that is not bound to the dialog,
            // so it keeps going after dismissal.
            CoroutineScope(Dispatchers.IO).launch {
                if (pass != null) {
                    sp?.let {
                        game.comment = message
                        InsertGame(deviceId, pass, game, it).execute(
                            0
                        )
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregisters here as well, since onPause leaves the receiver in place while the ad is
        // showing.
        if (isBroadcastRegistered) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(
                coinsEarnedReceiver)
            isBroadcastRegistered = false
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Registers the receiver again after onPause removed it.
        if (!isBroadcastRegistered) {
            isBroadcastRegistered = true

            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(coinsEarnedReceiver, IntentFilter(this.activity?.javaClass?.name+"_ads_shown_x2"))
        }
    }

    override fun onPause() {
        super.onPause()
        // While the x2 ad is showing, the receiver stays registered so the broadcast sent for that
        // ad still reaches this dialog.
        if (isBroadcastRegistered && !mainApp.adWrapper_x2.isShowing) {
            isBroadcastRegistered = false
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(coinsEarnedReceiver)
        }
    }

    // Doubles the earned coins once the rewarded ad has been shown
    val coinsEarnedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every broadcast doubles the current value again (10, 20, 40), so the button is
            // hidden to stop a second ad from being asked for here.
            if (finished) {
                coinsEarned = coinsEarned * 2
                val tvCoinsEarned = rootView.findViewById<TextView>(R.id.tvCoinsEarned)
                val btnDoubleCoins = rootView.findViewById<Button>(R.id.btnDoubleCoins)
                tvCoinsEarned.text = "$coinsEarned 💰"
                btnDoubleCoins.visibility = View.GONE
            }
        }
    }
}
