package ai.developer.minesweeper.grid

import ai.developer.minesweeper.BombsType
import ai.developer.minesweeper.Flags
import ai.developer.minesweeper.MainApp
import ai.developer.minesweeper.TypeOfGame
import ai.developer.minesweeper.audio.Sounds
import ai.developer.minesweeper.styles.Style
import ai.developer.minesweeper.styles.StyleElement

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import androidx.core.graphics.drawable.toBitmap
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Cells are addressed as x for column and y for row, so every per-cell array is indexed [y][x].
 */
class GridViewer(context: Context, attrs: AttributeSet) : View(context, attrs) {



    /**
     * Assigned only in startGame. Members marked lateinit must not be read before it runs.
     */
    lateinit var activity: Activity

    var finishedGame: Boolean = false
    var playerLost: Boolean = false

    var onFlagsChangedListener: OnFlagsChangedListener? = null
    lateinit var gridPhysics: GridPhysics

    interface OnFlagsChangedListener {
        fun onFlagsChanged(mines: Int, doubleMines: Int)
    }

    private lateinit var settings: GameGridSettings
    private lateinit var style: Style

    var windowWidth: Int = 0
    var windowHeight: Int = 0

    /**
     * Kept within minZoom..maxZoom. It is saved to the "settings" preferences on every pinch and
     * read back in startGame.
     */
    internal var scaleFactor: Float = 1.0f //Factor de ampliación
    /**Datos registro de casillas abiertas y la información contenida en ellas*/
    internal lateinit var allBombs: Array<Array<BombsType>>
    internal var opened: Array<Array<Boolean>>

    internal var flags: Array<Array<Flags>>

    //Indica si se está moviendo el view
    var moving: Boolean = false

    //Para saber si se está pulsando
    var pressDown: Boolean = false
    val minZoom = 0.1f
    val maxZoom = 5.0f

    internal var minesToOpen = 0
    internal var doubleMinesToOpen = 0
    internal var cellsOpened = 0
    /** Mines opened under the discovery power: open, like a revived mine, without a loss. */
    internal var minesDiscovered = 0

    internal var totalFlags = 0

    internal var correctFlags = 0


    var isPowerActive = false


    /**TAMAÑO DE RECTANGLO PARA CADA CELDA*/
    internal val cellSize = 40 * resources.displayMetrics.density

    internal var totalNumCol = 0

    internal var totalNumRow = 0

    private val scaleDetector: ScaleGestureDetector

    private var timer: Array<Array<Long>>? = null



    var mainApp: MainApp
    var mediaPlayer: Sounds
    private val gestureDetector: GestureDetector



    /**
     * Both sizes are still 0 here, so these arrays are empty until startGame rebuilds them with
     * the real dimensions.
     */
    init {
        // Inicializar los arrays
        opened = Array(totalNumRow) { Array(totalNumCol) { false } }
        flags = Array(totalNumRow) { Array(totalNumCol) { Flags.VOID } }
        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                scaleFactor *= detector.scaleFactor
                // The clamp keeps the zoom within 0.1 to 5.0, and the same value is written to
                // preferences.
                scaleFactor = scaleFactor.coerceAtMost(maxZoom)
                scaleFactor = scaleFactor.coerceAtLeast(minZoom)
                val sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                // Obtener el editor para modificar y guardar cambios
                val editor = sharedPreferences.edit()
                editor.putFloat("scalefactor", scaleFactor)
                editor.apply()
                // Ajustar el scroll para evitar que la vista se salga
                val gridWidthPx = totalNumCol * cellSize * scaleFactor
                val gridHeightPx = totalNumRow * cellSize * scaleFactor
                if (scrollX + width > gridWidthPx)
                    scrollX = (gridWidthPx - width).toInt().coerceAtLeast(0)
                if (scrollY + height > gridHeightPx)
                    scrollY = (gridHeightPx - height).toInt().coerceAtLeast(0)
                invalidate()
                return true
            }
        })
        mainApp = context.applicationContext as MainApp
        mediaPlayer = mainApp.sounds


        gestureDetector = GestureDetector(context,  GestureListener(this))

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        windowHeight = h
        windowWidth = w
        gridPhysics.updateViewSize(w,h) // También actualizar en GridPhysics
    }

    fun startGame(activity: Activity, settings: GameGridSettings, style: Style) {
        // Inicializar todas las propiedades necesarias
        this.activity = activity
        this.settings = settings
        this.style = style

        // Configurar tamaño del grid
        totalNumRow = settings.height
        totalNumCol = settings.width

        // Inicializar arrays con los tamaños correctos
        allBombs = settings.grid!!
        opened = Array(totalNumRow) { Array(totalNumCol) { false } }
        flags = Array(totalNumRow) { Array(totalNumCol) { Flags.VOID } }

        // Reiniciar posición de scroll
        scrollX = 0
        scrollY = 0

        playerLost = false
        finishedGame = false

        // Inicializar contadores
        minesToOpen = settings.mines
        doubleMinesToOpen = settings.doubleMines

        cellsOpened = 0
        minesDiscovered = 0
        correctFlags = 0
        totalFlags = 0

        // Inicializar temporizador para los números que desaparecen
        // Each entry holds the time its cell was opened, in milliseconds. A value of -1 means
        // not yet opened. The array is null in other game types.
        timer = if (settings.typeOfGame == TypeOfGame.NUMBERS_DISAPPEAR)
            Array(totalNumRow) { Array(totalNumCol) { -1L } } else null

        // Crear el objeto GridPhysics con los parámetros necesarios
        this.gridPhysics = GridPhysics(
            activity = activity,
            boundary = settings.boundary,
            cellSize = cellSize,
            mediaPlayer = mediaPlayer,
            style = style,
            totalNumCol = totalNumCol,
            totalNumRow = totalNumRow,
            typeOfGame = settings.typeOfGame,
            totalMines = settings.mines + settings.doubleMines
        )

        // Calcular tamaño de texto después de crear gridPhysics
        gridPhysics.calculateTextSize()

        // Cargar factor de escala
        scaleFactor = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getFloat("scalefactor", 1.0f)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.scale(scaleFactor, scaleFactor)

        // Dibujar el fondo completo para que siempre cubra toda la pantalla
        val backgroundPaint = style.background
        val visibleContours = gridPhysics.calculateDrawingContourns(scrollX, scrollY, scaleFactor)

        // Dibujar un fondo grande que cubra toda la pantalla con margen extra para asegurar
        // que no quede espacio gris ni siquiera con el zoom mínimo
        canvas.drawRect(
            0f, 0f,
            (visibleContours.endCol * cellSize).coerceAtLeast(windowWidth / minZoom),
            (visibleContours.endRow * cellSize).coerceAtLeast(windowHeight / minZoom),
            backgroundPaint
        )

        // Dibujar las celdas visibles
        for (x in visibleContours.startCol until visibleContours.endCol) {
            for (y in visibleContours.startRow until visibleContours.endRow) {
                val left = x * cellSize
                val top = y * cellSize
                val right = left + cellSize
                val bottom = top + cellSize

                // The layers are drawn in order: the empty base first, then the cell's own
                // painting, then the border, then the number.
                when (val cellPainting = style.openedEmptyCell) {
                    is StyleElement.PaintType -> { canvas.drawRect(left,top,right,bottom,cellPainting.paint) }
                    is StyleElement.DrawableType -> {canvas.drawBitmap(cellPainting.rotatedDrawable.toBitmap(cellSize.toInt(), cellSize.toInt(), null),left, top,null) }
                }
                when (val cellPainting = gridPhysics.getCellPainting(flags, opened, allBombs, x, y)) {
                    is StyleElement.PaintType -> { canvas.drawRect(left,top,right,bottom,cellPainting.paint) }
                    is StyleElement.DrawableType -> {canvas.drawBitmap(cellPainting.rotatedDrawable.toBitmap(cellSize.toInt(), cellSize.toInt(), null),left, top,null) }
                }
                // The border is inset by half its stroke width so the stroke stays inside the
                // cell.
                if (opened[y][x])canvas.drawRect(left + style.openedCellBorder.strokeWidth / 2, top + style.openedCellBorder.strokeWidth / 2,right - style.openedCellBorder.strokeWidth / 2,bottom - style.openedCellBorder.strokeWidth / 2,style.openedCellBorder)

                if (opened[y][x]) {
                    if(allBombs[y][x] == BombsType.VOID) {
                        // Without a timer array, -1 is passed as the remaining time.
                        val remainingTime = timer?.get(y)?.get(x) ?: -1L
                        val textPainting = gridPhysics.getCellTextPainting(allBombs,x,y,left,top,remainingTime)
                        // Solo dibujar si hay pintura de texto
                        if(textPainting != null) {
                            when (val style = textPainting.styleElement) {
                                is StyleElement.PaintType -> {
                                    canvas.drawText(textPainting.number, textPainting.x, textPainting.y, style.paint)
                                }
                                is StyleElement.DrawableType -> {
                                    canvas.drawBitmap(
                                        style.rotatedDrawable.toBitmap(cellSize.toInt(), cellSize.toInt(),null), left, top,null)
                                }
                            }
                        }
                    }
                }
            }
        }
        gridPhysics.showArrowsIfNeeded(visibleContours)
        gridPhysics.moveButtonsTop(visibleContours)
        canvas.restore()
    }

    fun revealCell(x: Int, y: Int, vibrate: Boolean = false, playSound: Boolean = false) {
        // This bounds check lets the neighbour loop below call in with coordinates off the grid
        // edge.
        if (x < 0 || x >= totalNumCol || y < 0 || y >= totalNumRow) return
        if (flags[y][x] != Flags.VOID || opened[y][x]) {
            // En el modo de minas mixtas, el toque del jugador (con vibración) en una casilla marcada cambia su bandera;
            // el relleno, que no vibra, no cambia nada
            if (settings.typeOfGame == TypeOfGame.MIXED_BOMBS && !isPowerActive && flags[y][x] != Flags.VOID && vibrate) {
                mainApp.vibration.vibrate(25, 5)
                val cell = gridPhysics.setFlagInCellClick(flags[y][x], allBombs[y][x], minesToOpen, doubleMinesToOpen)
                flags[y][x] = cell.flag
                minesToOpen = cell.minesToOpen
                doubleMinesToOpen = cell.doubleMinesToOpen
                correctFlags += cell.correctFlag
                onFlagsChangedListener?.onFlagsChanged(minesToOpen,doubleMinesToOpen)
            }
            return
        }
        // The cell is marked opened before the neighbours are visited. A neighbour's call back
        // into this cell then returns at the opened check, so the flood fill ends.
        opened[y][x] = true
        cellsOpened++
        if (settings.typeOfGame == TypeOfGame.NUMBERS_DISAPPEAR) {
            // Store current time as long
            timer!![y][x] = System.currentTimeMillis()
        }
        if (vibrate) {
            mainApp.vibration.vibrate(25, 2)
        }
        var bomb = false
        // Only an empty cell with no adjacent mines spreads to its eight neighbours. Neighbours
        // that are flagged or already opened stop there.
        if(allBombs[y][x] == BombsType.VOID && gridPhysics.getAdjacentMinesCount(x,y,allBombs) == 0){
            // Abrir celdas adyacentes automáticamente si la celda actual está vacía
            for (i in -1..1) {
                for (j in -1..1) {
                    revealCell(x + i, y + j, false, false)
                }
            }
        }else{
            if(allBombs[y][x] == BombsType.MINE || allBombs[y][x] == BombsType.DOUBLE_MINE){
                // Each mine type has its own remaining count, and only the matching one is
                // decremented.
                if (allBombs[y][x] == BombsType.MINE)minesToOpen--else doubleMinesToOpen--
                onFlagsChangedListener?.onFlagsChanged(minesToOpen,doubleMinesToOpen)
                bomb = true
            }
        }

        // Si isPowerActive es verdadero, reproduce el sonido de poder de descubrimiento y luego lo marca como falso
        if (isPowerActive) {
            if (bomb) minesDiscovered++
            mediaPlayer.playDiscoveryPower()
            isPowerActive = false
        }
        else {
            if (bomb) {
                if (vibrate) {
                    mainApp.vibration.vibrateWithPattern(mainApp.vibration.mineExplosion.pattern,mainApp.vibration.mineExplosion.intensity)
                }
                playerLost = true
            }
            else if(playSound)mediaPlayer.playCell()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Tap and scroll gestures are ignored during a pinch. The scale detector still receives
        // every event.
        if (!scaleDetector.isInProgress) {
            gestureDetector.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP) {
                pressDown = false
                moving = false
            }
        }
        scaleDetector.onTouchEvent(event)
        invalidate()
        // Returning true keeps the rest of the touch stream coming to this view.
        return true
    }

    fun endGame(lost: Boolean) {
        finishedGame = true
        playerLost = lost
        if (lost) mediaPlayer.playBomb() else mediaPlayer.playWin()
        // Listeners registered for "finishedGame" through LocalBroadcastManager learn the game
        // ended. playerLost, set just above, tells them how it ended.
        val intent = Intent("finishedGame")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
