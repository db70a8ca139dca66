/*
 * accountType reads tmsi on each access, so the two never differ.
 */
package model

/**
 * The signed-in user. The account type is the tmsi the page sends.
 */
data class UserProfile(val userId: String, val name: String, val phone: String, val tmsi: String) {
    val accountType: String get() = tmsi
}
