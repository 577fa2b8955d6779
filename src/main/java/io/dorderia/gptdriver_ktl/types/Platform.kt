/*
 * Names the target platforms; Android_Compose is a separate entry from plain Android.
 */
package io.dorderia.gptdriver_ktl.types

enum class Platform {
    Android,
    Android_Compose,
    iOS
}
