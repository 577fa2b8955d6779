/*
 * Holds one command decoded by Gson: its type, id and data payload, each of which may be null.
 */
package io.dorderia.gptdriver_ktl.types

import com.google.gson.annotations.SerializedName

data class Command(
    @SerializedName("type") val type: String?,
    @SerializedName("id") val id: String?,
    @SerializedName("data") val data: CommandData?
)
