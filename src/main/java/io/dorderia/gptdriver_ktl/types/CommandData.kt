/*
 * Wraps the action groups that a command carries; the list may be null.
 */
package io.dorderia.gptdriver_ktl.types

import com.google.gson.annotations.SerializedName

data class CommandData(
    @SerializedName("actions") val actions: List<WebDriverActionGroup>?
)
