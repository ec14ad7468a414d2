package kd.tmc.gm.common.enums;

/**
 * 被担保人类型：组织、集团内组织、其他
 */
public enum GuaranteeTypeEnum {
    ORG("org"), TMCORG("tmcorg"), OTHER("other");

    private final String value;

    GuaranteeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isOther(String value) {
        return OTHER.value.equals(value);
    }

    /** The list form of the parties of this type: bos_org for the org types, none for other. */
    public static String getFormId(String type) {
        return ORG.value.equals(type) || TMCORG.value.equals(type) ? "bos_org" : null;
    }
}
