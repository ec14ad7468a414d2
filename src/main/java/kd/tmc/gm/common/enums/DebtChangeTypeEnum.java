/*
 * Maps the two debt change types to stored strings; isOccupy checks a stored value against occupy
 * and gives false for null.
 */
package kd.tmc.gm.common.enums;

/**
 * 债务变动类型：占用、释放
 */
public enum DebtChangeTypeEnum {
    DEBT_OCCUPY("occupy"), DEBT_RELEASE("release");

    private final String value;

    DebtChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isOccupy(String value) {
        return DEBT_OCCUPY.value.equals(value);
    }
}
