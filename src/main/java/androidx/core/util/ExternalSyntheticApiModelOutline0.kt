/*
 * Gathers static helpers that either cast an untyped object to a newer platform listener or
 * receiver type, or call a platform builder or constructor directly. Each method stands alone,
 * with no shared state and no required call order.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.ImageDecoder
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator

/** Static helpers that wrap casts to and constructors of newer platform API classes. */
object `HalfKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(obj: Any?): ImageDecoder.OnHeaderDecodedListener? {
        // A null argument casts to null, while a non-null object of any other type throws
        // ClassCastException.
        return obj as ImageDecoder.OnHeaderDecodedListener?
    }

    // Same JVM name as the cast above; only the return type differs.
    @JvmStatic
    @JvmName("m")
    fun toOutcomeReceiver(obj: Any?): OutcomeReceiver<*, *>? {
        return obj as OutcomeReceiver<*, *>?
    }

    @JvmStatic
    fun m(textPaint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(textPaint)
    }

    @JvmStatic
    fun m(clipData: ClipData, source: Int): ContentInfo.Builder {
        // Both arguments pass straight through, so any check on source happens inside the platform
        // constructor.
        return ContentInfo.Builder(clipData, source)
    }

    @JvmStatic
    fun m(contentInfo: ContentInfo): ContentInfo.Builder {
        return ContentInfo.Builder(contentInfo)
    }

    @JvmStatic
    fun m(typeMask: Int, interpolator: Interpolator?, durationMillis: Long): WindowInsetsAnimation {
        return WindowInsetsAnimation(typeMask, interpolator, durationMillis)
    }

    /**
     * Takes no arguments and has no effect when called.
     */
    @JvmStatic
    fun m() {
    }
}
