/*
 * Carries the pointerType setting of an action group as a nullable string.
 */
package io.dorderia.gptdriver_ktl.types

import com.google.gson.annotations.SerializedName

data class WebDriverPointerParameters(
    @SerializedName("pointerType") val pointerType: String?
)
