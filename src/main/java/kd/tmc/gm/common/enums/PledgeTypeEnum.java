/*
 * Holds the single pledge attribute, counter guarantee, with its stored string value.
 */
package kd.tmc.gm.common.enums;

/**
 * 抵（质）押属性：反担保
 */
public enum PledgeTypeEnum {
    COUNTER_GUARANTEE("counter");

    private final String value;

    PledgeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
