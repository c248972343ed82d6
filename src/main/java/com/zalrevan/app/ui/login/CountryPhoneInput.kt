/*
 * Turns the sign-up phone field into a full international number. The country is chosen from a
 * short list through the field's start icon (Brasil by default) and shown as the field's prefix;
 * a number typed with a leading + is taken as already international. value() returns the digits
 * with the country code, or shows what is wrong on the field and returns null.
 */
package com.zalrevan.app.ui.login

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class CountryPhoneInput(private val activity: Activity, private val input: TextInputEditText) {
    private class Country(val name: String, val code: String, val national: IntRange)

    private val countries = listOf(
        Country("Brasil", "55", 10..11),
        Country("Portugal", "351", 9..9),
        Country("Estados Unidos", "1", 10..10),
        Country("Argentina", "54", 10..11),
        Country("Paraguai", "595", 9..9),
        Country("Uruguai", "598", 8..8),
    )
    private var country = countries[0]

    // The TextInputLayout is an ancestor of the edit text, not always its direct parent.
    private val layout: TextInputLayout? = generateSequence(input.parent) { it.parent }
        .filterIsInstance<TextInputLayout>().firstOrNull()

    init {
        layout?.setStartIconDrawable(android.R.drawable.ic_menu_mapmode)
        layout?.setStartIconOnClickListener { pick() }
        show()
    }

    private fun show() {
        layout?.prefixText = "+${country.code} "
        layout?.startIconContentDescription = "País: ${country.name}"
    }

    private fun pick() {
        AlertDialog.Builder(activity)
            .setTitle("País do celular")
            .setItems(countries.map { "${it.name} (+${it.code})" }.toTypedArray()) { _, which ->
                country = countries[which]
                show()
            }
            .show()
    }

    fun value(): String? {
        val raw = input.text?.toString()?.trim().orEmpty()
        val digits = raw.filter(Char::isDigit)
        val error = when {
            raw.isEmpty() -> "Informe o celular com DDD."
            raw.any { !it.isDigit() && it !in " ()-.+" } -> "Use apenas números no celular."
            raw.startsWith("+") && digits.length !in 8..15 -> "Confira o número completo com o código do país."
            !raw.startsWith("+") && digits.trimStart('0').length !in country.national ->
                "Número inválido para ${country.name}: confira o DDD e o número."
            else -> null
        }
        layout?.error = error
        if (layout == null) input.error = error
        if (error != null) {
            input.requestFocus()
            return null
        }
        return if (raw.startsWith("+")) digits else country.code + digits.trimStart('0')
    }
}
