/*
 * One place of a top list: its rank from 1, the player and the balance in money units.
 */
package com.jp.economy.model;

import java.util.UUID;

public record TopEntry(int rank, UUID uuid, String name, long balance) {
}
