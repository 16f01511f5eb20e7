/*
 * Fills one ranking row from a Game. bind builds resources for the language code saved under
 * "locale" in the "settings" preferences and uses them only for the difficulty label. Points and
 * time go through formatPoints, and the date uses a short localized format. The comment line is
 * shown only when the game's comment is non-empty.
 */
package ai.developer.minesweeper.adapters

import ai.developer.minesweeper.Difficulty
import ai.developer.minesweeper.R
import ai.developer.minesweeper.ranking.Game
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

class GameViewHolder(view: View, private val context: Context) : RecyclerView.ViewHolder(view) {
    private val tvPoints: TextView = view.findViewById(R.id.score)
    private val tvDifficulty: TextView = view.findViewById(R.id.difficulty)
    private val tvTime: TextView = view.findViewById(R.id.time)
    private val tvBombs: TextView = view.findViewById(R.id.bombs)
    private val tvDoubleBombs: TextView = view.findViewById(R.id.double_bombs)
    private val tvPowersUsed: TextView = view.findViewById(R.id.powers_used)
    private val tvDate: TextView = view.findViewById(R.id.date)
    private val tvComment: TextView = view.findViewById(R.id.comment)

    val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getLanguage(): Resources {
        // getString returns "en" when the key is absent.
        var languageCode: String? = prefs.getString("locale", "en")
        var resources = context.resources
        var configuration = resources.configuration
        // The current configuration is copied, so setting the locale changes only the new
        // context's resources and not the holder's own context.
        var newConfig = Configuration(configuration)
        newConfig.setLocale(Locale(languageCode!!))
        var localizedContext = context.createConfigurationContext(newConfig)
        resources = localizedContext.resources

        return resources
    }

    fun bind(game: Game) {
        var resources = getLanguage();
        tvPoints.text = formatPoints(game.points.toDouble())
        // ofLocalizedDate formats in the default locale, not the saved language.
        val dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
        tvDate.text = game.date.format(dateFormat)
        // fromRating throws on an unknown rating.
        tvDifficulty.text = resources.getString(Difficulty.fromRating(game.difficulty).translation)
        tvTime.text = formatPoints(game.time.toDouble())
        tvBombs.text = game.mines.toString()
        tvDoubleBombs.text = game.doubleMines.toString()
        // All three power types are summed into one shown count.
        tvPowersUsed.text =
            (game.discoveryPowerUsed + game.stopPowerUsed + game.recoverLifeUsed).toString()
        // Both branches set visibility so that a recycled row does not keep showing an earlier
        // game's comment.
        if (game.comment != "") {
            tvComment.visibility = View.VISIBLE
            tvComment.text = game.comment
        } else {
            tvComment.visibility = View.GONE
        }
    }

    fun formatPoints(points: Double): String {
        return when {
            // Values of a thousand or more keep one decimal in the default locale, e.g. 2_500_000
            // gives "2.5M" and 1_500 gives "1.5K". Smaller values are truncated, so 999.7 gives
            // "999".
            points >= 1_000_000 -> String.format("%.1fM", points / 1_000_000)
            points >= 1_000 -> String.format("%.1fK", points / 1_000)
            else -> String.format("%d", points.toInt())
        }
    }
}
