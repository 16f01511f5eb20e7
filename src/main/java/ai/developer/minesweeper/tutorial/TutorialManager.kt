/*
 * Runs one-time guided tours over the game-selection screen and the game screen using the
 * Spotlight library. Each tour first checks its flag in the "TutorialPrefs" preferences and
 * returns early if it is set. Otherwise it builds one circular target per step from the views'
 * current screen positions, each target with its own inflated text overlay. It then publishes the
 * built Spotlight into a LiveData field, starts it and sets the flag. Each overlay's click handler
 * reads that LiveData to advance the tour, so the value must be set before any click can arrive.
 */
package ai.developer.minesweeper.tutorial

import ai.developer.minesweeper.R
import ai.developer.minesweeper.grid.GridViewer
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.effet.RippleEffect
import com.takusemba.spotlight.shape.Circle

class TutorialManager(private val context: Context) {

    /**
     * Set by createOverlay to the overlay it most recently inflated, and read by every overlay's
     * click handler to detach that view.
     */
    private var currentOverlay: View? = null

    /**
     * Holds one boolean per tour, keyed "SelectGame" or "Game".
     */
    private val sharedPreferences = context.getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE)
    /**
     * Overlays and their click handlers are created before the Spotlight is built, so the handlers
     * reach it through this holder rather than through a captured reference.
     */
    private val spotlightLiveData = MutableLiveData<Spotlight>()

    /**
     * A key that was never written reads as false, so on a fresh install each tour is shown once.
     */
    private fun wasTutorialShown(tutorialKey: String): Boolean {
        return sharedPreferences.getBoolean(tutorialKey, false)
    }

    /**
     * apply() writes to disk in the background, but the in-memory value changes at once, so a
     * second start in the same process already returns early.
     */
    private fun setTutorialShown(tutorialKey: String) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(tutorialKey, true)
        editor.apply()
    }
    /**
     * Five steps: the whole selection panel, the game-type, boundary and difficulty pagers, then
     * the play button. The last step centres its text instead of placing it at the bottom.
     */
    fun startSelectGameTutorial(activity: Activity) {
        if (wasTutorialShown("SelectGame")) {
            return
        }

        val selectNewGame: ConstraintLayout = activity.findViewById(R.id.select_new_game)
        val difficulty: ViewPager2 = activity.findViewById(R.id.viewPagerDifficulty)
        val boundary: ViewPager2 = activity.findViewById(R.id.viewPagerBoundary)
        val togView: ViewPager2 = activity.findViewById(R.id.viewPagerTypeOfGame)
        val btnPlay: Button = activity.findViewById(R.id.btn_start_game)

        // Targets are shown in the order given here. The 1000 ms duration and the decelerating
        // interpolator are set once for the whole tour.
        val builder = Spotlight.Builder(activity)
            .setTargets(
                createTarget(selectNewGame, activity.getString(R.string.tutorial_new_game_intro), activity , RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(togView, activity.getString(R.string.tutorial_new_game_tog), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(boundary, activity.getString(R.string.tutorial_new_game_boundary), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(difficulty, activity.getString(R.string.tutorial_new_game_difficulty), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(btnPlay, activity.getString(R.string.tutorial_new_game_play), activity, RelativeLayout.CENTER_IN_PARENT)
            )
            .setBackgroundColor(activity.getColor(R.color.black80)) // Background color for the tutorial
            .setDuration(1000L)
            .setAnimation(DecelerateInterpolator(2f))

        val spotlight = builder.build()

        // Published before start() so that the first overlay click finds a Spotlight to advance.
        spotlightLiveData.value = spotlight

        spotlight.start()

        // The flag is set right after start() rather than when the last step ends, so leaving
        // mid-tour still counts as shown.
        setTutorialShown("SelectGame")
    }

    /**
     * Fourteen steps. The grid, the two mine counters and the discovery button each appear more
     * than once with different texts, and every step gets its own Target and overlay.
     */
    fun startGameTutorial(activity: Activity,) {
        if (wasTutorialShown("Game")) {
            return
        }
        // Turns on "show_word" in the "settings" store and sends a local "settingsChanged"
        // broadcast, so receivers in this process can reload settings before the tour is built.
        activity.application.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("show_word",true).apply()
        val intent = Intent("settingsChanged")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

        val gridViewer:GridViewer = activity.findViewById(R.id.grid_mines)
        val tvTimer:TextView = activity.findViewById(R.id.tv_timer)
        val tvMines:TextView = activity.findViewById(R.id.tv_mines)
        val tvDoubleMines:TextView = activity.findViewById(R.id.tv_double_mines)
        val btnStopPower:FloatingActionButton = activity.findViewById(R.id.btn_stop_power)
        val btnDiscoverPower:FloatingActionButton = activity.findViewById(R.id.btn_discovery_power)
        val btnNewGame:FloatingActionButton = activity.findViewById(R.id.btn_new_game)

        val builder = Spotlight.Builder(activity)
            .setTargets(
                createTarget(gridViewer, activity.getString(R.string.tutorialGrid), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(gridViewer, activity.getString(R.string.tutorialGridZoom), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(gridViewer, activity.getString(R.string.tutorialGridMove), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(gridViewer, activity.getString(R.string.tutorialFlags), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(tvMines, activity.getString(R.string.tutorialMines), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(tvDoubleMines, activity.getString(R.string.tutorialDoubleMines), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(tvMines, activity.getString(R.string.tutorialMinesType), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(tvDoubleMines, activity.getString(R.string.tutorialMinesType2), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(tvTimer, activity.getString(R.string.tutorialTime), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
                createTarget(btnStopPower, activity.getString(R.string.tutorialStop), activity, RelativeLayout.CENTER_IN_PARENT),
                createTarget(btnDiscoverPower, activity.getString(R.string.tutorialDiscovery), activity, RelativeLayout.CENTER_IN_PARENT),
                createTarget(btnDiscoverPower, activity.getString(R.string.tutorialPower), activity, RelativeLayout.CENTER_IN_PARENT),
                createTarget(btnNewGame, activity.getString(R.string.tutorialNewGameRepeat), activity, RelativeLayout.CENTER_IN_PARENT),
                createTarget(gridViewer, activity.getString(R.string.tutorialNewGameEnjoy), activity, RelativeLayout.ALIGN_PARENT_BOTTOM),
            )
            .setBackgroundColor(activity.getColor(R.color.black80))
            .setDuration(1000L)
            .setAnimation(DecelerateInterpolator(2f))


        val spotlight = builder.build()

        spotlightLiveData.value = spotlight

        spotlight.start()

        setTutorialShown("Game")

    }


    /**
     * Reads the private mRecyclerView field of ViewPager2 by reflection to reach the page shown at
     * currentItem and returns its img_category image. It throws NoSuchFieldException if that field
     * does not exist.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun getImageViewFromViewPager(viewPager: ViewPager2): ImageView {
        val recyclerViewField = ViewPager2::class.java.getDeclaredField("mRecyclerView")
        recyclerViewField.isAccessible = true
        val recyclerView = recyclerViewField.get(viewPager) as RecyclerView
        // This is null when the page at currentItem is not bound to a view holder, and the !!
        // below then throws NullPointerException.
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(viewPager.currentItem)
        return viewHolder?.itemView!!.findViewById(R.id.img_category)

    }

    /**
     * The ripple grows from the circle's radius to twice that. For example, a 96×48 view gives a
     * radius of 24 and a ripple from 24 to 48.
     */
    private fun createTarget(view: View, explanation: String, activity: Activity, textPosition: Int): Target {
        val (x, y, radius) = calculateTargetParameters(view)
        return Target.Builder()
            .setAnchor(x, y)
            .setShape(Circle(radius))
            .setEffect(
                RippleEffect(
                    radius,
                    radius * 2,
                    activity.getColor(R.color.nice_naive_blue_light)
                )
            )
            .setOverlay(createOverlay(explanation, activity , textPosition))
            .build()
    }

    /**
     * Positions come from getLocationOnScreen, so a view that has not been laid out yet has zero
     * width and height and yields a zero radius.
     */
    private fun calculateTargetParameters(view: View): Triple<Float, Float, Float> {
        // Calculate and return x, y, and radius values based on the view
        val location = IntArray(2)
        view.getLocationOnScreen(location)

        // Example: a view at screen (100, 200) sized 80×40 gives x = 140, y = 220 and radius =
        // min(80, 40) / 2 = 20.
        val x: Float = location[0] + view.width / 2f
        val y: Float = location[1] + view.height / 2f
        val radius: Float = Math.min(view.width, view.height) / 2f

        return Triple(x, y, radius)
    }

    private fun createOverlay(explanation: String, activity: Activity, textPosition: Int): View {
        // Inflated without a parent, so the root's own layout_ attributes are not applied and the
        // view is not attached anywhere here.
        val overlayView = LayoutInflater.from(context).inflate(R.layout.layout_spotlight_tutorial, null)
        val textView = overlayView.findViewById<TextView>(R.id.textView)
        textView.text = explanation
        textView.textSize = 20f
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.setTextColor(activity.getColor(R.color.white))
        // The cast requires textView's direct parent in that layout to be a RelativeLayout.
        // addRule takes a single verb such as ALIGN_PARENT_BOTTOM or CENTER_IN_PARENT, as passed
        // by the tours.
        val params = textView.layoutParams as RelativeLayout.LayoutParams
        params.addRule(textPosition)
        textView.layoutParams = params

        // A tap anywhere on the overlay, not only on the text, advances the tour.
        overlayView.setOnClickListener {
            // Remove the current overlay view from the screen
            currentOverlay?.let { overlay ->
                val parent = overlay.parent
                // An overlay that is not attached to a ViewGroup is left as it is.
                if (parent is ViewGroup) {
                    parent.removeView(overlay)
                }
            }
            // If no Spotlight has been published, the tap only detaches the overlay.
            spotlightLiveData.value?.next()

        }

        currentOverlay = overlayView
        return overlayView
    }


}
