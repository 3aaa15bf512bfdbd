/*
 * Converts loosely typed property values into Boolean, String, Float, Double and a playable URL,
 * returning the given default for null or unsupported types.
 */
package uts.sdk.modules.ppVideoPlayer

/**
 * 把 Weex 传入的属性值（Boolean/Number/String 等）统一解析为所需类型。
 */
internal object PpWeexProps {
    fun asBool(v: Any?, d: Boolean = false): Boolean {
        if (v == null) return d
        if (v is Boolean) return v
        // Truncates to Int first, so 0.5 gives false.
        if (v is Number) return v.toInt() != 0
        if (v is String) {
            // Any other string, including "false" and "", gives false rather than the default.
            return when (v.trim().lowercase()) {
                "true", "1", "yes" -> true
                else -> false
            }
        }
        return d
    }

    fun asString(v: Any?): String = v?.toString() ?: ""

    fun asFloat(v: Any?, d: Float = 1f): Float {
        return when (v) {
            null -> d
            is Number -> {
                val f = v.toFloat()
                // Zero and negative values fall back to the default, for example -1 or "0" gives
                // 1f.
                if (f > 0f) f else d
            }
            is String -> {
                val x = v.toFloatOrNull()
                if (x == null || x <= 0f) d else x
            }
            else -> d
        }
    }

    fun asDouble(v: Any?, d: Double = 0.0): Double {
        return when (v) {
            null -> d
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull() ?: d
            else -> d
        }
    }

    /**
     * 以 `/` 开头的绝对路径转为 `file://`；其余原样返回。
     */
    fun asPlayUrl(v: Any?): String {
        val s = asString(v).trim()
        if (s.isEmpty()) return s
        if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file://") || s.startsWith("content://")) {
            return s
        }
        if (s.startsWith("/")) return "file://$s"
        return s
    }
}
