package com.elsavik.link.motion

import android.widget.EditText

import org.json.JSONObject

/**
 * Reads an edittext and validates it against the schema: trimmed text,
 * and for integer keys an int within [min, max] (throws otherwise). Other
 * keys pass through unvalidated.
 */
private class ValidatedInputProvider(
    private val input: EditText,
    private val integer: Boolean,
    private val schema: JSONObject,
    private val key: String
) : () -> String {
    override fun invoke(): String {
        // Trimmed before parsing, so " 42 " passes as "42", and that trimmed text is returned.
        val value = input.text.toString().trim()
        if (integer) {
            val n = value.toIntOrNull()
            // Bounds are inclusive; non-numeric text also throws here.
            if (n == null || n < schema.getInt("min") || n > schema.getInt("max")) {
                throw IllegalArgumentException(
                    "$key: expected a value between ${schema.getInt("min")} and ${schema.getInt("max")}"
                )
            }
        }
        return value
    }
}
