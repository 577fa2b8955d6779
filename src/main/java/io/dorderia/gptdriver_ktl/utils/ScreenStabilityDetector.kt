package io.dorderia.gptdriver_ktl.utils

/** TAG for logs of this class */
private const val TAG = "ScreenStabilityDetector"
