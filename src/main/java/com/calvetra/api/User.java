package com.calvetra.api;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Answer of users/login.xml. The login code builds it from the same elements; showAds is not part
 * of the answer, it is set from the user's paid vouchers.
 */
@Root(name = "user", strict = false)
public class User {
    @Element(required = false)
    private int id;

    @Element(name = "username", required = false)
    private String name;

    @Element(required = false)
    private String balance;

    private boolean showAds = true;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getBalance() {
        return balance;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public boolean isShowAds() {
        return showAds;
    }
}
