/*
 * Runs the game screen: it loads the layouts, binds the counters, timer text and power buttons,
 * reacts to four local broadcasts and keeps the game clock in `activity.elapsedTime`. Building the
 * object sets up the main-thread handler, registers the receivers and creates the dialogs.
 * `setLayout(false)` must run before any method that touches the views or `gridView`. One
 * `CountDownTimer` ticks each second and counts up or down, and stop-power seconds freeze it. When
 * a game ends, the "finishedGame" broadcast stops the clock, stores a won game and opens the
 * completion dialog, whose "newGame" and "reviveGame" broadcasts then restart or resume play.
 */
package ai.developer.minesweeper.ui.manager

import ai.developer.minesweeper.Items
import ai.developer.minesweeper.MainApp
import ai.developer.minesweeper.R
import ai.developer.minesweeper.TypeOfGame
import ai.developer.minesweeper.GameActivity
import ai.developer.minesweeper.dialogs.BuyCoinsDialog
import ai.developer.minesweeper.dialogs.CompletionDialog
import ai.developer.minesweeper.dialogs.SettingsDialog
import ai.developer.minesweeper.grid.GridViewer
import ai.developer.minesweeper.ranking.Game
import ai.developer.minesweeper.ranking.RankingMetric

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.time.LocalDate
import java.util.Locale

class GameUIManager(private val activity: GameActivity) : GridViewer.OnFlagsChangedListener{
    lateinit var gridView: GridViewer
    lateinit var btn_new_game: FloatingActionButton
    lateinit var btnStopPower: FloatingActionButton
    lateinit var btnDiscoveryPower: FloatingActionButton
    lateinit var completionDialog: CompletionDialog
    lateinit var settingsDialog: SettingsDialog
    lateinit var buyDialog: BuyCoinsDialog
    /**
     * True only between `timer.start()` and `timer.cancel()`, so callers can pause the clock and
     * later resume it only if it was running.
     */
    var timerisRunning: Boolean = false
    var isBroadcastReceiverRegistered = false
//UI
    lateinit var tvMines: TextView
    lateinit var tvDoubleMines: TextView
    lateinit var tvTimer: TextView

    var handler : Handler
    /**
     * Number of coming ticks that are spent draining this counter instead of changing
     * `elapsedTime`.
     */
    var stopPowerTimeLeft = 0
    /**
     * When true, each tick decrements `elapsedTime` and the game ends at zero; when false, each
     * tick increments it.
     */
    var timerIsBack: Boolean = false
    /**
     * Chance of showing an ad after a finished game; with `(0..100).random()` the effective odds
     * are 40 of 101 values, 0 through 39.
     */
    private val probabilityAdd = 0.4
    init{
        handler =  Handler(Looper.getMainLooper())
    }

    /**
     * With `loading` true, only the loading layout is set and no views are bound, so the lateinit
     * view fields stay unset until a later call with false.
     */
    fun setLayout(loading: Boolean){
        if(loading){
            activity.setContentView(R.layout.layout_loading)
        }
        else{
            activity.setContentView(R.layout.layout_game)
            setUIComponents()
            initUIComponents()
        }
    }

    var settingsChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateStrings()
        }
    }
    var newGameReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Acts only while the completion dialog is up, so a stray broadcast cannot start a new
            // game mid-play; the simulated click runs `activity.loadNewGame()`.
            if(completionDialog.isShown){
                btn_new_game.performClick()
                completionDialog.isShown = false
            }
        }
    }
    var reviveGameReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if(completionDialog.isShown){
                // The clock resumes without a reset; in limit-time games `updateTimer` adds 25
                // seconds to the remaining time, so 5s left becomes 30s, and in other games the
                // elapsed time is left as is.
                activity.recoveryPowersUsed ++
                val restartTime = false
                val isTimeBack = activity.gridSettings.typeOfGame == TypeOfGame.LIMIT_TIME
                val limitTime = activity.gridSettings.difficulty.counterTime
                updateTimer(restartTime, isTimeBack, limitTime)
                completionDialog.isShown = false
            }
        }
    }
    var finishedGameReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Runs only when the grid has flagged a finished game, and the flags are cleared at
            // the end, so a repeated broadcast stores nothing twice.
            if(gridView.finishedGame) {
                // The score comes from the grid size, mine counts, elapsed time and difficulty,
                // and the power counters come from the activity.
                val game = Game(
                    -1,
                    points = RankingMetric(activity.gridSettings.numCells, activity.gridSettings.mines, activity.gridSettings.doubleMines,
                        activity.elapsedTime, activity.gridSettings.difficulty).calculate(),
                    difficulty = activity.gridSettings.difficulty.ordinal,
                    time = activity.elapsedTime,
                    mines = activity.gridSettings.mines,
                    doubleMines = activity.gridSettings.doubleMines,
                    width = activity.gridSettings.width,
                    height = activity.gridSettings.height,
                    stopPowerUsed = activity.stopPowersUsed,
                    discoveryPowerUsed = activity.discoveryPowersUsed,
                    recoverLifeUsed = activity.recoveryPowersUsed,
                    date = LocalDate.now(),
                    false,
                    ""
                )
                if (timerisRunning) {
                    timer.cancel()
                    timerisRunning = false
                }

                // Only won games are written to the database; lost games still reach the
                // completion dialog.
                if (!gridView.playerLost)
                    activity.db.setGame(game)

                if ((0..100).random() / 100.0  < probabilityAdd && !activity.mainApp.hasRemovedAdds)
                    activity.mainApp.adWrapper_newGame.showAd(activity)

                activity.showCompletionDialog(game)

                gridView.finishedGame = false //To avoid updateing the db twice
                gridView.playerLost = false
            }
        }
    }
    /**
     * The flag makes repeated calls do nothing, so each receiver is registered at most once;
     * `unsetBroadcastReceiver` clears it the same way.
     */
    fun setBroadcastReceiver(context: Context) {
        if (this.isBroadcastReceiverRegistered)
            return
        isBroadcastReceiverRegistered = true
        LocalBroadcastManager.getInstance(context).registerReceiver(settingsChangedReceiver, IntentFilter("settingsChanged"))
        LocalBroadcastManager.getInstance(context).registerReceiver(newGameReceiver, IntentFilter("newGame"))
        LocalBroadcastManager.getInstance(context).registerReceiver(reviveGameReceiver, IntentFilter("reviveGame"))
        LocalBroadcastManager.getInstance(context).registerReceiver(finishedGameReceiver, IntentFilter("finishedGame"))
    }
    fun unsetBroadcastReceiver(context: Context) {
        if(!isBroadcastReceiverRegistered)
            return
        isBroadcastReceiverRegistered = false
        LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsChangedReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(newGameReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(reviveGameReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(finishedGameReceiver)
    }

    private fun setDialogs(){
        completionDialog = CompletionDialog()
        completionDialog.isCancelable = false

        // The settings dialog is shared through the application object rather than created here.
        settingsDialog = (activity.applicationContext as MainApp).settingsDialog
        settingsDialog.setIsPlaying(true)

        buyDialog = BuyCoinsDialog()
    }
    private fun initUIComponents() {
        updateStrings() //To set the language
    }
    private fun setUIComponents() {
        setupTopLayout()
        setupGridLayout()
        setupBottomLayout()
    }
    private fun setupTopLayout(){
        tvMines = activity.findViewById(R.id.tv_mines)
        tvDoubleMines = activity.findViewById(R.id.tv_double_mines)
        tvTimer = activity.findViewById(R.id.tv_timer)
    }
    private fun setupGridLayout(){
        gridView = activity.findViewById(R.id.grid_mines)
        gridView.onFlagsChangedListener = this
    }
    private fun setupBottomLayout(){
        btn_new_game = activity.findViewById(R.id.btn_new_game)
        btn_new_game.setOnClickListener{
            activity.loadNewGame()
        }
        btnStopPower = activity.findViewById(R.id.btn_stop_power)
        btnStopPower.setOnClickListener{
            // The stored power count is read fresh on each click and cast to Int, which throws if
            // the map holds another type or no entry.
            val usados = activity.db.getPowers()[Items.STOP_POWER_USED.name] as Int

            if(usados > 0){
                // Each use adds 10 timer ticks, about 10 seconds, during which the clock does not
                // move; presses add up, so two presses give 20.
                stopPowerTimeLeft += 10
                activity.stopPowersUsed++
                activity.mediaPlayer.playStopPower()

                activity.db.setPowerTransaction(Items.STOP_POWER_USED, -1)
            }
            else{
                // With no stop powers left, the settings dialog opens without leaving the game.
                showSettings(false)
                //Show dialog menu to buy power
            }
        }
        btnDiscoveryPower = activity.findViewById(R.id.btn_discovery_power)
        btnDiscoveryPower.setOnClickListener{
            val usados = activity.db.getPowers()[Items.DISCOVERY_POWER_USED.name] as Int
            // The else branch also runs when a discovery power is already active, so a second
            // press opens settings instead of using another power.
            if(usados > 0 && !gridView.isPowerActive) {
                gridView.isPowerActive = true
                activity.mediaPlayer.playNext()
                activity.discoveryPowersUsed++
                activity.db.setPowerTransaction(Items.DISCOVERY_POWER_USED, -1)
            }
            else{
                showSettings(false)
                //Show dialog menu to buy power
            }
        }
    }
    /**
     * Pauses the clock while the dialog is open and remembers whether it was running, so the
     * listener resumes it only in that case.
     */
    fun showSettings(leaveGame: Boolean){
        val wasRunning = timerisRunning
        if (timerisRunning) {
            timer.cancel()
            timerisRunning = false
        }
        activity.mediaPlayer.playBack()
        settingsDialog.setIsPlaying(leaveGame)
        settingsDialog.listener = (object: SettingsDialog.DialogResponse{
            override fun onDialogResponse(response: Boolean) {
                if(response && leaveGame)
                    // Only a positive answer when `leaveGame` was requested hands control back
                    // through `activity.returnData()`.
                    activity.returnData()
                else if (wasRunning) {
                    // Every response except leaving starts the clock again, if it was paused
                    // above.
                    timer.start()
                    timerisRunning = true
                }
            }
        })
        settingsDialog.show(activity.supportFragmentManager,"SettingsDialog")
    }
    fun updateMines(mines: Int){
        // The count is stored on the activity before the label is drawn.
        activity.minesToOpen = mines
        tvMines.text = "\ud83d\udca3$mines"
    }
    fun updateDoubleMines(mines: Int){
        activity.doubleMinesToOpen = mines
        tvDoubleMines.text = "\ud83d\udca3\ud83d\udca3$mines"
    }
    val prefs: SharedPreferences = activity.application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * With `isBack` the clock counts down: a restart sets it to `limitTime`, otherwise it adds 25
     * seconds. Without `isBack` a restart resets it to 0, otherwise it goes on from the current
     * value.
     */
    fun updateTimer(restartTime: Boolean, isBack: Boolean = false, limitTime: Int)
    {

        // Cancelling first keeps a running timer from being started a second time without a stop.
        if(timerisRunning) timer.cancel()
        if(isBack) {
            timerIsBack = true
            if (restartTime)
                activity.elapsedTime = limitTime
            else
                activity.elapsedTime += 25
        }
        else{
            timerIsBack = false
            if (restartTime) activity.elapsedTime = 0
        }


        timer.start()
        timerisRunning = true
    }
    fun updateTimerDissapearingNumbers() {
        // Removing any queued runnable first keeps more than one redraw loop from running on the
        // handler.
        stopTimerDissapearingNumbers()
        handler.post(timerForDissapearingNumbers)
    }
    fun stopTimerDissapearingNumbers(){
        if(handler.hasCallbacks(timerForDissapearingNumbers))
            handler.removeCallbacks(timerForDissapearingNumbers)
    }
    /**
     * With `Long.MAX_VALUE` as the length, the timer never finishes in practice and only stops
     * through `cancel()`, so `onFinish` is left empty.
     */
    val timer = object : CountDownTimer(Long.MAX_VALUE,1000) {
        override fun onTick(millisUntilFinished: Long) {
            if (stopPowerTimeLeft > 0) {
                stopPowerTimeLeft--
                if(!activity.mainApp.sounds.mediaPlayer_stopPower.isPlaying)
                    activity.mainApp.sounds.mediaPlayer_stopPower.start()
                else if (stopPowerTimeLeft == 0) {
                    activity.mainApp.sounds.mediaPlayer_stopPower.stop()
                    activity.mainApp.sounds.mediaPlayer_stopPower.prepare()

                }
            }
            else{
                if(timerIsBack){
                    activity.elapsedTime--
                    if(activity.elapsedTime == 0)
                        // In countdown mode, reaching zero ends the game through the grid.
                        gridView.endGame(true)
                }
                else
                    activity.elapsedTime++
            }
            // The label is refreshed on every tick, frozen or not, and shows the activity's
            // elapsed seconds.
            tvTimer.text = "\u23f3 ${activity.elapsedTime}s"
        }
        override fun onFinish() {

        }
    }
    val timerForDissapearingNumbers = object : Runnable {
        // Redraws the grid and posts itself again after 1000 ms, so it repeats once a second until
        // `stopTimerDissapearingNumbers` removes it.
        override fun run() {
            gridView.invalidate()
            handler.postDelayed(this, 1000)
        }
    }
    // Runs after all receivers and timers above are initialized
    init{
        setBroadcastReceiver(activity)
        setDialogs()
    }
    fun updateStrings(){
        // Falls back to "en" when no locale is stored, and also sets the JVM default locale for
        // the whole process.
        val language = prefs.getString("locale", "en")
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        // The configured context is used only to read the app name for the activity title; the
        // activity's own resources are left unchanged.
        val context = activity.createConfigurationContext(config)
        activity.title = context.getString(R.string.app_name)
    }

    /**
     * `gridView` calls this after `setupGridLayout` registers this object as its listener, so the
     * activity fields and both labels stay in step with the flags placed.
     */
    override fun onFlagsChanged(mines: Int, doubleMines: Int) {
        updateMines(mines)
        updateDoubleMines(doubleMines)
    }
}
