/*
 * An extra currency from the currencies section of config.yml, as Settings.getCurrencies builds it.
 */
package com.jp.economy.model;

import java.math.BigDecimal;
import java.util.List;

public record Currency(
        String id,
        String singular,
        String plural,
        String symbol,
        String format,
        int decimalPlaces,
        boolean shortFormat,
        BigDecimal startingBalance,
        BigDecimal maxBalance,
        boolean payable,
        BigDecimal payMinimum,
        boolean baltop,
        List<String> commands,
        boolean showInBalance) {
}
