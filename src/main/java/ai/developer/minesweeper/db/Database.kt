/*
 * Keeps the game's data in an SQLCipher-encrypted SQLite file that ships as an app asset. On
 * construction, the asset is copied into the app's database folder if no file exists there yet,
 * and every method opens the database with key. Coins are an append-only ledger in transactions,
 * and power-up counts are snapshot rows in powers. Each row carries the running values, and reads
 * take the row with the highest id. Purchases go through setItemIsBought, which reads funds,
 * appends a negative transaction and flips the item's flag, while finished games are appended to
 * games and read back in pages of 20.
 */
package ai.developer.minesweeper.db

import ai.developer.minesweeper.Items
import ai.developer.minesweeper.ranking.Game
import android.content.ContentValues
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import kotlin.Pair
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

/**
 * onCreate and onUpgrade do nothing, so every table comes from the copied asset file rather than
 * being created or migrated here.
 */
class Database(context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {
    private val dbPath: String = context.getDatabasePath("app.db").path
    /**
     * Passed to every getReadableDatabase and getWritableDatabase call; it has to match the key
     * the asset file was encrypted with, or opening fails.
     */
    val key = "YOUR_DATABASE_KEY"

    init {
        // The native SQLCipher libraries must be loaded before any database is opened, and the
        // copy runs before the helper's first open so that it finds an existing file.
        SQLiteDatabase.loadLibs(context)
        if (!isDatabaseExist()) {
            copyEncryptedDatabase(context)
        }
    }

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun isDatabaseExist(): Boolean {
        val dbFile = File(dbPath)
        return dbFile.exists()
    }

    private fun copyEncryptedDatabase(context: Context) {
        context.assets.open("app.db").use { inputStream ->
            FileOutputStream(dbPath).use { outputStream ->
                val buffer = ByteArray(1024)
                var length: Int
                // read returns -1 at end of stream, so the loop stops there and writes only the
                // bytes actually read in the last chunk.
                while (inputStream.read(buffer).also { length = it } > 0) {
                    outputStream.write(buffer, 0, length)
                }
                outputStream.flush()
            }
        }
    }

    /**
     * Returns true only when a row exists with isBought 0. An unknown item gets a row inserted
     * with false, which insertDefaultValue stores as 1, so the first call returns false and leaves
     * a not-bought row behind for setItemIsBought to update.
     */
    fun checkItemIsBought(item: String): Boolean {
        val db: SQLiteDatabase = this.getReadableDatabase(key)
        val cursor = db.rawQuery("SELECT isBought FROM ItemsBought WHERE item=?", arrayOf(item))
        var bool = false
        if (cursor.moveToFirst()) {
            // isBought is stored inverted: 0 means the item was bought
            val sold = cursor.getInt(cursor.getColumnIndexOrThrow("isBought"))
            if (sold==0) bool=true
        } else {
            insertDefaultValue(listOf("item", "isBought"), listOf(item, false), "ItemsBought")
        }

        cursor.close()
        return bool
    }

    /**
     * The balance is the total column of the newest ledger row, and an empty ledger counts as 0.
     */
    fun getFunds(): Int {
        val db: SQLiteDatabase = this.getReadableDatabase(key)

        val cursor = db.rawQuery("SELECT total FROM transactions ORDER BY id DESC LIMIT 1", null)

        val total = if (cursor.moveToFirst()) {
            cursor.getInt(cursor.getColumnIndexOrThrow("total"))
        } else {
            0
        }

        cursor.close()
        return total
    }

    /**
     * Every Items entry is set to 0 first, so the map holds all keys even when powers is empty.
     * With a row present, each value comes from the column named by that entry's db property.
     */
    fun getPowers():MutableMap<String, Int>{
        val db: SQLiteDatabase = this.getReadableDatabase(key)

        val powers:MutableMap<String, Int> = mutableMapOf()
        Items.entries.forEach {
            powers[it.name] = 0
        }

        db.rawQuery("SELECT * FROM powers ORDER BY id DESC LIMIT 1", null).use { cursor ->
            if (cursor.moveToFirst()) {
                Items.entries.forEach {
                    powers[it.name] = cursor.getInt(cursor.getColumnIndexOrThrow(it.db))
                }
            }
        }

        return powers
    }

    /**
     * Each sortOrders value pairs a direction with an enabled flag, and enabled entries are joined
     * in insertion order. For example, points to (DESC, true), time to (ASC, false) and powersUsed
     * to (ASC, true) gives "points DESC, (discovery + recovery + stop) ASC". With nothing enabled,
     * rows come in id order. offset counts rows, and each page holds 20.
     */
    fun getUserScores(offset:Int, sortOrders: LinkedHashMap<String, Pair<String, Boolean>>): List<Game> {
        val games: MutableList<Game> = mutableListOf()
        val db: SQLiteDatabase = this.getReadableDatabase(key)


        val sortString = sortOrders.filter { it.value.second }.entries.map {
            if (it.key == "powersUsed") "(discovery + recovery + stop) ${it.value.first}"
            else "${it.key} ${it.value.first}"
        }.joinToString(", ")

        val cursor: Cursor = if (sortString.isEmpty())
            db.rawQuery("SELECT * FROM games ORDER BY id ASC LIMIT 20 OFFSET ${offset}", null)
        else db.rawQuery("SELECT * FROM games ORDER BY $sortString LIMIT 20 OFFSET ${offset}", null)


        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndex("id"))
                val points = cursor.getInt(cursor.getColumnIndex("points"))
                val difficulty = cursor.getInt(cursor.getColumnIndex("difficulty"))
                val mines = cursor.getInt(cursor.getColumnIndex("mines"))
                val doubleMines = cursor.getInt(cursor.getColumnIndex("doublemines"))
                val width = cursor.getInt(cursor.getColumnIndex("width"))
                val height = cursor.getInt(cursor.getColumnIndex("height"))
                val stopPowerUsed = cursor.getInt(cursor.getColumnIndex(Items.STOP_POWER_USED.db))
                val discoveryPowerUsed = cursor.getInt(cursor.getColumnIndex(Items.DISCOVERY_POWER_USED.db))
                val recoverLifeUsed = cursor.getInt(cursor.getColumnIndex(Items.RECOVERY_LIFE_USED.db))
                val time = cursor.getInt(cursor.getColumnIndex("time"))
                // setGame writes the date with LocalDate.toString, so it comes back here as ISO
                // text that LocalDate.parse reads.
                val date = LocalDate.parse(cursor.getString(cursor.getColumnIndex("date")))

                val game = Game(id, points, difficulty, time, mines, doubleMines, width, height, stopPowerUsed, discoveryPowerUsed, recoverLifeUsed, date, true, "")
                games.add(game)
            } while (cursor.moveToNext())
        }

        cursor.close()
        return games
    }

    /**
     * Columns and values are paired by index. Only String, Int, Float, Double and Boolean values
     * are accepted, and any other type throws before insert, so nothing is written.
     */
    fun insertDefaultValue(columnNames: List<String>, values: List<Any>, tableName: String) {
        val db: SQLiteDatabase = this.getWritableDatabase(key)

        val contentValues = ContentValues()

        for (i in columnNames.indices) {
            val value = values[i]
            when (value) {
                is String -> contentValues.put(columnNames[i], value)
                is Int -> contentValues.put(columnNames[i], value)
                is Float -> contentValues.put(columnNames[i], value)
                is Double -> contentValues.put(columnNames[i], value)
                // Booleans are stored inverted: false -> 1, true -> 0
                is Boolean -> contentValues.put(columnNames[i], if (!value) 1 else 0)
                else -> throw IllegalArgumentException("Unsupported type")
            }
        }

        db.insert(tableName, null, contentValues)
    }

    /**
     * Clears every saved game; the coin ledger, powers and bought items are left as they are.
     */
    fun removeUserScores() {
        val db: SQLiteDatabase = this.getWritableDatabase(key)
        db.delete("games", null, null)
    }

    /**
     * id is not set, so the database assigns it, which lets getUserScores fall back to insertion
     * order.
     */
    fun setGame(game: Game) {
        val db: SQLiteDatabase = this.getWritableDatabase(key)
        val contentValues = ContentValues()
        contentValues.put("points", game.points)
        contentValues.put("difficulty", game.difficulty)
        contentValues.put("width", game.width)
        contentValues.put("height", game.height)
        contentValues.put("mines", game.mines)
        contentValues.put("doublemines", game.doubleMines)
        contentValues.put("time", game.time)
        contentValues.put("date", game.date.toString())
        contentValues.put(Items.DISCOVERY_POWER_USED.db, game.discoveryPowerUsed)
        contentValues.put(Items.RECOVERY_LIFE_USED.db, game.recoverLifeUsed)
        contentValues.put(Items.STOP_POWER_USED.db, game.stopPowerUsed)

        db.insert("games", null, contentValues)
    }

    /**
     * When funds are below cost, it returns false with the unchanged balance and writes nothing.
     * Otherwise it returns true with the new balance; for example, funds 50 and cost 50 succeed
     * with balance 0. The update only changes a row that already exists, and checkItemIsBought is
     * what creates one.
     */
    fun setItemIsBought(item:String, cost:Int):Pair<Boolean, Int> {
        val db: SQLiteDatabase = this.getWritableDatabase(key)

        val funds = getFunds()

        if (funds < cost) {
            return Pair(false, funds)
        } else {
            val newTotal = setTransaction("$item bought", -cost)

            val contentValues = ContentValues()
            contentValues.put("isBought", 0)

            db.update("ItemsBought", contentValues, "item=?", arrayOf(item))

            return Pair(true, newTotal)
        }
    }

    /**
     * Appends a ledger row holding the latest total plus amount. For example, a total of 120 with
     * amount -30 stores a row with total 90 and returns 90. Older rows are never changed, so the
     * history stays intact.
     */
    fun setTransaction(concept: String, amount: Int): Int {
        val db: SQLiteDatabase = this.getWritableDatabase(key)

        val cursor = db.rawQuery("SELECT total FROM transactions ORDER BY id DESC LIMIT 1", null)

        val total = if (cursor.moveToFirst()) {
            cursor.getInt(cursor.getColumnIndexOrThrow("total"))
        } else {
            0
        }

        cursor.close()

        val newTotal = total + amount
        val contentValues = ContentValues().apply {
            put("concept", concept)
            put("amount", amount)
            put("total", newTotal)
        }

        db.insert("transactions", null, contentValues)

        return newTotal
    }

    /**
     * Copies the newest powers row into a new row, replacing the column that matches concept.db
     * with its old value plus amount and leaving out id so a new one is assigned. If the table is
     * empty, nothing is inserted and 0 is returned. The new row becomes the one getPowers reads.
     */
    fun setPowerTransaction(concept: Items, amount: Int): Int {
        val db: SQLiteDatabase = this.getWritableDatabase(key)

        val cursor = db.rawQuery("SELECT * FROM powers ORDER BY id DESC LIMIT 1", null)

        val contentValues = ContentValues()
        var newTotal = 0

        if (cursor.moveToFirst()) {
            for (i in 0 until cursor.columnCount) {
                if (cursor.getColumnName(i) == concept.db) {
                    newTotal = cursor.getInt(i) + amount
                    contentValues.put(cursor.getColumnName(i), newTotal.toString())
                } else if (cursor.getColumnName(i) != "id") {
                    contentValues.put(cursor.getColumnName(i), cursor.getString(i))
                }
            }

            db.insert("powers", null, contentValues)
        }

        cursor.close()
        return newTotal
    }

    /**
     * Passes its arguments straight to SQLiteDatabase.query; the caller gets an open cursor and
     * has to close it.
     */
    fun selectFromDatabase(tableName: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?): Cursor {
        val db = getReadableDatabase(key)
        return db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy)
    }
}
