/*
 * Holds the setup for one board: the difficulty, the counts of single and double mines, the width
 * and height, the boundary, the game type, and an optional grid of cell contents that starts out
 * null. The secondary constructor works out the mine counts from the difficulty and two on/off
 * flags. writeToParcel flattens every field into a Parcel, and Creator reads the fields back in
 * exactly the same order. Both methods must be changed together, because Parcel fields carry no
 * names.
 */
package ai.developer.minesweeper.grid

import ai.developer.minesweeper.BombsType
import ai.developer.minesweeper.Boundary
import ai.developer.minesweeper.Difficulty
import ai.developer.minesweeper.TypeOfGame
import android.os.Parcel
import android.os.Parcelable

data class GameGridSettings(
    val difficulty: Difficulty,
    val mines: Int,
    val doubleMines: Int,
    val width: Int,
    val height: Int,
    val boundary: Boundary,
    val typeOfGame: TypeOfGame,
    var grid: Array<Array<BombsType>>?
): Parcelable {
    // Secondary constructor to calculate derived properties
    constructor(difficulty: Difficulty, boundary: Boundary, typeOfGame: TypeOfGame, hasBombs: Boolean, hasDoubleBombs: Boolean) : this(
        difficulty = difficulty,
        mines = when {
            // With both kinds on, the expected count is split evenly between them. For example, a
            // probabilityBomb of 0.2 on a 10x10 board gives 0.2*10*10/2 = 10, so there are 10
            // mines and 10 double mines. toInt drops any fraction.
            hasBombs && hasDoubleBombs -> (difficulty.probabilityBomb * difficulty.gridWidth * difficulty.gridHeight / 2).toInt()
            // With bombs off, mines is 0 even when double bombs are on.
            !hasBombs -> 0
            else -> (difficulty.probabilityBomb * difficulty.gridWidth * difficulty.gridHeight).toInt()
        },
        doubleMines = when {
            hasBombs && hasDoubleBombs -> (difficulty.probabilityBomb * difficulty.gridWidth * difficulty.gridHeight / 2).toInt()
            // With only double bombs on, they take the full count. With neither flag set, both
            // counts end up 0.
            hasDoubleBombs -> (difficulty.probabilityBomb * difficulty.gridWidth * difficulty.gridHeight).toInt()
            else -> 0
        },
        width = difficulty.gridWidth,
        height = difficulty.gridHeight,
        boundary = boundary,
        typeOfGame = typeOfGame,
        grid = null
    ) {}

    // Derived property for total number of cells
    val numCells: Int
        get() = width * height

    // Parcelable implementation
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(difficulty.name)
        parcel.writeInt(mines)
        parcel.writeInt(doubleMines)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(boundary.name)
        parcel.writeString(typeOfGame.name)
        // A 1 or 0 marker comes first so the reader knows whether rows follow. Each row writes its
        // own length, so rows may differ in size.
        grid?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { row ->
                parcel.writeInt(row.size)
                row.forEach { bomb ->
                    parcel.writeString(bomb.name)
                }
            }
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<GameGridSettings> {
        override fun createFromParcel(parcel: Parcel): GameGridSettings {
            return GameGridSettings(
                difficulty = Difficulty.valueOf(parcel.readString()!!),
                mines = parcel.readInt(),
                doubleMines = parcel.readInt(),
                width = parcel.readInt(),
                height = parcel.readInt(),
                boundary = Boundary.valueOf(parcel.readString()!!),
                typeOfGame = TypeOfGame.valueOf(parcel.readString()!!),
                grid = if (parcel.readInt() == 0) null else Array(parcel.readInt()) {
                    Array(parcel.readInt()) {
                        // Each stored name must match a BombsType constant, or valueOf throws.
                        BombsType.valueOf(parcel.readString()!!)
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<GameGridSettings?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GameGridSettings> = Creator()
    }
}
