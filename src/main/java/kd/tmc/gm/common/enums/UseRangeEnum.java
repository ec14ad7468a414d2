package kd.tmc.gm.common.enums;

/**
 * 使用范围：本组织使用、指定共享、全部共享
 */
public enum UseRangeEnum {
    OWN_ORG("ownorg", "本组织使用"), SPECIFY_SHARE("specifyshare", "指定共享"), ALL_SHARE("allshare", "全部共享");

    private final String value;
    private final String name;

    UseRangeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The name of the range with this value, null for an unknown value. */
    public static String getName(String value) {
        for (UseRangeEnum range : values()) {
            if (range.value.equals(value)) {
                return range.name;
            }
        }
        return null;
    }
}
