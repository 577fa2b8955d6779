package io.dorderia.gptdriver_ktl

/**
 * File-private, so only code in GptDriver.kt can use these constants.
 */
private const val TAG = "GptDriver"

private const val GPT_DRIVER_BASE_URL = "https://api.testservice.example"
