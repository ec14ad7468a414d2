/*
 * Holds the single ownership unit, the user org, with its stored string value.
 */
package kd.tmc.gm.common.enums;

/**
 * 权属单位：用户组织
 */
public enum RealRightEnum {
    USER_ORG("userorg");

    private final String value;

    RealRightEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
