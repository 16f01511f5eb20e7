/*
 * Supplies an endlessly scrolling RecyclerView list of translated labels for Difficulty, Boundary
 * and TypeOfGame values, mapping every adapter position onto the real items by modulo.
 * getTextForItem resolves a label and asks the database whether a purchasable item has been
 * bought, which decides the money bag marker. changeTextSize measures each label with a Paint to
 * fill textSizeMap, and onBindViewHolder reads that map. Until changeTextSize has run, every row
 * uses DEFAULT_TEXT_SIZE.
 */
package ai.developer.minesweeper.adapters

import ai.developer.minesweeper.Boundary
import ai.developer.minesweeper.Difficulty
import ai.developer.minesweeper.R
import ai.developer.minesweeper.TypeOfGame
import ai.developer.minesweeper.db.Database
import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TextViewAdapter(
    private val context: Context,
    private val db: Database,
    private val items: List<Any>
) :
    RecyclerView.Adapter<TextViewAdapter.TextViewAdapterHolder>(), InfiniteInterfaceAdapter {

    companion object {
        const val DEFAULT_TEXT_SIZE = 24.0F
    }

    /**
     * Keyed by real item index (0 until items.count()), not adapter position, so every wrapped
     * copy of an item shares one size.
     */
    private var textSizeMap: MutableMap<Int, Float> = mutableMapOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewAdapterHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.listview_words, parent, false)

        return TextViewAdapterHolder(view)
    }

    override fun onBindViewHolder(holder: TextViewAdapterHolder, position: Int) {
        // Skips binding for an empty list, where the modulo below would have no valid index.
        if (items.isNotEmpty()) {
            holder.tvWord.text = getTextForItem(position)
            // With 3 items, position 7 reads the size stored for index 1.
            holder.tvWord.textSize = textSizeMap[position % items.count()] ?: DEFAULT_TEXT_SIZE
        }
    }

    fun getTextForItem(position: Int): String {
        var isBought = false
        // Types other than these three get an empty label and never get the marker, because
        // checkIfItemNeedsToBuy is false for them.
        val text = if (items[position % items.count()] is Difficulty) {
            context.resources.getString((items[position % items.count()] as Difficulty).translation)
        } else if (items[position % items.count()] is Boundary) {
            val translated =
                context.resources.getString((items[position % items.count()] as Boundary).translation)
            isBought = checkIfItemIsBought(items[position % items.count()])
            translated
        } else if (items[position % items.count()] is TypeOfGame) {
            val translated =
                context.resources.getString((items[position % items.count()] as TypeOfGame).translation)
            isBought = checkIfItemIsBought(items[position % items.count()])
            translated
        } else {
            ""
        }

        // Items that still have to be bought get a money bag marker
        return if (isBought || !checkIfItemNeedsToBuy(items[position % items.count()])) {
            text
        } else {
            "$text \uD83D\uDCB0"
        }
    }

    /**
     * Needs the available row width, so it can only run once that width is known.
     * notifyDataSetChanged makes already visible rows rebind with the new sizes.
     */
    fun changeTextSize(width: Int) {
        for (i in items.indices) {
            textSizeMap[i % items.count()] = calculateMaxTextSize(getTextForItem(i), width)
        }

        notifyDataSetChanged()
    }

    /**
     * Steps down one unit at a time from DEFAULT_TEXT_SIZE until the measured text fits. If the
     * text fits at 24 but not at 24 plus its marker, the marker can lower the size. Text that fits
     * at 24, including an empty string, keeps 24.
     */
    fun calculateMaxTextSize(text: String, maxWidth: Int): Float {
        var returnValue: Float
        val paint = Paint()
        paint.textSize = DEFAULT_TEXT_SIZE
        var measuredWidth = paint.measureText(text)
        returnValue = DEFAULT_TEXT_SIZE

        while (measuredWidth > maxWidth) {
            returnValue--
            paint.textSize = returnValue
            measuredWidth = paint.measureText(text)
        }

        return returnValue
    }

    /**
     * Returns false for items that need no purchase, so callers pair it with
     * checkIfItemNeedsToBuy.
     */
    private fun checkIfItemIsBought(item: Any): Boolean {
        var isBought = when (item) {
            is Boundary -> {
                if (item.requiresBuy) {
                    db.checkItemIsBought(item.db)
                } else {
                    false
                }
            }

            is TypeOfGame -> {
                if (item.requiresBuy) {
                    db.checkItemIsBought(item.db)
                } else {
                    false
                }
            }

            else -> {
                false
            }
        }

        return isBought
    }

    private fun checkIfItemNeedsToBuy(item: Any): Boolean {
        return (item is Boundary && item.requiresBuy) || (item is TypeOfGame && item.requiresBuy)
    }

    /**
     * Real number of items, unlike getItemCount.
     */
    override fun getActualItemCount(): Int {
        return items.count()
    }

    // Reports a huge count so the list scrolls endlessly; positions wrap around the items
    override fun getItemCount(): Int {
        return Int.MAX_VALUE
    }

    class TextViewAdapterHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var tvWord: TextView = itemView.findViewById(R.id.tv_word)
    }

    /**
     * Gives callers the real item behind a wrapped position.
     */
    fun getItem(position: Int): Any {
        return items[position % items.count()]
    }
}
