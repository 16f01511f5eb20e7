/*
 * Runs the new-game selection screen, which has three pagers for type of game, map shape and
 * difficulty, arrow buttons for each, and four number fields for a custom grid. Construction
 * registers a local broadcast receiver, binds the views, localizes the labels and fills the
 * pagers, and a "settingsChanged" broadcast repeats the localizing and reload. Page changes route
 * into setDifficultyConfiguration, which either writes preset sizes and mine counts and locks the
 * fields or unlocks them for custom input. Text watchers clamp each field against the others while
 * the custom page is selected. Previous game settings, when present, choose the starting pages and
 * custom values on each load.
 */
package ai.developer.minesweeper.ui.manager

import ai.developer.minesweeper.Boundary
import ai.developer.minesweeper.Difficulty
import ai.developer.minesweeper.R
import ai.developer.minesweeper.SelectNewGame
import ai.developer.minesweeper.TypeOfGame
import ai.developer.minesweeper.adapters.InfiniteAdapter
import ai.developer.minesweeper.adapters.TextViewAdapter
import ai.developer.minesweeper.grid.GameGridSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import java.util.Locale

class SelectNewGameUIManager(
    private val activity: SelectNewGame,
    previousGameSettings: GameGridSettings?,
) {
    /**
     * Private "settings" preferences, read by updateStrings for the "locale" key.
     */
    val prefs: SharedPreferences =
        activity.application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Reapplies the language and reloads the pagers whenever a local "settingsChanged" broadcast
     * arrives.
     */
    val settingsChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateStrings()
        }
    }

    /**
     * Rewrites the difficulty fields when the type of game or difficulty page changes. Each loader
     * takes it off its pager before registering it again, so reloads do not pile it up.
     */
    private val difficultyConfigurationCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            setDifficultyConfiguration()
        }
    }

    /**
     * Set by updateStrings to a context carrying the chosen locale. The pager adapters are built
     * with it, so every load must come after it is assigned.
     */
    lateinit var updatedContext: Context

    /**
     * Read on every pager load, so replacing it through setPreviousConfig takes effect only at the
     * next load, for example the one that updateStrings runs.
     */
    var previousGameSettings = previousGameSettings

    /**
     * These views are bound in the setup methods called from init. Touching one before
     * setUIComponents has run throws UninitializedPropertyAccessException.
     */
    lateinit var viewPagerTypeOfGame: ViewPager2
    lateinit var viewPagerBoundary: ViewPager2
    lateinit var viewPagerDifficulty: ViewPager2

    lateinit var textEditGridWidth: EditText
    lateinit var textEditGridHeight: EditText
    lateinit var textEditMines: EditText
    lateinit var textEditDoubleMines: EditText

    lateinit var leftArrow_typeOfGame: ImageView
    lateinit var rightArrow_typeOfGame: ImageView
    lateinit var leftArrow_boundary: ImageView
    lateinit var rightArrow_boundary: ImageView
    lateinit var leftArrow_difficulty: ImageView
    lateinit var rightArrow_difficulty: ImageView

    /**
     * These guards keep registration and removal paired. setBroadcastReceiver and
     * unsetBroadcastReceiver become no-ops when repeated.
     */
    var isBroadcastReceiverRegistered = false
    /**
     * True while the media player's page callback is expected on the three pagers, so
     * unregisterOnPageChangeCallback knows whether there is anything to remove.
     */
    var isOnPageChangeCallbackRegistered = false

    /**
     * The receiver is registered before the views are bound, and updateStrings runs inside
     * setUIComponents, so a "settingsChanged" broadcast relies on those views existing.
     */
    init {
        setBroadcastReceiver(activity)
        setUIComponents()
    }

    /**
     * The order matters. The pagers, arrows and edit fields must be bound first, because
     * updateStrings loads the pagers, and loading the difficulty pager writes into the edit
     * fields.
     */
    private fun setUIComponents() {
        setupViewPagers()
        setupArrows()
        setupCustomDifficulty()

        updateStrings()
        setupOnPageCallback()
    }

    private fun setupViewPagers() {
        viewPagerTypeOfGame = activity.findViewById(R.id.viewPagerTypeOfGame)
        viewPagerBoundary = activity.findViewById(R.id.viewPagerBoundary)
        viewPagerDifficulty = activity.findViewById(R.id.viewPagerDifficulty)
    }

    /**
     * Each arrow moves its pager one page, which fires that pager's page callbacks (sound, and
     * difficulty recalculation on the type and difficulty pagers) just as a swipe would.
     */
    private fun setupArrows() {
        // Add arrows to navigate through the ViewPagers
        leftArrow_typeOfGame = activity.findViewById(R.id.left_arrow_type_of_game)
        rightArrow_typeOfGame = activity.findViewById(R.id.right_arrow_type_of_game)
        leftArrow_boundary = activity.findViewById(R.id.left_arrow_boundary)
        rightArrow_boundary = activity.findViewById(R.id.right_arrow_boundary)
        leftArrow_difficulty = activity.findViewById(R.id.left_arrow_difficulty)
        rightArrow_difficulty = activity.findViewById(R.id.right_arrow_difficulty)

        leftArrow_typeOfGame.setOnClickListener {
            viewPagerTypeOfGame.currentItem = viewPagerTypeOfGame.currentItem - 1
        }
        rightArrow_typeOfGame.setOnClickListener {
            viewPagerTypeOfGame.currentItem = viewPagerTypeOfGame.currentItem + 1
        }
        leftArrow_boundary.setOnClickListener {
            viewPagerBoundary.currentItem = viewPagerBoundary.currentItem - 1
        }
        rightArrow_boundary.setOnClickListener {
            viewPagerBoundary.currentItem = viewPagerBoundary.currentItem + 1
        }
        leftArrow_difficulty.setOnClickListener {
            viewPagerDifficulty.currentItem = viewPagerDifficulty.currentItem - 1
        }
        rightArrow_difficulty.setOnClickListener {
            viewPagerDifficulty.currentItem = viewPagerDifficulty.currentItem + 1
        }
    }

    /**
     * All four watchers compare the text with the clamped value before calling setText. A rewrite
     * re-enters the same watcher with an in-range value, which then equals its clamp and stops the
     * recursion.
     */
    fun setupCustomDifficulty() {
        textEditGridWidth = activity.findViewById(R.id.grid_width)
        textEditGridHeight = activity.findViewById(R.id.grid_height)
        textEditMines = activity.findViewById(R.id.number_of_mines)
        textEditDoubleMines = activity.findViewById(R.id.number_of_double_mines)

        // Add listeners to the EditText views for custom difficulty
        textEditGridWidth.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Width outside 5..5000 is rewritten to the bound, so typing "3" becomes "5". Empty
            // text is skipped so the field can be cleared while typing.
            override fun afterTextChanged(s: Editable) {
                if (s.toString() != "") {
                    val newValue = numberIsInBetween(Integer.parseInt(s.toString()), 5, 5000)
                    if (s.toString() != newValue.toString()) {
                        textEditGridWidth.setText(newValue.toString())
                    }
                    // Any size change can shrink the grid below the current mine counts, so both
                    // counts are re-fitted here.
                    updateCustomMines()
                }
            }
        })
        textEditGridHeight.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Same clamp as width: 9000 becomes 5000, so the largest grid is 5000 × 5000 =
            // 25,000,000 cells.
            override fun afterTextChanged(s: Editable) {
                if (s.toString() != "") {
                    val newValue = numberIsInBetween(Integer.parseInt(s.toString()), 5, 5000)
                    if (s.toString() != newValue.toString()) {
                        textEditGridHeight.setText(newValue.toString())
                    }
                    updateCustomMines()
                }
            }
        })
        textEditMines.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Clamping applies only on the custom difficulty page with both sizes filled.
                // Preset values written by setDifficultyConfiguration pass through unchecked.
                if (!checkSizeIsSet() || s.toString() == "") return

                val numberOfCells =
                    Integer.parseInt(textEditGridWidth.text.toString()) * Integer.parseInt(
                        textEditGridHeight.text.toString()
                    )
                // Mines may fill whatever cells double mines leave. For a 10 × 10 grid with 20
                // double mines the cap is 80, so typing 95 becomes 80.
                val maxMines =
                    if (textEditDoubleMines.text.toString() != "")
                        numberOfCells - Integer.parseInt(textEditDoubleMines.text.toString())
                    else numberOfCells
                val newValue =
                    numberIsInBetween(Integer.parseInt(s.toString()), 0, maxMines)

                if (s.toString() != newValue.toString()) {
                    textEditMines.setText(newValue.toString())
                }
            }
        })
        textEditDoubleMines.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Mirror of the mines watcher, with the roles of the two counts swapped.
                if (!checkSizeIsSet() || s.toString() == "") return

                val numberOfCells =
                    Integer.parseInt(textEditGridWidth.text.toString()) * Integer.parseInt(
                        textEditGridHeight.text.toString()
                    )
                // With 10 × 10 cells and 30 mines, the cap is 70, and an empty mines field leaves
                // all 100 cells available.
                val maxDoubleMines =
                    if (textEditMines.text.toString() != "")
                        numberOfCells - Integer.parseInt(textEditMines.text.toString())
                    else numberOfCells
                val newValue =
                    numberIsInBetween(Integer.parseInt(s.toString()), 0, maxDoubleMines)

                if (s.toString() != newValue.toString()) {
                    textEditDoubleMines.setText(newValue.toString())
                }
            }
        })
    }

    /**
     * Called after a size change. It first caps mines at the cell count, then caps double mines at
     * the cells the mines leave.
     */
    fun updateCustomMines() {
        if (textEditGridWidth.text.toString() == "" || textEditGridHeight.text.toString() == "")
            return

        // Counts down as mines take cells, so it ends as the room left for double mines.
        var availableCells = Integer.parseInt(textEditGridWidth.text.toString()) * Integer.parseInt(
            textEditGridHeight.text.toString()
        )
        val textMines = textEditMines.text.toString()
        val textDoubleMines = textEditDoubleMines.text.toString()

        if (textMines != "") {
            // For example, with a 10 × 10 grid and 150 mines, the mines field ends at "100" and
            // the double mines field at "0". Clearing the mines field first makes the mines
            // watcher return early on empty text.
            if (Integer.parseInt(textMines) > availableCells) {
                // Double mines go to 0 while mines are empty, so neither watcher caps its count at
                // the cells that the other's old count leaves.
                textEditMines.setText("")
                if (textDoubleMines != "") textEditDoubleMines.setText("0")
                textEditMines.setText(availableCells.toString())
                availableCells = 0
            } else {
                availableCells -= Integer.parseInt(textMines)
            }
        }
        // textDoubleMines is the text read before any reset above. For a 10 × 10 grid with 60
        // mines and 50 double mines, 40 cells remain, so double mines becomes 40.
        if (textDoubleMines != "" && Integer.parseInt(textDoubleMines) > availableCells) {
            textEditDoubleMines.setText(availableCells.toString())
        }
    }

    /**
     * True only when both size fields hold text and the difficulty pager shows CUSTOM. The mine
     * watchers use this to decide whether to clamp.
     */
    fun checkSizeIsSet(): Boolean {
        return if (textEditGridWidth.text.toString() != "" && textEditGridHeight.text.toString() != "") {
            val adapter = viewPagerDifficulty.adapter as TextViewAdapter
            (adapter.getItem(viewPagerDifficulty.currentItem) as Difficulty) == Difficulty.CUSTOM
        } else
            false
    }

    /**
     * Locale.setDefault changes the process-wide default locale, not just this screen. Missing
     * preferences fall back to "en".
     */
    fun updateStrings() {
        val languageCode = prefs.getString("locale", "en")
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        updatedContext = activity.createConfigurationContext(config)

        // Reference each view by its ID and update the strings with the selected language.
        val tvTypeOfGame: TextView = activity.findViewById(R.id.tv_type_of_game)
        val tvBoundary: TextView = activity.findViewById(R.id.tv_boundary)
        val tvDifficulty: TextView = activity.findViewById(R.id.tv_difficulty)
        val startButton: Button = activity.findViewById(R.id.btn_start_game)

        tvTypeOfGame.text = updatedContext.getString(R.string.type_of_game)
        tvBoundary.text = updatedContext.getString(R.string.map_shape)
        tvDifficulty.text = updatedContext.getString(R.string.difficulty)
        startButton.text = updatedContext.getString(R.string.start_game)
        activity.title = updatedContext.getString(R.string.app_name)

        // The loaders re-register the media player callback on each pager, so it is removed first
        // to avoid adding it on top of an earlier registration.
        unregisterOnPageChangeCallback()
        loadDataInPageViewers()
    }

    /**
     * Runs after updateStrings has loaded the pagers, so it clears the registration made during
     * loading before adding the callback again.
     */
    private fun setupOnPageCallback() {
        unregisterOnPageChangeCallback()

        // Set flag to false to avoid multiple reproduction of the button click
        // sound when scrolling between page viewers elements.
        activity.mediaPlayer.setPlayOnPageCallback(false)
        viewPagerTypeOfGame.registerOnPageChangeCallback(activity.mediaPlayer.pageChangeCallback)
        viewPagerBoundary.registerOnPageChangeCallback(activity.mediaPlayer.pageChangeCallback)
        viewPagerDifficulty.registerOnPageChangeCallback(activity.mediaPlayer.pageChangeCallback)

        // Set flag to true to allow reproduction of the button click
        // sound when scrolling on visible page viewers elements.
        activity.mediaPlayer.setPlayOnPageCallback(true)
        isOnPageChangeCallbackRegistered = true
    }

    fun unregisterOnPageChangeCallback() {
        if (isOnPageChangeCallbackRegistered) {
            viewPagerTypeOfGame.unregisterOnPageChangeCallback(activity.mediaPlayer.pageChangeCallback)
            viewPagerBoundary.unregisterOnPageChangeCallback(activity.mediaPlayer.pageChangeCallback)
            viewPagerDifficulty.unregisterOnPageChangeCallback(activity.mediaPlayer.pageChangeCallback)
        }
        // The flag is cleared even when nothing was registered, leaving a known state for the next
        // registration.
        isOnPageChangeCallbackRegistered = false
    }

    fun setBroadcastReceiver(context: Context) {
        if (isBroadcastReceiverRegistered)
            return
        isBroadcastReceiverRegistered = true
        // Uses LocalBroadcastManager, so only broadcasts sent inside this app with the action
        // "settingsChanged" reach the receiver.
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(settingsChangedReceiver, IntentFilter("settingsChanged"))
    }

    fun unsetBroadcastReceiver(context: Context) {
        if (!isBroadcastReceiverRegistered)
            return
        isBroadcastReceiverRegistered = false
        LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsChangedReceiver)
    }

    private fun loadDataInPageViewers() {
        // Each loader registers the media player callback on its pager, so the flag is raised here
        // to let a later unregisterOnPageChangeCallback remove it.
        isOnPageChangeCallbackRegistered = true

        // Create adapters for each ViewPager
        loadTypeOfGames(viewPagerTypeOfGame)
        // Type of game is loaded before difficulty because setDifficultyConfiguration reads the
        // type pager's current item to split preset mines into simple and double mines.
        loadBoundary(viewPagerBoundary)
        loadDifficulties(viewPagerDifficulty)
    }

    private fun loadTypeOfGames(viewPagerTypeOfGame: ViewPager2) {
        // The difficulty callback is added back only after the previous position is restored, so
        // restoring the type does not recompute mines here. The difficulty loader does that
        // afterwards.
        viewPagerTypeOfGame.unregisterOnPageChangeCallback(difficultyConfigurationCallback)
        viewPagerTypeOfGame.registerOnPageChangeCallback(activity.mediaPlayer.pageChangeCallback)
        InfiniteAdapter<TextViewAdapter.TextViewAdapterHolder>().setAdapter(
            viewPagerTypeOfGame,
            TextViewAdapter(
                updatedContext,
                activity.db,
                TypeOfGame.entries,
            )
        )
        // If there's a previous point to start the ViewPager, set it as the current position
        if (previousGameSettings != null) {
            // The ordinal is added to the adapter's starting item, so ordinal 2 lands two pages
            // past the start. Passing false jumps without a smooth scroll.
            val previousTypeOfGamPosition = previousGameSettings?.typeOfGame?.ordinal
            if (previousTypeOfGamPosition != null)
            // Set the current position and the starting point to the previous position
                viewPagerTypeOfGame.setCurrentItem(
                    viewPagerTypeOfGame.currentItem + previousTypeOfGamPosition,
                    false
                )
        }
        // Both the TypeOfGame and Difficulty pages are involved
        viewPagerTypeOfGame.registerOnPageChangeCallback(difficultyConfigurationCallback)
    }

    /**
     * This is the only loader that attaches no difficulty callback, since map shape does not
     * affect sizes or mine counts.
     */
    private fun loadBoundary(viewPagerBoundary: ViewPager2) {
        viewPagerBoundary.registerOnPageChangeCallback(activity.mediaPlayer.pageChangeCallback)
        InfiniteAdapter<TextViewAdapter.TextViewAdapterHolder>().setAdapter(
            viewPagerBoundary,
            TextViewAdapter(
                updatedContext,
                activity.db,
                Boundary.entries,
            )
        )
        // If there's a previous point to start the ViewPager, set it as the current position
        if (previousGameSettings != null) {
            // The same offset rule as the type pager: the previous boundary's ordinal is added to
            // the adapter's starting item.
            val previousBoundaryPosition = previousGameSettings?.boundary?.ordinal
            if (previousBoundaryPosition != null)
            // Set the current position and the starting point to the previous position
                viewPagerBoundary.setCurrentItem(
                    viewPagerBoundary.currentItem + previousBoundaryPosition,
                    false
                )
        }
    }

    private fun loadDifficulties(viewPagerDifficulty: ViewPager2) {
        viewPagerDifficulty.unregisterOnPageChangeCallback(difficultyConfigurationCallback)
        viewPagerDifficulty.registerOnPageChangeCallback(activity.mediaPlayer.pageChangeCallback)
        InfiniteAdapter<TextViewAdapter.TextViewAdapterHolder>().setAdapter(
            viewPagerDifficulty,
            TextViewAdapter(
                updatedContext,
                activity.db,
                Difficulty.entries,
            )
        )
        // Registered before the position jump, so restoring a previous difficulty can recompute
        // the fields through the callback.
        viewPagerDifficulty.registerOnPageChangeCallback(difficultyConfigurationCallback)
        // If there's a previous point to start the ViewPager, set it as the current position
        if (previousGameSettings == null) {
            setDifficultyConfiguration()
            return
        }
        if (previousGameSettings?.difficulty != null) {
            val previousDifficultyPosition = previousGameSettings?.difficulty?.ordinal
            if (previousDifficultyPosition != null) {
                // Set the current position and the starting point to the previous position
                viewPagerDifficulty.setCurrentItem(
                    viewPagerDifficulty.currentItem + previousDifficultyPosition,
                    false
                )
            }
        }
        // A custom game's sizes and counts exist only in the previous settings, so they are copied
        // into the unlocked fields after the pager lands on CUSTOM.
        if (previousGameSettings?.difficulty == Difficulty.CUSTOM) {
            setCustomEditsActive(true)
            textEditGridWidth.setText(previousGameSettings?.width.toString())
            textEditGridHeight.setText(previousGameSettings?.height.toString())
            textEditMines.setText(previousGameSettings?.mines.toString())
            textEditDoubleMines.setText(previousGameSettings?.doubleMines.toString())
        }
    }

    /**
     * Uses the item under the difficulty pager's current position, so it must run after the
     * difficulty adapter is set.
     */
    private fun setDifficultyConfiguration() {
        val adapter = viewPagerDifficulty.adapter as TextViewAdapter
        val difficulty = adapter.getItem(viewPagerDifficulty.currentItem) as Difficulty
        setDifficultyConfiguration(difficulty)
    }

    /**
     * Writing through the text setter still fires the watchers. Size is written before the counts,
     * so any clamping done by updateCustomMines is overwritten by the preset counts that follow.
     */
    fun setDifficultyConfiguration(item: Difficulty) {
        val factory = Editable.Factory.getInstance()
        if (item.name != Difficulty.CUSTOM.name) {
            textEditGridHeight.text = factory.newEditable(item.gridHeight.toString())
            textEditGridWidth.text = factory.newEditable(item.gridWidth.toString())
            // A 10 × 10 preset with probabilityBomb 0.15 gives 15.0, which later becomes 15
            // through toInt.
            val mines =
                item.gridWidth * item.gridHeight * item.probabilityBomb
            val simpleMines: Int
            var doubleMines = 0

            val adapterTypeOfGame: TextViewAdapter =
                viewPagerTypeOfGame.adapter as TextViewAdapter
            val typeOfGame = adapterTypeOfGame.getItem(viewPagerTypeOfGame.currentItem) as TypeOfGame

            // For 15.0 mines, DOUBLE_BOMBS gives 0 simple and 15 double mines. MIXED_BOMBS gives 7
            // of each, since 15 / 2 truncates to 7. Every other type gives 15 simple mines.
            if (typeOfGame.name == TypeOfGame.DOUBLE_BOMBS.name) {
                doubleMines = mines.toInt()
                simpleMines = 0
            } else {
                if (typeOfGame.name == TypeOfGame.MIXED_BOMBS.name) {
                    doubleMines = mines.toInt() / 2
                    simpleMines = doubleMines
                } else {
                    simpleMines = mines.toInt()
                }
            }
            textEditMines.text = factory.newEditable(simpleMines.toString())
            textEditDoubleMines.text = factory.newEditable(doubleMines.toString())
            setCustomEditsActive(false)
        } else {
            setCustomEditsActive(true)
        }
    }

    /**
     * Passing false locks all four fields. Passing true unlocks them, but the double mines field
     * stays locked unless the database reports DOUBLE_BOMBS or MIXED_BOMBS as bought.
     */
    private fun setCustomEditsActive(newState: Boolean) {
        textEditGridHeight.isEnabled = newState
        textEditGridWidth.isEnabled = newState
        textEditMines.isEnabled = newState
        textEditDoubleMines.isEnabled = newState

        if (newState) {
            // The non-short-circuit `or` runs both database checks every time.
            if (activity.db.checkItemIsBought(TypeOfGame.DOUBLE_BOMBS.db) or activity.db.checkItemIsBought(
                    TypeOfGame.MIXED_BOMBS.db
                )
            ) textEditDoubleMines.isEnabled = true
            else textEditDoubleMines.isEnabled = false
        }
    }

    /**
     * Clamps to the inclusive range start..end, for example (3, 5, 5000) gives 5 and (7000, 5,
     * 5000) gives 5000. It assumes start ≤ end.
     */
    private fun numberIsInBetween(number: Int, start: Int, end: Int): Int {
        return when {
            number < start -> start
            number > end -> end
            else -> number
        }
    }

    /**
     * This only stores the settings. The pagers keep their current pages until the next load, such
     * as the one triggered by a "settingsChanged" broadcast.
     */
    fun setPreviousConfig(previousGameSettings: GameGridSettings) {
        this.previousGameSettings = previousGameSettings
    }
}
