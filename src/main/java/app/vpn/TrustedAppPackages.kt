/*
 * A fixed, ordered list of package names; the service tests expect the installed ones, in this
 * order, to bypass the tunnel.
 */
package app.vpn

/**
 * Built-in bypass list, used when no verified policy is stored: the bank apps.
 */
object TrustedAppPackages {
    val packages: List<String> = listOf(
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.raiffeisennews",
    )
}
