/*
 * A single companion helper that masks a phone number for display.
 */
package format

/**
 * Phone number display helpers.
 */
class PhoneUtil {
    companion object {
        /**
         * Masks the middle four digits of an 11-digit number (13800138000 -> 138****8000).
         * Anything else is returned as given.
         */
        fun formatPhone(phone: String): String {
            // isDigit accepts any Unicode digit, not only 0 to 9.
            if (phone.length != 11 || !phone.all { it.isDigit() }) {
                return phone
            }
            return phone.substring(0, 3) + "****" + phone.substring(7)
        }
    }
}
