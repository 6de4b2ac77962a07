/*
 * Lists the three installation kinds, each paired with the lowercase name that getVariableName
 * returns.
 */
package com.sellania.installer.constants;

public enum InstallType {

    NEW("new"),
    UPDATE("update"),
    UPGRADE("upgrade");

    private final String variableName;

    InstallType(String variableName) {
        this.variableName = variableName;
    }

    public String getVariableName() {
        return variableName;
    }

}
