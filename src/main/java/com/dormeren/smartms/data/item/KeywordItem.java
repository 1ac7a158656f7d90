package com.dormeren.smartms.data.item;

/**
 * Service keyword from the configuration: the name to show, the number and domain to reach it.
 */
public class KeywordItem {

    private String name;
    private String number;
    private String fqdn;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }
}
