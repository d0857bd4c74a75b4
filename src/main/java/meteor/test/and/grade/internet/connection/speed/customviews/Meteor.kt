package meteor.test.and.grade.internet.connection.speed.customviews

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * A streak that runs along the view's longer side, fading from [gradientColor] at its tail to
 * [color] at its head; value / maxValue sets its length.
 */
class Meteor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var color: Int = Color.WHITE
        set(v) { field = v; invalidate() }
    var gradientColor: Int = Color.WHITE
        set(v) { field = v; invalidate() }
    var value: Int = 1
        set(v) { field = v; invalidate() }
    var maxValue: Int = 1
        set(v) { field = v; invalidate() }
    var colorAnimationTime: Int = 300

    private var phase = 0f
    private var runAnimator: ValueAnimator? = null
    private var colorAnimator: ValueAnimator? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    val isRunning: Boolean
        get() = runAnimator?.isRunning == true

    fun startAnimation() {
        if (isRunning) return
        runAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun stopAnimation() {
        runAnimator?.cancel()
        runAnimator = null
        phase = 0f
        invalidate()
    }

    /**
     * Fades both ends of the streak to [newColor] over colorAnimationTime.
     */
    fun changeColor(newColor: Int) {
        colorAnimator?.cancel()
        if (newColor == color && newColor == gradientColor) return
        colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), color, newColor).apply {
            duration = colorAnimationTime.toLong()
            addUpdateListener {
                color = it.animatedValue as Int
                gradientColor = color
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val horizontal = width >= height
        val length = (if (horizontal) width else height).toFloat()
        val thickness = (if (horizontal) height else width).toFloat()
        if (length <= 0f || thickness <= 0f) return
        val fraction = if (maxValue > 0) (value.toFloat() / maxValue).coerceIn(0.3f, 1f) else 1f
        val streak = length * fraction
        val head = streak + (length - streak) * phase
        val tail = head - streak
        val tailColor = gradientColor and 0x00FFFFFF
        paint.strokeWidth = thickness / 2f
        val mid = thickness / 2f
        if (horizontal) {
            paint.shader = LinearGradient(tail, mid, head, mid, tailColor, color, Shader.TileMode.CLAMP)
            canvas.drawLine(tail + mid, mid, head - mid, mid, paint)
        } else {
            paint.shader = LinearGradient(mid, tail, mid, head, tailColor, color, Shader.TileMode.CLAMP)
            canvas.drawLine(mid, tail + mid, mid, head - mid, paint)
        }
    }
}
