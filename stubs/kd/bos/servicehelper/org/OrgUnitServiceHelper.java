// Stand-in for the host platform's org service: org functions are the codes in the org's "functions" text, and an
// org's company is the nearest org, itself or up its parents, with the legal-person function "10".
package kd.bos.servicehelper.org;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String functionId) {
        DynamicObject org = Store.load("bos_org", orgId);
        return org != null && org.getString("functions") != null
                && Arrays.asList(org.getString("functions").split(",")).contains(functionId);
    }

    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>();
        for (DynamicObject org = Store.load("bos_org", orgId); org != null; org = org.getDynamicObject("parent")) {
            if (checkOrgFunction(org.getLong("id"), "10")) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
        }
        return company;
    }
}
