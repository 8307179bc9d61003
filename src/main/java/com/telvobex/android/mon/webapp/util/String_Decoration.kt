/*
 * Capitalises the first letter of each space-separated word, so "good day" gives "Good Day"; all
 * other letters stay unchanged.
 */
package com.telvobex.android.mon.webapp.util

fun String.getWordCase(): String = split(" ").joinToString(separator = " ") { word ->
        word.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase()
            else it.toString()
        }
    }
