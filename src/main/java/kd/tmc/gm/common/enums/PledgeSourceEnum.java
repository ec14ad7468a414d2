/*
 * Holds the two sources a pledge type can come from, each with the string value stored in records.
 */
package kd.tmc.gm.common.enums;

/**
 * 抵（质）押物类型来源：存款管理、投资理财
 */
public enum PledgeSourceEnum {
    DEPOSIT_MANAGEMENT("deposit"), INVESTMENT_FINANCE("investment");

    private final String value;

    PledgeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
