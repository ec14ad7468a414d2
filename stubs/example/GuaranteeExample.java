// Stand-in example: does the host's part and no more. It loads the sample data, sets the user and org, opens the
// three forms as new records, makes one change a person would make on each and prints what each form then shows.
package example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Store;

public class GuaranteeExample {
    public static void main(String[] args) {
        Store.loadResource("sample-data.txt");
        RequestContext.set(new RequestContext(1L, "张三", 101L));

        FormView letter = FormView.create(parameter("gm_letterofguarantee"));
        letter.post("amount", "10000");
        letter.post("comprehfeerate", "1.5");
        print(letter, "org", "currency", "amount", "comprehfeerate", "estimatedtotalfee");

        FormShowParameter debtParameter = parameter("gm_debt_register_dynamic");
        debtParameter.setCustomParam("operateType", "NEW");
        FormView debt = FormView.create(debtParameter);
        debt.post("amount", 0, "1000");
        debt.post("guaranteerate", 0, "50");
        print(debt, "org", "registerpeople", "groupid", "changetype", "bindid", "uniquecode", "amount", "guaranteerate",
                "occupyamount");

        FormView pledge = FormView.create(parameter("gm_pledgebill"));
        pledge.post("currentappraisedvalue", "1000");
        print(pledge, "org", "currencyid", "realright", "realrightpersonid", "realrightpersontext",
                "currentappraisedvalue", "pledgevalue");
        System.out.println("  right holder enabled: " + pledge.isEnabled("realrightpersonid", -1));
    }

    private static FormShowParameter parameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("gm");
        return parameter;
    }

    /** Prints the fields (entry fields of the current row), a basedata value by its name, then the notifications. */
    private static void print(FormView view, String... keys) {
        IDataModel model = view.getModel();
        System.out.println(view.getFormShowParameter().getFormId() + ":");
        for (String key : keys) {
            Object value = model.getValue(key);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getString("name");
            }
            System.out.println("  " + model.getProperty(key).getDisplayName() + " (" + key + "): " + value);
        }
        view.getTips().forEach(tip -> System.out.println("  tip: " + tip));
        view.getErrors().forEach(error -> System.out.println("  error: " + error));
    }
}
