/*
 * Converts money between BigDecimal, double and the long fixed-point units used for storage, reads
 * typed amounts with k/m/b/t suffixes, and formats a short display string. Units are the amount
 * times 10^SCALE, so 1.5 is stored as 15000. toUnits and fromUnits undo each other for any amount
 * with at most four decimals. parse caps its result at MAX, so anything it returns fits toUnits.
 */
package com.jp.economy.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Converts between double or BigDecimal amounts and the money the plugin stores, which is kept
 * as 4-decimal fixed-point units inside a long.
 */
public final class Money {

    public static final int SCALE = 4;
    /**
     * 10^4 = 10000, the number of units in one whole currency.
     */
    private static final BigDecimal FACTOR = BigDecimal.TEN.pow(SCALE);

    /** The largest amount the 64-bit unit representation can hold, in whole currency. */
    public static final BigDecimal MAX = BigDecimal.valueOf(Long.MAX_VALUE)
            .divide(FACTOR, 0, RoundingMode.DOWN);

    /** Largest decimal scale accepted in a typed amount. */
    private static final int MAX_TYPED_SCALE = 64;

    private Money() {}

    public static long toUnits(BigDecimal amount) {
        // HALF_UP at the fourth decimal, so 0.00005 becomes 1 unit. longValueExact throws
        // ArithmeticException instead of wrapping when the result does not fit a long.
        return amount.setScale(SCALE, RoundingMode.HALF_UP).movePointRight(SCALE).longValueExact();
    }

    public static BigDecimal fromUnits(long units) {
        return BigDecimal.valueOf(units, SCALE);
    }

    /** Double to money by way of BigDecimal.valueOf, so 0.1 stays 0.1 instead of 0.1000000000001. */
    public static BigDecimal of(double amount) {
        // NaN and infinities become zero instead of reaching BigDecimal.valueOf, which would throw
        // on them.
        return Double.isNaN(amount) || Double.isInfinite(amount)
                ? BigDecimal.ZERO
                : BigDecimal.valueOf(amount).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /** Reads a typed amount such as "250", "1.5k" or "2M", or null when it is not a valid one. */
    public static BigDecimal parse(String input) {
        if (input == null) {
            return null;
        }
        // Commas and underscores are dropped as digit grouping, so "1,500" and "1_500" both read
        // as 1500; one leading $ is then allowed.
        String value = input.trim().toLowerCase(Locale.ROOT).replace(",", "").replace("_", "");
        if (value.startsWith("$")) {
            value = value.substring(1);
        }
        if (value.isEmpty()) {
            return null;
        }
        // Only the last character counts as a suffix: "2M" lowercases to "2m" and gives 2000000,
        // and "1.5k" gives 1500.0.
        BigDecimal multiplier = switch (value.charAt(value.length() - 1)) {
            case 'k' -> BigDecimal.valueOf(1_000L);
            case 'm' -> BigDecimal.valueOf(1_000_000L);
            case 'b' -> BigDecimal.valueOf(1_000_000_000L);
            case 't' -> BigDecimal.valueOf(1_000_000_000_000L);
            default -> BigDecimal.ONE;
        };
        if (multiplier.compareTo(BigDecimal.ONE) != 0) {
            value = value.substring(0, value.length() - 1);
        }
        try {
            BigDecimal number = new BigDecimal(value);
            // Cast to long before abs, because Math.abs(Integer.MIN_VALUE) stays negative. Both
            // long fractions and large exponents are refused, so "1e-65" (scale 65) returns null.
            if (Math.abs((long) number.scale()) > MAX_TYPED_SCALE) {
                return null;
            }
            BigDecimal result = number.multiply(multiplier);
            // Negative amounts and any above MAX return null. A tiny positive value such as
            // 0.00001 still passes, and toUnits later rounds it to 0 units.
            if (result.signum() < 0 || result.compareTo(MAX) > 0) {
                return null;
            }
            return result;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /** Display only, the stored amount is always exact. */
    public static String shortForm(BigDecimal amount) {
        String[] units = { "", "K", "M", "B", "T", "Q" };
        BigDecimal thousand = BigDecimal.valueOf(1_000L);
        BigDecimal value = amount.abs();
        int index = 0;
        // Divides by 1000 at most five times, cutting to four decimals at each step: 1234567
        // becomes 1234.5670, then 1.2345, and is shown as 1.23M. Past Q the loop stops, so larger
        // values show as, for example, 5000Q.
        while (value.compareTo(thousand) >= 0 && index < units.length - 1) {
            value = value.divide(thousand, SCALE, RoundingMode.DOWN);
            index++;
        }
        BigDecimal rounded = value.setScale(2, RoundingMode.DOWN).stripTrailingZeros();
        // stripTrailingZeros turns 100.00 into 1E+2, which has a negative scale; setScale(0) turns
        // it back into 100 before printing.
        String plain = rounded.scale() < 0 ? rounded.setScale(0).toPlainString() : rounded.toPlainString();
        return (amount.signum() < 0 ? "-" : "") + plain + units[index];
    }
}
