/*
 * A custom LinearLayout that shows one seat at a poker table: player name, balance, avatar, two
 * hole cards, a bet amount with a money icon, and a waiting or dealer marker. Each seat flag is a
 * property whose setter stores a backing field and then redraws, remeasures the bet text, or
 * toggles a child view. initGameState must run after the children are inflated: it caches the
 * child views, wires the avatar click, and resets the seat to the observer state. Until then, the
 * null-checked child calls do nothing. changeGameState reads a match JSON and picks one of the
 * four state methods, and the turn setter starts or stops a countdown that fires a listener.
 */
package mn.ho.nnpoker.activities.Tables

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import mn.ho.nnpoker.R
import mn.ho.nnpoker.components.MyImageView
import mn.ho.nnpoker.components.MyStrokeTextView
import mn.ho.nnpoker.libraries.GameBot
import mn.ho.system.core.OnFireEventListener
import mn.ho.system.helpers.AppHelper
import mn.ho.system.helpers.ResourceHelper

import org.json.JSONObject

class MySeatView : LinearLayout {

    /** Seat Params **/
    private var _seatTag: String? = null
    /**
     * Chooses where onDraw places the bet text and money icon. Any tag outside the when branches
     * draws no bet. The setter only redraws and does not remeasure.
     */
    var seatTag: String?
        get() = _seatTag
        set(value) {
            _seatTag = value
            invalidate()
        }
    private var _seatBetText: String? = null
    /**
     * The setter remeasures width and height with the current paint, then redraws. onDraw shows
     * the bet only while seatIsAvailable is true and the text is non-empty, so assigning "" hides
     * it.
     */
    var seatBetText: String?
        get() = _seatBetText
        set(value) {
            _seatBetText = value
            invalidateTextPaintAndMeasurements()
            invalidate()
        }
    private var _seatBetColor: Int = Color.WHITE
    /**
     * The setter updates the paint but does not request a redraw. canvasDrawText sets the fill
     * color from this value again on every draw anyway.
     */
    var seatBetColor: Int
        get() = _seatBetColor
        set(value) {
            _seatBetColor = value
            invalidateTextPaintAndMeasurements()
        }
    private var _seatBetTextSize: Float = 0f
    /**
     * A value of 0 is replaced in invalidateTextPaintAndMeasurements by mTextFontsize * mDensity,
     * for example 10 * 3 = 30 px. onDraw also uses it as the vertical gap between the text
     * baseline and the top of the money icon.
     */
    var seatBetTextSize: Float
        get() = _seatBetTextSize
        set(value) {
            _seatBetTextSize = value
            invalidateTextPaintAndMeasurements()
        }
    private var _seatIsWinner = false
    var seatIsWinner: Boolean
        get() = _seatIsWinner
        set(value) {
            _seatIsWinner = value
            // Looks up the winner child by id on every assignment instead of using the cached
            // seat_item_winner field, so this works even before initGameState.
            val seat_item_winner = findViewById<View>(R.id.seat_item_winner)
            seat_item_winner.visibility = if (_seatIsWinner) VISIBLE else GONE
            seat_item_winner.invalidate()
            invalidate()
        }
    private var _seatIsDealer = false
    /**
     * Read by onDraw to pick the dealer marker, but only when the seat is not in the waiting
     * state, since the waiting marker takes priority.
     */
    var seatIsDealer: Boolean
        get() = _seatIsDealer
        set(value) {
            _seatIsDealer = value
            invalidate()
        }
    private var _seatIsSmallBlind = false
    var seatIsSmallBlind: Boolean
        get() = _seatIsSmallBlind
        set(value) {
            _seatIsSmallBlind = value
            invalidate()
        }
    private var _seatIsBigBlind = false
    var seatIsBigBlind: Boolean
        get() = _seatIsBigBlind
        set(value) {
            _seatIsBigBlind = value
            invalidate()
        }
    private var _seatHasRightCards = false
    /**
     * Decides which side of the avatar the waiting or dealer marker is drawn on: true puts it left
     * of the view's left edge, false puts it just past the right edge.
     */
    var seatHasRightCards: Boolean
        get() = _seatHasRightCards
        set(value) {
            _seatHasRightCards = value
            invalidate()
        }
    private var _seatIsAvailable = false
    /**
     * Gates bet drawing in onDraw. The playing, waiting and paused states set it to true, and the
     * observer state sets it to false.
     */
    var seatIsAvailable: Boolean
        get() = _seatIsAvailable
        set(value) {
            _seatIsAvailable = value
            invalidate()
        }
    private var _seatIsPaused = false
    var seatIsPaused: Boolean
        get() = _seatIsPaused
        set(value) {
            _seatIsPaused = value
            invalidate()
        }
    private var _isMySeat = false
    /**
     * Passed to MyImageView.start as its second argument when the turn countdown begins.
     */
    var isMySeat: Boolean
        get() = _isMySeat
        set(value) {
            _isMySeat = value
            invalidate()
        }

    /**
     * The listener is fired with this view and a null argument once CountDownLimitSecond seconds
     * pass after startRoundTurnTimer without a stop.
     */
    fun setOnTurnTimeIsOverEvent(event: OnFireEventListener) {
        this.onTurnTimeIsOverEvent = event
    }
    private var onTurnTimeIsOverEvent: OnFireEventListener? = null

    private var _seatStateId = GameBot.state_observer
    /**
     * changeGameState dispatches on this value, and onDraw compares it with GameBot.state_waiting
     * to show the waiting marker. The setter itself only redraws and changes no child visibility.
     */
    var seatStateId: Int
        get() = _seatStateId
        set(value) {
            _seatStateId = value
            invalidate()
        }
    private var _seatIsTurnOn = false
    /**
     * true starts the countdown and false stops it. Setting true again restarts the timer, because
     * startRoundTurnTimer removes any pending callback before posting a new one.
     */
    var seatIsTurnOn: Boolean
        get() = _seatIsTurnOn
        set(value) {
            _seatIsTurnOn = value
            if (_seatIsTurnOn) {
                startRoundTurnTimer()
            } else {
                stopRoundTurnTimer()
            }
            invalidate()
        }
    private var _seatActionFaceState = 0
    /**
     * Sets the avatar's image (foreground) drawable, while changeGameState and
     * changeGameStateObserver set the avatar's background. The border selector therefore sits on
     * top of the picture.
     */
    var seatActionFaceState: Int
        get() = _seatActionFaceState
        set(value) {
            _seatActionFaceState = value
            // 1 selects the dark avatar border
            if (_seatActionFaceState == 1) {
                val bgActionFaceDark = ContextCompat.getDrawable(context, R.drawable.selector_avatar_bordered_bg_dark)
                seat_item_avatar?.setImageDrawable(bgActionFaceDark)
            } else {
                val bgActionFaceWhite = ContextCompat.getDrawable(context, R.drawable.selector_avatar_bordered_bg)
                seat_item_avatar?.setImageDrawable(bgActionFaceWhite)
            }
            invalidate()
        }

    /** Seat Drawing Params **/
    private var seatDrawable: Drawable? = null

    /**
     * Stored from gmatch in changeGameState.
     */
    private var roomId: Int = 0
    private var userId: Int = 0

    /**
     * All three constructors route to init. Views built in code pass null attrs, so every styled
     * attribute falls back to its default.
     */
    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    /**
     * One paint is shared by the outline and fill passes in canvasDrawText, which switch its style
     * and color on each draw.
     */
    private var betTextPaint: TextPaint? = null
    /**
     * Marker, money and card-back bitmaps are loaded from assets once in init and reused on every
     * draw and state change.
     */
    private var gBetMoneyBmp: Bitmap? = null
    private var gSmallButtonBmp: Bitmap? = null
    private var gBigButtonBmp: Bitmap? = null
    private var gDealerButtonBmp: Bitmap? = null
    private var gWaitRoundBmp: Bitmap? = null
    private var gOtherCardsBmp: Bitmap? = null
    private var gOtherCardsEmptyBmp: Bitmap? = null

    /**
     * Filled by invalidateTextPaintAndMeasurements. The height is fontMetrics.bottom, the text's
     * extent below the baseline.
     */
    private var betTextWidth: Float = 0f
    private var betTextHeight: Float = 0f

    private var gIndex: Int = 0
    private var gDefaultSeat: Drawable? = null
    private var gDefaultAvatar: Drawable? = null

    /**
     * These child references stay null until initGameState looks them up.
     */
    private var seat_item_avatar: ImageView? = null
    private var seat_item_action: TextView? = null
    private var seat_item_balance: TextView? = null
    private var seat_item_name: MyStrokeTextView? = null
    private var seat_item_first_card: ImageView? = null
    private var seat_item_last_card: ImageView? = null
    private var seat_item_winner: ImageView? = null

    private var mDrawPaint: Paint? = null
    private var mTextFontsize = 10
    private var mTextDarkColor = Color.WHITE
    /**
     * A starting value that init replaces with the display density before anything is measured.
     */
    private var mDensity = 2f
    private var mContext: Context? = null

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // A ViewGroup does not call onDraw by default. Without this line, the bet text and markers
        // would never be painted.
        setWillNotDraw(false)
        mContext = context

        mDensity = context.resources.displayMetrics.density

        // The bitmaps are decoded here, before the attributes are read, so they exist before any
        // draw.
        gWaitRoundBmp = ResourceHelper.getBitmapFromAssetWithScale("images/desk/desk_waiting.png", context.assets)
        gDealerButtonBmp = ResourceHelper.getBitmapFromAsset("images/desk/desk_dealer.png", context.assets)
        gSmallButtonBmp = ResourceHelper.getBitmapFromAsset("images/desk/desk_sblind.png", context.assets)
        gBigButtonBmp = ResourceHelper.getBitmapFromAsset("images/desk/desk_bblind.png", context.assets)
        gBetMoneyBmp = ResourceHelper.getBitmapFromAsset("images/desk/desk_tugrug.png", context.assets)
        gOtherCardsBmp = ResourceHelper.getBitmapFromAssetWithScale("images/cards/other_cards.png", context.assets, 3f, 3f)
        gOtherCardsEmptyBmp = ResourceHelper.getBitmapFromAssetWithScale("images/cards/other_cards_empty.png", context.assets, 3f, 3f)

        // Load attributes
        val attributes = context.obtainStyledAttributes(
                attrs, R.styleable.MySeatView, defStyle, 0)

        _seatTag = attributes.getString(R.styleable.MySeatView_seatTag)
        _seatBetText = attributes.getString(R.styleable.MySeatView_seatBetText)
        // Each fallback is the property's current value, so a missing attribute keeps the field
        // initializer, such as WHITE or 0f.
        _seatBetColor = attributes.getColor(R.styleable.MySeatView_seatBetColor, seatBetColor)
        // Use getDimensionPixelSize or getDimensionPixelOffset when dealing with
        // values that should fall on pixel boundaries.
        _seatBetTextSize = attributes.getDimension(R.styleable.MySeatView_seatBetTextSize, seatBetTextSize)

        _seatIsWinner = attributes.getBoolean(R.styleable.MySeatView_seatIsWinner, seatIsWinner)
        _seatIsDealer = attributes.getBoolean(R.styleable.MySeatView_seatIsDealer, seatIsDealer)
        _seatHasRightCards = attributes.getBoolean(R.styleable.MySeatView_seatHasRightCards, seatHasRightCards)

        if (attributes.hasValue(R.styleable.MySeatView_seatDrawable)) {
            seatDrawable = attributes.getDrawable(
                    R.styleable.MySeatView_seatDrawable)
            // Registering the view as the drawable's callback lets the drawable ask this view to
            // redraw.
            seatDrawable?.callback = this
        }

        // The TypedArray must be recycled after use, so every attribute read has to happen before
        // this line.
        attributes.recycle()

        // Set up a default TextPaint bet for the button font.
        betTextPaint = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.LEFT
        }

        mDrawPaint = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            color = ResourcesCompat.getColor(this@MySeatView.resources, R.color.colorGreen, null)
        }

        mTextDarkColor = ResourcesCompat.getColor(this@MySeatView.resources, R.color.colorBlackTrans, null)

        // Runs once so the text size is non-zero and the bet is measured before the first onDraw.
        invalidateTextPaintAndMeasurements()
    }

    /**
     * When the size is 0, assigning it through the setter calls this method again. The inner call
     * sees a non-zero size and finishes, and then the outer call continues with the same values.
     */
    private fun invalidateTextPaintAndMeasurements() {
        //fix text size if 0dp
        if (seatBetTextSize == 0.0f) seatBetTextSize = mTextFontsize * mDensity

        betTextPaint?.apply {
            // The stroke is twice the density plus 0.5, for example 2 * 2 + 0.5 = 4.5 px at
            // density 2. It sets the outline thickness.
            val stroke = (mDensity * 2 + 0.5).toFloat()
            strokeJoin = Paint.Join.ROUND
            strokeMiter = stroke
            strokeWidth = stroke
            textSize = seatBetTextSize
            color = seatBetColor
            betTextWidth = measureText(seatBetText ?: "")
            betTextHeight = fontMetrics.bottom
        }
    }

    /**
     * Draws bet on top of the text view.
     * @param canvas
     */
    private fun canvasDrawText(canvas: Canvas, x: Float, y: Float) {

        // Shifts the text 1 dp right of the given anchor.
        val xText = x + 1 * mDensity

        val text = seatBetText

        // Paints the dark stroke first and the colored fill on top, which leaves an outline around
        // the text. Reversing the order would let the outline cover the fill.
        betTextPaint?.apply {
            style = Paint.Style.STROKE
            color = mTextDarkColor
            canvas.drawText(text, xText, y, this)
            style = Paint.Style.FILL
            color = seatBetColor
            canvas.drawText(text, xText, y, this)
        }
    }

    /**
     * Draws the seat onto the canvas.
     * @param canvas
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (seatIsAvailable && seatBetText!!.isNotEmpty()) {
            // These sizes scale with density and are rounded by +0.5. At density 2 they give blur
            // 6.5, icon size 26.5 and icon offset 30.5 px.
            val circleBlur = (mDensity * 3 + 0.5).toFloat()
            val circleSize = (mDensity * 13 + 0.5).toFloat()
            val circleOffset = (mDensity * 15 + 0.5).toFloat()

            // Each tag sets the text baseline (tx, ty), which may lie outside the view (negative
            // or beyond width and height). The square money icon of side circleSize is then placed
            // circleOffset left of tx, with its top at ty - seatBetTextSize. For SB with width 200
            // at density 2 and text size 20: tx = 180, ty = -6.5, and the icon spans 149.5..176 by
            // -26.5..0.
            when (seatTag) {
                "SB" -> {
                    val tx = width.toFloat() - width/10
                    val ty = -1 * circleBlur
                    canvasDrawText(canvas, tx, ty)
                    val r = RectF(tx - circleOffset, ty - seatBetTextSize, tx - circleOffset + circleSize, ty - seatBetTextSize + circleSize)
                    canvas.drawBitmap(gBetMoneyBmp, null, r, null)
                }
                "BB" -> {
                    // width + width/10 uses integer division, so a width of 205 gives 205 + 20 =
                    // 225.
                    val tx = width + width/10
                    val ty = (height/3).toFloat()
                    canvasDrawText(canvas, tx.toFloat(), ty)
                    val r = RectF(tx - circleOffset, ty - seatBetTextSize, tx - circleOffset + circleSize, ty - seatBetTextSize + circleSize)
                    canvas.drawBitmap(gBetMoneyBmp, null, r, null)
                }
                "BTN" -> {
                    val tx = (width/6).toFloat()
                    val ty = -1 * circleBlur
                    canvasDrawText(canvas, tx, ty)
                    val r = RectF(tx - circleOffset, ty - seatBetTextSize, tx - circleOffset + circleSize, ty - seatBetTextSize + circleSize)
                    canvas.drawBitmap(gBetMoneyBmp, null, r, null)
                }
                "UTG" -> {
                    val tx = width + width/10
                    val ty = height.toFloat() - height/10
                    canvasDrawText(canvas, tx.toFloat(), ty)
                    val r = RectF(tx - circleOffset, ty - seatBetTextSize, tx - circleOffset + circleSize, ty - seatBetTextSize + circleSize)
                    canvas.drawBitmap(gBetMoneyBmp, null, r, null)
                }
                "UTG1" -> {
                    val tx = (width/2).toFloat() + width/10
                    val ty = height + seatBetTextSize
                    canvasDrawText(canvas, tx, ty)
                    val r = RectF(tx - circleOffset, ty - seatBetTextSize, tx - circleOffset + circleSize, ty - seatBetTextSize + circleSize)
                    canvas.drawBitmap(gBetMoneyBmp, null, r, null)
                }
                "UTG2" -> {
                    val tx = (width/10).toFloat()
                    val ty = height + seatBetTextSize
                    canvasDrawText(canvas, tx, ty)
                    val r = RectF(tx - circleOffset, ty - seatBetTextSize, tx - circleOffset + circleSize, ty - seatBetTextSize + circleSize)
                    canvas.drawBitmap(gBetMoneyBmp, null, r, null)
                }
                "HJ" -> {
                    // A negative x places the bet left of the seat. A width of 200 gives -(100 -
                    // 20) = -80.
                    val tx = -1 * ((width/2).toFloat() - width/10)
                    val ty = (height/3).toFloat()
                    canvasDrawText(canvas, tx, ty)
                    val r = RectF(tx - circleOffset, ty - seatBetTextSize, tx - circleOffset + circleSize, ty - seatBetTextSize + circleSize)
                    canvas.drawBitmap(gBetMoneyBmp, null, r, null)
                }
                "LJ" -> {
                    val tx = -1 * ((width/2).toFloat() - width/10)
                    val ty = height.toFloat() - height/10
                    canvasDrawText(canvas, tx, ty)
                    val r = RectF(tx - circleOffset, ty - seatBetTextSize, tx - circleOffset + circleSize, ty - seatBetTextSize + circleSize)
                    canvas.drawBitmap(gBetMoneyBmp, null, r, null)
                }
                "CO" -> {
                    val tx = -1 * (width/10).toFloat()
                    val ty = -1f * circleBlur
                    canvasDrawText(canvas, tx, ty)
                    val r = RectF(tx - circleOffset, ty - seatBetTextSize, tx - circleOffset + circleSize, ty - seatBetTextSize + circleSize)
                    canvas.drawBitmap(gBetMoneyBmp, null, r, null)
                }
            }
        }

        // Draw the waiting or dealer marker next to the avatar
        if (null != seat_item_avatar) {
            // The marker's square side (ro) and its horizontal offsets come from AppHelper.getPx
            // with 25, 15 and 10.
            val ro = AppHelper.getPx(resources, 25)
            val ro_offset = AppHelper.getPx(resources, 15)
            val small_offset = AppHelper.getPx(resources, 10)

            // The waiting state wins over the dealer flag. When neither applies, no marker is
            // drawn.
            val readyBmp = if(seatStateId == GameBot.state_waiting) { gWaitRoundBmp } else if (seatIsDealer) { gDealerButtonBmp } else null
            readyBmp?.let {
                if (seatHasRightCards) {
                    // The marker's top sits getPx(30) above the avatar's bottom. In this branch it
                    // starts ro_offset left of the view and spans ro.
                    val dst = Rect(-ro_offset, seat_item_avatar!!.height - AppHelper.getPx(resources, 30), -ro_offset + ro, seat_item_avatar!!.height - AppHelper.getPx(resources, 30) + ro)
                    canvas.drawBitmap(it, null, dst, null)
                } else {
                    // This rectangle starts small_offset inside the right edge and ends ro_offset
                    // past it.
                    val dst = Rect(width - small_offset, seat_item_avatar!!.height - AppHelper.getPx(resources, 30), width + ro_offset, seat_item_avatar!!.height - AppHelper.getPx(resources, 30) + ro)
                    canvas.drawBitmap(it, null, dst, null)
                }
            }
        }
    }

    /**
     * The listener receives the clicked view and this seat's index from the avatar click set up in
     * initGameState.
     */
    fun setOnClickToSeatEvent(event: OnFireEventListener) {
        this.onClickToSeatEvent = event
    }
    private var onClickToSeatEvent: OnFireEventListener? = null

    /**
     * Caches the child views, remembers the default seat and avatar drawables, and attaches the
     * avatar click. It must run after the layout children exist and before changeGameState, whose
     * child updates otherwise do nothing.
     */
    fun initGameState(index: Int, png_seatDrawable: Drawable, png_avatarDrawable: Drawable)
    {
        gIndex = index
        gDefaultSeat = png_seatDrawable
        gDefaultAvatar = png_avatarDrawable

        seat_item_avatar = findViewById<ImageView>(R.id.seat_item_avatar)
        seat_item_action = findViewById<TextView>(R.id.seat_item_action)
        seat_item_winner = findViewById<ImageView>(R.id.seat_item_winner)

        seat_item_balance = findViewById<TextView>(R.id.seat_item_balance)
        seat_item_name = findViewById<MyStrokeTextView>(R.id.seat_item_name)
        seat_item_first_card = findViewById<ImageView>(R.id.seat_item_first_card)
        seat_item_last_card = findViewById<ImageView>(R.id.seat_item_last_card)

        seat_item_avatar?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The listener is read at click time, so setOnClickToSeatEvent may be called
                // before or after this method.
                if(onClickToSeatEvent!=null) {
                    onClickToSeatEvent?.onFire(v, index)
                }
            }
        })

        // Every seat starts as an observer, which also puts gDefaultSeat on the avatar background.
        changeGameStateObserver()
    }
     //change game state
    fun changeGameState(name: String, avatar: String, gmatch: JSONObject) {
        // JSONObject.getInt throws JSONException when room_id, user_id, state_id or user_balance
        // is missing or not numeric, and nothing here catches it.
        this.roomId = gmatch.getInt("room_id")
        this.userId = gmatch.getInt("user_id")
        this.seatStateId = gmatch.getInt("state_id")

        if(!AppHelper.isEmpty(avatar)) {
            // Opens assets/avatars/<avatar> and decodes it, and use closes the stream.
            // AssetManager.open throws when the asset does not exist.
            seat_item_avatar?.let {
                it.background = mContext?.assets?.open("avatars/" + avatar)?.use { s -> Drawable.createFromStream(s, null) }
            }
        } else {
            seat_item_avatar?.let {
                it.background = gDefaultAvatar
            }
        }

        seat_item_name?.text = name
        seat_item_balance?.text = AppHelper.formatMoney(gmatch.getInt("user_balance"))

        // An unlisted state id runs none of the state methods, so the children keep their previous
        // visibility.
        when(this.seatStateId) {
            GameBot.state_observer -> {
                changeGameStateObserver()
            }
            GameBot.state_waiting -> {
                changeGameStateWaiting()
            }
            GameBot.state_playing -> {
                changeGameStatePlaying()
            }
            GameBot.state_paused -> {
                changeGameStatePaused()
            }
        }
    }

    /**
     * Matches the waiting state except that seatIsPaused becomes true. It shows empty card images
     * and clears the dealer, winner and bet.
     */
    fun changeGameStatePaused() {
        seat_item_action?.visibility = TextView.GONE
        seat_item_name?.visibility = TextView.VISIBLE
        seat_item_balance?.visibility = TextView.VISIBLE
        seat_item_first_card?.visibility = ImageView.VISIBLE
        seat_item_last_card?.visibility = ImageView.VISIBLE

        seat_item_first_card?.setImageBitmap(gOtherCardsEmptyBmp)
        seat_item_last_card?.setImageBitmap(gOtherCardsEmptyBmp)

        seatIsDealer = false
        seatIsWinner = false
        seatBetText = ""
        seatIsAvailable = true
        seatIsPaused = true

        invalidate()
    }

    /**
     * Only sets visibility and flags. Card images, bet text and the dealer flag from earlier calls
     * are kept.
     */
    fun changeGameStatePlaying() {
        seat_item_action?.visibility = TextView.VISIBLE
        seat_item_name?.visibility = TextView.VISIBLE
        seat_item_balance?.visibility = TextView.VISIBLE
        seat_item_first_card?.visibility = ImageView.VISIBLE
        seat_item_last_card?.visibility = ImageView.VISIBLE

        seatIsAvailable = true
        seatIsPaused = false

        invalidate()
    }

    fun changeGameStateWaiting() {
        seat_item_action?.visibility = TextView.GONE
        seat_item_name?.visibility = TextView.VISIBLE
        seat_item_balance?.visibility = TextView.VISIBLE
        seat_item_first_card?.visibility = ImageView.VISIBLE
        seat_item_last_card?.visibility = ImageView.VISIBLE

        seat_item_first_card?.setImageBitmap(gOtherCardsEmptyBmp)
        seat_item_last_card?.setImageBitmap(gOtherCardsEmptyBmp)

        seatIsDealer = false
        seatIsWinner = false
        seatBetText = ""
        seatIsAvailable = true
        seatIsPaused = false

        invalidate()
    }

    /**
     * Hides every child and makes the seat unavailable, so onDraw draws no bet. The state id is
     * set through its setter, so the waiting marker also disappears.
     */
    fun changeGameStateObserver() {

        seatStateId = GameBot.state_observer
        seat_item_avatar?.background = gDefaultSeat
        seat_item_action?.visibility = TextView.GONE
        seat_item_name?.visibility = TextView.GONE
        seat_item_balance?.visibility = TextView.GONE
        seat_item_first_card?.visibility = ImageView.GONE
        seat_item_last_card?.visibility = ImageView.GONE

        seatIsDealer = false
        seatIsWinner = false
        seatBetText = ""
        seatIsAvailable = false
        seatIsPaused = false

        invalidate()
    }

    /**
     * For the own seat (iam), loads the named card face into slot 1 (first) or any other index
     * (last). visible adds 2 px padding and a border, and otherwise round_end dims the card with a
     * color filter. A border or filter set here remains until the other branch clears it. For
     * other players, it shows a card back in the first slot and the empty image in the last.
     */
    fun setPlayerHandCards(card_index: Int, card_name: String, iam: Boolean, visible: Boolean, round_end: Boolean) {

        if(iam) {
            val bmp_card_name = "images/cards/card_" + card_name + ".png"
            val bmp = ResourceHelper.getBitmapFromAssetWithScale(bmp_card_name, context.assets, 3f, 3f)

            if(card_index==1) {
                seat_item_first_card?.setImageBitmap(bmp)

                if(visible) {
                    seat_item_first_card!!.setPadding(2, 2, 2, 2)
                    seat_item_first_card!!.setBackgroundResource(R.drawable.card_border)
                } else if (round_end){
                    seat_item_first_card!!.setColorFilter(ContextCompat.getColor(context, R.color.blackTrans), PorterDuff.Mode.SRC_ATOP)
                }
            } else {
                seat_item_last_card?.setImageBitmap(bmp)

                if(visible) {
                    seat_item_last_card!!.setPadding(2, 2, 2, 2)
                    seat_item_last_card!!.setBackgroundResource(R.drawable.card_border)
                } else if (round_end){
                    seat_item_last_card!!.setColorFilter(ContextCompat.getColor(context, R.color.blackTrans), PorterDuff.Mode.SRC_ATOP)
                }
            }
        } else {
            seat_item_first_card?.setImageBitmap(gOtherCardsBmp)
            seat_item_last_card?.setImageBitmap(gOtherCardsEmptyBmp)

            // Border
            seat_item_first_card?.setBackgroundResource(0)
            seat_item_last_card?.setBackgroundResource(0)

            // Color Filter
            seat_item_first_card?.setColorFilter(0)
            seat_item_last_card?.setColorFilter(0)
        }
    }

    /**
     * Swaps in the named card face only. Padding, border and color filter stay unchanged. Index 1
     * targets the first card and any other index the last.
     */
    fun visibleRequestedCards(card_index: Int, card_name: String) {
        val bmp_card_name = "images/cards/card_" + card_name + ".png"
        val bmp = ResourceHelper.getBitmapFromAssetWithScale(bmp_card_name, context.assets, 3f, 3f)

        if(card_index==1){
            seat_item_first_card?.setImageBitmap(bmp)
        } else {
            seat_item_last_card?.setImageBitmap(bmp)
        }
    }

    fun setUserBalanceAndBetValue(user_balance: Int, bet: Int, action: String = "")
    {
        // A reported bet ends the current turn, so the countdown stops before the new values are
        // shown and the turn listener cannot fire.
        stopRoundTurnTimer()

        // A bet of 0 or less clears the text, and onDraw then skips the bet. Either assignment
        // remeasures and redraws through the setter.
        if(bet > 0) {
            seatBetText = AppHelper.formatMoney(bet)
        }
        else {
            seatBetText = ""
        }

        seat_item_action?.text = action
        seat_item_balance?.text = AppHelper.formatMoney(user_balance)

        seat_item_balance?.invalidate()
    }

    // Fires onTurnTimeIsOverEvent when the turn countdown runs out; stopRoundTurnTimer ends the
    // countdown without firing.
    private val turnTimeIsOver = Runnable { onTurnTimeIsOverEvent?.onFire(this, null) }

    /**
     * Removes the pending timeout so the turn listener cannot fire, and stops the avatar countdown
     * when the avatar is a MyImageView.
     */
    fun stopRoundTurnTimer() {
        removeCallbacks(turnTimeIsOver)
        if(seat_item_avatar is MyImageView) {
            (seat_item_avatar as MyImageView).stop()
        }
    }

    /**
     * Does nothing unless the avatar is a MyImageView, in which case the turn listener never
     * fires. Removing before posting keeps only one timeout pending. The delay is 15 * 1000 =
     * 15000 ms.
     */
    fun startRoundTurnTimer() {
        if(seat_item_avatar is MyImageView) {
            (seat_item_avatar as MyImageView).start(CountDownLimitSecond, _isMySeat)
            removeCallbacks(turnTimeIsOver)
            postDelayed(turnTimeIsOver, CountDownLimitSecond * 1000)
        }
    }

    companion object {
        /**
         * In seconds. The same value drives both the avatar countdown and the delay before
         * turnTimeIsOver runs.
         */
        val CountDownLimitSecond = 15L
    }

}
