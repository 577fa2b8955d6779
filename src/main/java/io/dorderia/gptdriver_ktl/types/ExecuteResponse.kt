/*
 * Shape of an execute reply: a status, structured commands, and gptCommands kept as plain strings.
 */
package io.dorderia.gptdriver_ktl.types

import com.google.gson.annotations.SerializedName

data class ExecuteResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("commands") val commands: List<Command>?,
    @SerializedName("gptCommands") val gptCommands: List<String>?
)
