/*
 * Mirrors a WebDriver action source: its type and id, its pointer parameters, and then the ordered
 * action items it runs.
 */
package io.dorderia.gptdriver_ktl.types

import com.google.gson.annotations.SerializedName

data class WebDriverActionGroup(
    @SerializedName("type") val type: String?,
    @SerializedName("id") val id: String?,
    @SerializedName("parameters") val parameters: WebDriverPointerParameters?,
    @SerializedName("actions") val actions: List<WebDriverActionItem>?
)
