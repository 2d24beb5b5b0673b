/*
 * Renders approximate previews of camera parameter presets on the CPU. downscaleForPreview can
 * shrink a bitmap first. renderPreview then unpacks its ARGB pixels and passes them to
 * applyPresetPixels, which reads the parameter map and runs each pixel through a fixed chain:
 * exposure and white balance, colour version, filter, tone, tint, vibrance, and an optional
 * sharpening pass. Channels stay as floats between stages and become bytes only at the end.
 * computeLumaHistogram separately summarises the brightness of a bitmap or pixel array. The object
 * keeps no state, so its calls need no particular order.
 */
package com.bravovo.cloud

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/**
 * CPU 侧对缩略图做与滤镜/色温/参数相关的**近似**渲染，用于预览。
 */
object XiaomiPresetRenderer {

    fun downscaleForPreview(source: Bitmap, maxDim: Int = 640): Bitmap {
        val w = source.width
        val h = source.height
        // An image already within the limit comes back as the same instance, not a copy, so a
        // caller must not recycle it while still using the original.
        if (w <= maxDim && h <= maxDim) return source
        // The longer side is scaled to exactly maxDim and the aspect ratio is kept, e.g. 4000x3000
        // with maxDim 640 gives scale 0.16 and a 640x480 result.
        val scale = maxDim.toFloat() / maxOf(w, h)
        // Truncation can make a very thin side zero, so each side is floored at one pixel.
        val nw = maxOf(1, (w * scale).toInt())
        val nh = maxOf(1, (h * scale).toInt())
        return Bitmap.createScaledBitmap(source, nw, nh, true)
    }

    fun renderPreview(source: Bitmap, rawParameters: Map<String, String>): Bitmap {
        val w = source.width
        val h = source.height
        // A zero-sized bitmap has no pixels to process and is returned unchanged.
        if (w <= 0 || h <= 0) return source
        val src = IntArray(w * h)
        // getPixels fills the array row by row with packed ARGB ints, which is the layout
        // applyPresetPixels and createBitmap expect.
        source.getPixels(src, 0, w, 0, 0, w, h)
        val out = applyPresetPixels(src, w, h, rawParameters)
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    fun computeLumaHistogram(bitmap: Bitmap, bins: Int = 64): FloatArray {
        val w = bitmap.width
        val h = bitmap.height
        // An empty bitmap yields an all-zero histogram with the requested number of bins.
        if (w <= 0 || h <= 0) return FloatArray(bins)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        return computeLumaHistogram(pixels, bins)
    }

    fun computeLumaHistogram(pixels: IntArray, bins: Int = 64): FloatArray {
        val hist = FloatArray(bins)
        val total = pixels.size
        if (total == 0 || bins <= 0) return hist
        var maxCount = 0f
        // The stride caps the work at about 12000 samples, e.g. 1,200,000 pixels gives stride 100;
        // images under 24000 pixels are read in full.
        val stride = max(1, total / 12000)
        var i = 0
        while (i < total) {
            val p = pixels[i]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            val lum = 0.299f * r + 0.587f * g + 0.114f * b
            // Luma maps linearly onto the bins, e.g. with 64 bins luma 128 gives 128/255*63 ≈
            // 31.6, which truncates to bin 31, and pure white lands in bin 63.
            val bin = ((lum / 255f) * (bins - 1)).toInt().coerceIn(0, bins - 1)
            hist[bin] += 1f
            if (hist[bin] > maxCount) maxCount = hist[bin]
            i += stride
        }
        // Counts are scaled so the fullest bin becomes 1.0 and the others become fractions of it,
        // which makes the result independent of image size and stride.
        if (maxCount > 0f) {
            for (j in hist.indices) hist[j] /= maxCount
        }
        return hist
    }

    fun applyPresetPixels(
        pixels: IntArray,
        w: Int,
        h: Int,
        rawParameters: Map<String, String>,
    ): IntArray {
        val n = pixels.size
        // Every early exit returns a copy, so callers always get an array they can own and never
        // an alias of the input.
        if (n == 0 || w <= 0 || h <= 0) return pixels.copyOf()

        val filterId = rawParameters["pref_camera_shader_coloreffect_key_167"]?.trim().orEmpty()
        val colorTempRaw = rawParameters["pref_camera_whitebalance_key_new"]?.trim()
        // The style sliders are divided by 50, so a slider value of 50 becomes 1.0 and -50 becomes
        // -1.0. Exposure below is used unscaled.
        val tone = (rawParameters["pref_qc_camera_style_tone_key"]?.toFloatOrNull() ?: 0f) / 50f
        val colorTemp = (rawParameters["pref_qc_camera_style_color_temp_key"]?.toFloatOrNull() ?: 0f) / 50f
        val colorTone = (rawParameters["pref_qc_camera_style_color_tone_key"]?.toFloatOrNull() ?: 0f) / 50f
        val vibrance = (rawParameters["pref_qc_camera_style_vibrance_key"]?.toFloatOrNull() ?: 0f) / 50f
        val texture = (rawParameters["pref_qc_camera_style_texture_key"]?.toFloatOrNull() ?: 0f) / 50f
        val exposure = rawParameters["pref_qc_camera_pro_exposure_value_key"]?.toFloatOrNull() ?: 0f
        val colorVersion = rawParameters["pref_camera_cv_type_key"]?.trim().orEmpty()

        // When every setting is neutral, the per-pixel loop is skipped. Texture counts too, so a
        // texture-only change still runs the loop before sharpening.
        val skipGlobal = (filterId.isEmpty() || filterId == XiaomiPresetCatalog.FILTER_NONE_ID) &&
            colorVersion.isEmpty() &&
            XiaomiPresetCatalog.isAutoWhiteBalance(colorTempRaw) &&
            exposure == 0f &&
            tone == 0f && colorTemp == 0f && colorTone == 0f && vibrance == 0f && texture == 0f
        if (skipGlobal) return pixels.copyOf()

        val colorTempLinear = if (XiaomiPresetCatalog.isAutoWhiteBalance(colorTempRaw)) {
            0f
        } else {
            // A manual white balance that is not a number falls back to 5200, which is the neutral
            // point and gives 0.
            val kelvin = colorTempRaw?.toFloatOrNull() ?: 5200f
            ((kelvin - 5200f) / 2200f).coerceIn(-0.6f, 0.6f)
        }
        // Exposure works in stops scaled by 0.45, e.g. exposure 1 gives 2^0.45 ≈ 1.37. The
        // exponent is clamped to ±1.5, so gain stays between about 0.35 and 2.83.
        val expGain = (2.0).pow((exposure * 0.45f).coerceIn(-1.5f, 1.5f).toDouble()).toFloat()

        var cvLift = 0f
        var cvContrast = 0f
        var cvSaturation = 0f
        // Only the values "1" and "0" change the image. Any other non-empty value leaves these at
        // zero, but it still prevents the early skip.
        when (colorVersion) {
            "1" -> {
                cvLift = -0.03f
                cvContrast = 0.10f
                cvSaturation = -0.06f
            }
            "0" -> {
                cvLift = 0.02f
                cvContrast = 0.05f
                cvSaturation = 0.08f
            }
        }

        val out = IntArray(n)
        for (i in 0 until n) {
            val p = pixels[i]
            // ushr keeps the alpha as an unsigned byte, and it is written back unchanged.
            val a = (p ushr 24) and 0xFF
            // Exposure and the white-balance multipliers are applied in one step while unpacking,
            // so later stages may see values above 1.
            var r = ((p shr 16) and 0xFF) / 255f * expGain * (1f + colorTempLinear * 0.22f)
            var g = ((p shr 8) and 0xFF) / 255f * expGain
            var b = (p and 0xFF) / 255f * expGain * (1f - colorTempLinear * 0.24f)

            b = applyContrastAndLift(b, cvContrast, cvLift)
            g = applyContrastAndLift(g, cvContrast, cvLift)
            r = applyContrastAndLift(r, cvContrast, cvLift)

            // Saturation mixes each channel toward or away from the pixel's Rec. 601 luma, e.g.
            // -0.06 keeps 94% of each channel's distance from grey.
            if (cvSaturation != 0f) {
                val lum = 0.299f * r + 0.587f * g + 0.114f * b
                val sat = 1f + cvSaturation
                r = lum + (r - lum) * sat
                g = lum + (g - lum) * sat
                b = lum + (b - lum) * sat
            }

            // FILTER_NONE_ID is treated the same as no filter.
            if (filterId.isNotEmpty() && filterId != XiaomiPresetCatalog.FILTER_NONE_ID) {
                val f = applyXiaomiFilter(filterId, r, g, b)
                r = f[0]
                g = f[1]
                b = f[2]
            }

            if (tone != 0f) {
                // Tone reuses the S-curve at up to 0.45 contrast per slider unit, e.g. slider 50
                // gives k = 0.45.
                val k = tone * 0.45f
                r = applyContrastAndLift(r, k, 0f)
                g = applyContrastAndLift(g, k, 0f)
                b = applyContrastAndLift(b, k, 0f)
            }

            // These are additive shifts, not gains: colorTemp 1.0 adds 0.11 to red and removes
            // 0.12 from blue. colorTone pushes red and blue up against green.
            if (colorTemp != 0f || colorTone != 0f) {
                r += 0.11f * colorTemp + 0.06f * colorTone
                g += -0.09f * colorTone
                b -= 0.12f * colorTemp - 0.05f * colorTone
            }

            if (vibrance != 0f) {
                val lum = 0.299f * r + 0.587f * g + 0.114f * b
                // Slider 50 gives a 1.65 saturation factor. The clamp at 0 means strongly negative
                // values, e.g. -2.0, produce pure grey rather than inverted colour.
                val v = (1f + vibrance * 0.65f).coerceIn(0f, 2f)
                r = lum + (r - lum) * v
                g = lum + (g - lum) * v
                b = lum + (b - lum) * v
            }

            // Channels are clamped to bytes only here. toInt truncates, so 0.999 becomes 254.
            val ri = (r * 255f).toInt().coerceIn(0, 255)
            val gi = (g * 255f).toInt().coerceIn(0, 255)
            val bi = (b * 255f).toInt().coerceIn(0, 255)
            out[i] = (a shl 24) or (ri shl 16) or (gi shl 8) or bi
        }

        // Sharpening needs a full 3x3 neighbourhood, so images smaller than 3 pixels in either
        // direction skip it, as do texture values within ±0.02.
        if (abs(texture) > 0.02f && w >= 3 && h >= 3) {
            return applyUnsharpPass(out, w, h, amount = texture * 0.55f)
        }
        return out
    }

    private fun applyContrastAndLift(v: Float, contrast: Float, lift: Float): Float {
        // Negative values are clamped to 0, but the upper limit is 1.5 so highlights pushed up by
        // exposure survive the curve.
        var x = v.coerceIn(0f, 1.5f)
        if (contrast != 0f) {
            // The curve pivots at mid-grey. 0.5 never moves, and the cubic term is zero at 0 and
            // 1, so those map to -k/2 and 1+k/2.
            val centered = x - 0.5f
            val poly = centered - 4f * centered * centered * centered
            // Example with contrast 0.1 and v = 0.75: centered 0.25, poly 0.1875, and the result
            // is 0.5 + 0.275 + 0.0047 ≈ 0.780.
            x = 0.5f + (1f + contrast) * centered + contrast * 0.25f * poly
        }
        if (lift != 0f) {
            // Lift raises each value by a share of its distance to 1, e.g. lift 0.02 turns 0.5
            // into 0.51. Values at or above 1 are unchanged, and a negative lift darkens instead.
            x += lift * (1f - x).coerceAtLeast(0f)
        }
        return x
    }

    private fun applyXiaomiFilter(id: String, r: Float, g: Float, b: Float): FloatArray {
        var rr = r
        var gg = g
        var bb = b
        // Every filter is built from this one Rec. 601 luma of the incoming pixel, scaling each
        // channel's distance from it before or alongside the curve.
        val luma = 0.299f * rr + 0.587f * gg + 0.114f * bb

        // An id with no matching branch leaves the pixel unchanged.
        when (id) {
            "655411" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 1.24f, 0.14f, 0f)
                gg = applyContrastAndLift(luma + (gg - luma) * 1.22f, 0.14f, 0f)
                bb = applyContrastAndLift(luma + (bb - luma) * 1.24f, 0.14f, 0f)
            }
            "655412" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 0.96f, 0.08f, -0.01f)
                gg = applyContrastAndLift(luma + (gg - luma) * 0.96f, 0.08f, -0.01f)
                bb = applyContrastAndLift(luma + (bb - luma) * 0.94f, 0.08f, -0.01f)
            }
            "655413" -> {
                // This branch and the next output one shared value for all three channels, so the
                // result is monochrome.
                rr = applyContrastAndLift(luma, 0.18f, -0.01f)
                gg = rr
                bb = rr
            }
            "655414" -> {
                rr = applyContrastAndLift(luma, 0.48f, -0.06f)
                gg = rr
                bb = rr
            }
            "655415" -> {
                val y = applyContrastAndLift(luma, 0.14f, 0.02f)
                rr = y + 0.08f
                gg = y + 0.02f
                bb = y - 0.06f
            }
            "655416" -> {
                val y = applyContrastAndLift(luma, 0.16f, 0f)
                rr = y - 0.05f
                gg = y + 0.01f
                bb = y + 0.09f
            }
            "655417" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 1.08f, -0.10f, 0.06f) + 0.04f
                gg = applyContrastAndLift(luma + (gg - luma) * 1.02f, -0.10f, 0.05f)
                bb = applyContrastAndLift(luma + (bb - luma) * 1.10f, -0.10f, 0.06f) + 0.03f
            }
            "655429" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 1.28f, 0.10f, 0.02f)
                gg = applyContrastAndLift(luma + (gg - luma) * 1.26f, 0.10f, 0.02f)
                bb = applyContrastAndLift(luma + (bb - luma) * 1.26f, 0.10f, 0.02f)
            }
            "655433" -> {
                rr = applyContrastAndLift(rr, 0.04f, 0.01f)
                gg = applyContrastAndLift(gg, 0.04f, 0.01f)
                bb = applyContrastAndLift(bb, 0.04f, 0.01f)
            }
            "655436" -> {
                // A pixel counts as warm when red exceeds blue by more than 0.06. Warm pixels get
                // saturation 1.25 and the rest 0.35, while blue always gets 70% of that factor.
                val warm = rr > bb + 0.06f
                val mix = if (warm) 1.25f else 0.35f
                rr = applyContrastAndLift(luma + (rr - luma) * mix, 0.25f, -0.04f) +
                    if (warm) 0.04f else -0.02f
                gg = applyContrastAndLift(luma + (gg - luma) * mix, 0.25f, -0.04f) +
                    if (warm) 0.01f else -0.01f
                bb = applyContrastAndLift(luma + (bb - luma) * (mix * 0.7f), 0.25f, -0.04f) - 0.02f
            }
            "655450" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 0.88f, -0.08f, 0.06f) + 0.02f
                gg = applyContrastAndLift(luma + (gg - luma) * 0.90f, -0.08f, 0.06f) + 0.02f
                bb = applyContrastAndLift(luma + (bb - luma) * 0.94f, -0.08f, 0.06f) + 0.03f
            }
            "655583" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 1.15f, 0.16f, 0f) + 0.08f
                gg = applyContrastAndLift(luma + (gg - luma) * 0.98f, 0.16f, -0.01f) - 0.01f
                bb = applyContrastAndLift(luma + (bb - luma) * 0.90f, 0.16f, -0.02f) - 0.05f
            }
            "655585" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 0.90f, 0.10f, 0.01f) - 0.04f
                gg = applyContrastAndLift(luma + (gg - luma) * 1.06f, 0.10f, 0.02f) + 0.03f
                bb = applyContrastAndLift(luma + (bb - luma) * 1.12f, 0.10f, 0.02f) + 0.06f
            }
            "655443" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 1.16f, 0.24f, -0.02f)
                gg = applyContrastAndLift(luma + (gg - luma) * 1.16f, 0.24f, -0.02f)
                bb = applyContrastAndLift(luma + (bb - luma) * 1.18f, 0.24f, -0.02f)
            }
            "655444" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 0.94f, -0.05f, 0.05f) + 0.03f
                gg = applyContrastAndLift(luma + (gg - luma) * 0.95f, -0.05f, 0.04f) + 0.02f
                bb = applyContrastAndLift(luma + (bb - luma) * 0.90f, -0.05f, 0.04f)
            }
            "655445" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 0.85f, 0.12f, 0.03f) + 0.02f
                gg = applyContrastAndLift(luma + (gg - luma) * 0.92f, 0.12f, 0.03f) + 0.02f
                bb = applyContrastAndLift(luma + (bb - luma) * 0.88f, 0.12f, 0.02f)
            }
            "655446" -> {
                val y = applyContrastAndLift(luma, 0.22f, 0.04f)
                // The output is 72% graded luma mixed with 28% of the original channel, which
                // leaves a little colour.
                rr = y * 0.72f + rr * 0.28f
                gg = y * 0.72f + gg * 0.28f
                bb = y * 0.72f + bb * 0.28f
            }
            "655447" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 0.84f, 0.18f, -0.02f) - 0.02f
                gg = applyContrastAndLift(luma + (gg - luma) * 0.96f, 0.18f, -0.01f) + 0.01f
                bb = applyContrastAndLift(luma + (bb - luma) * 1.14f, 0.18f, 0.02f) + 0.05f
            }
            "655448" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 0.90f, 0.10f, 0.02f) + 0.03f
                gg = applyContrastAndLift(luma + (gg - luma) * 0.95f, 0.10f, 0.02f) + 0.01f
                bb = applyContrastAndLift(luma + (bb - luma) * 1.04f, 0.10f, 0.01f) - 0.02f
            }
            "655449" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 0.82f, 0.14f, 0.03f) + 0.04f
                gg = applyContrastAndLift(luma + (gg - luma) * 0.85f, 0.14f, 0.02f) + 0.02f
                bb = applyContrastAndLift(luma + (bb - luma) * 0.78f, 0.14f, 0.02f) - 0.03f
            }
            "655590" -> {
                rr = applyContrastAndLift(luma + (rr - luma) * 1.18f, 0.22f, -0.02f) * 1.02f
                gg = applyContrastAndLift(luma + (gg - luma) * 1.16f, 0.22f, -0.02f)
                bb = applyContrastAndLift(luma + (bb - luma) * 1.20f, 0.20f, 0.01f)
            }
            "655591" -> {
                // 暗部越多，红/蓝提升越多
                val shadow = 1f - luma
                rr = applyContrastAndLift(luma + (rr - luma) * 0.88f, -0.08f, 0.04f) + 0.01f * shadow
                gg = applyContrastAndLift(luma + (gg - luma) * 0.90f, -0.06f, 0.05f) + 0.02f
                bb = applyContrastAndLift(luma + (bb - luma) * 0.86f, -0.08f, 0.05f) + 0.03f * shadow
            }
        }
        // The array order is red, green, blue, which the caller relies on when unpacking.
        return floatArrayOf(rr, gg, bb)
    }

    private fun applyUnsharpPass(src: IntArray, w: Int, h: Int, amount: Float): IntArray {
        // Reads always come from src and writes go to the copy, so each pixel is sharpened against
        // unsharpened neighbours. The outer one-pixel border keeps its input value.
        val out = src.copyOf()
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val idx = row + x
                val c = src[idx]
                val cr = (c shr 16) and 0xFF
                val cg = (c shr 8) and 0xFF
                val cb = c and 0xFF
                val up = src[idx - w]
                val ur = (up shr 16) and 0xFF
                val ug = (up shr 8) and 0xFF
                val ub = up and 0xFF
                val dn = src[idx + w]
                val dr = (dn shr 16) and 0xFF
                val dg = (dn shr 8) and 0xFF
                val db = dn and 0xFF
                val le = src[idx - 1]
                val lr = (le shr 16) and 0xFF
                val lg = (le shr 8) and 0xFF
                val lb = le and 0xFF
                val ri = src[idx + 1]
                val rr = (ri shr 16) and 0xFF
                val rg = (ri shr 8) and 0xFF
                val rb = ri and 0xFF
                // The blur is the mean of the four edge neighbours, excluding the centre and
                // corners.
                val br = (ur + dr + lr + rr) / 4f
                val bg = (ug + dg + lg + rg) / 4f
                val bb = (ub + db + lb + rb) / 4f
                // Each channel moves away from that mean by amount, e.g. centre 200 with neighbour
                // mean 150 and amount 0.55 gives 227.5, which truncates to 227. A negative amount
                // softens.
                val nr = (cr + (cr - br) * amount).toInt().coerceIn(0, 255)
                val ng = (cg + (cg - bg) * amount).toInt().coerceIn(0, 255)
                val nb = (cb + (cb - bb) * amount).toInt().coerceIn(0, 255)
                // Alpha is masked off the original pixel and kept unchanged.
                out[idx] = (c and 0xFF000000.toInt()) or (nr shl 16) or (ng shl 8) or nb
            }
        }
        return out
    }
}
