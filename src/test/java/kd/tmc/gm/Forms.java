package kd.tmc.gm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Store;

/** Starts the host stand-in for a test: its data, the signed-in user and org, and the forms it opens. */
public final class Forms {
    private Forms() {
    }

    /** Clears the store, loads the records (data file format) and signs in user 1, 张三, at the org. */
    public static void start(String data, long orgId) {
        Store.clear();
        Store.loadText(data);
        RequestContext.set(new RequestContext(1L, "张三", orgId));
    }

    /** The parameter of a form of app gm, with custom parameters given as key, value, ... */
    public static FormShowParameter parameter(String formId, Object... customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("gm");
        for (int i = 0; i < customParams.length; i += 2) {
            parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return parameter;
    }

    public static FormView create(String formId, Object... customParams) {
        return FormView.create(parameter(formId, customParams));
    }

    /** The pks of the records, as longs. */
    public static List<Long> ids(List<DynamicObject> records) {
        return records.stream().map(r -> ((Number) r.getPkValue()).longValue()).collect(Collectors.toList());
    }
}
