/*
 * Backs a RecyclerView of ranking games. Callers change the private list only through addGames,
 * clearGames and removeUserGames, and each of these redraws the whole list. onBindViewHolder hands
 * each game to a GameViewHolder, then tints the row by whether the game is the user's. When
 * isWorld is set, it hides the difficulty column on every row.
 */
package ai.developer.minesweeper.adapters

import ai.developer.minesweeper.R
import ai.developer.minesweeper.ranking.Game
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class GameAdapter(private val context: Context, val isWorld: Boolean) : RecyclerView.Adapter<GameViewHolder>() {
    private val games = mutableListOf<Game>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game, parent, false)
        return GameViewHolder(view, context)
    }

    override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
        holder.bind(games[position])
        val typedValueOwn = TypedValue()
        val typedValueOther = TypedValue()
        val theme = holder.itemView.context.theme
        // Both attributes are resolved to color resource ids through the item view's theme on
        // every bind, so row colors follow that theme.
        theme.resolveAttribute(R.attr.ownRowColor, typedValueOwn, true)
        theme.resolveAttribute(R.attr.otherRowColor, typedValueOther, true)
        val ownColor = ContextCompat.getColor(holder.itemView.context, typedValueOwn.resourceId)
        val otherColor = ContextCompat.getColor(holder.itemView.context, typedValueOther.resourceId)
        // Both branches set a color because a recycled row still carries the background of the
        // game it showed before.
        if (games[position].isFromUser) holder.itemView.setBackgroundColor(ownColor)
        else holder.itemView.setBackgroundColor(otherColor)
        if (isWorld) {
            val difficultyView = holder.itemView.findViewById<TextView>(R.id.difficulty)
            difficultyView.visibility = View.GONE
        }
    }

    override fun getItemCount() = games.size

    fun addGames(newGames: List<Game>) {
        games.addAll(newGames)
        notifyDataSetChanged()
    }

    fun clearGames() {
        games.clear()
        notifyDataSetChanged()
    }

    fun removeUserGames() {
        // Drops only entries flagged as the user's and keeps other players' games in their order.
        games.removeAll { it.isFromUser }
        notifyDataSetChanged()
    }
}
