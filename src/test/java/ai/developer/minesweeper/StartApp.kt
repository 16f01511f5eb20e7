package ai.developer.minesweeper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts MainApp and the launcher MenuActivity under Robolectric,
 * prints the labels the menu shows and writes a picture of the screen to target/menu.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        println("Title: " + menu.title)
        for (id in listOf(R.id.start_game_button, R.id.ranking_button, R.id.options_button, R.id.remove_ads_button)) {
            println("Button: " + menu.findViewById<Button>(id).text)
        }
        val view = menu.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/menu.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/menu.png")
    }
}
