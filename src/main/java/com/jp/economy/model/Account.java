/*
 * One player's account in the base currency: UUID, name, balance in money units and whether the
 * player accepts payments. AccountService changes it under a lock on the object and reads it from
 * other threads, so the fields are volatile. Every queued balance write counts as one unsaved
 * change until it has run, so with two writes queued the account stays unsaved until both are done.
 */
package com.jp.economy.model;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class Account {
    private final UUID uuid;
    private volatile String name;
    private volatile long balance;
    private volatile boolean acceptPayments;
    /** Balance changes whose database write has not run yet. */
    private final AtomicInteger unsaved = new AtomicInteger();

    public Account(UUID uuid, String name, long balance, boolean acceptPayments) {
        this.uuid = uuid;
        this.name = name;
        this.balance = balance;
        this.acceptPayments = acceptPayments;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public void name(String name) {
        this.name = name;
    }

    /** The balance in money units (see Money). */
    public long balance() {
        return balance;
    }

    public void balance(long balance) {
        this.balance = balance;
    }

    public boolean acceptPayments() {
        return acceptPayments;
    }

    public void acceptPayments(boolean acceptPayments) {
        this.acceptPayments = acceptPayments;
    }

    public void markUnsaved() {
        unsaved.incrementAndGet();
    }

    /** One queued write has run; never counts below zero. */
    public void markSaved() {
        unsaved.updateAndGet(count -> Math.max(0, count - 1));
    }

    public boolean hasUnsaved() {
        return unsaved.get() > 0;
    }
}
