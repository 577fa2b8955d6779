/*
 * One action step in WebDriver form: a type plus optional duration, x/y, button, origin and value;
 * only duration defaults to zero, and the rest default to null.
 */
package io.dorderia.gptdriver_ktl.types

import com.google.gson.annotations.SerializedName

data class WebDriverActionItem(
    @SerializedName("type") val type: String?,
    @SerializedName("duration") val duration: Long? = 0,
    @SerializedName("x") val x: Double? = null,
    @SerializedName("y") val y: Double? = null,
    @SerializedName("button") val button: Int? = null,
    @SerializedName("origin") val origin: String? = null,
    @SerializedName("value") val value: String? = null
)
