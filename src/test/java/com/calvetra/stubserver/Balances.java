package com.calvetra.stubserver;

import java.math.BigDecimal;

/** Test code only: gives a user of the replacement server money to buy vouchers with. */
public final class Balances {
    private Balances() {
    }

    public static void give(StubServer server, String username, String amount) {
        synchronized (server) {
            server.mData.user(username).balance = new BigDecimal(amount);
        }
    }
}
