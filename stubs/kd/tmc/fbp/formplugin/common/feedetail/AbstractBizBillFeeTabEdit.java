// Replacement of the shared treasury library: the base plug-in of a bill's fee tab (entry "feedetail"), which picks
// fee bills (tmc_feebill) as fee numbers, one or several at a time.
package kd.tmc.fbp.formplugin.common.feedetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractBizBillFeeTabEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String FEEDETAIL = "feedetail";
    private static final String FEENUMBER = "feenumber";

    /** The bill's amount field: its key and its label. */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /** The bill's currency field: its key and its label. */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    /** Fills the fee row from the fee bill chosen on it. */
    public abstract void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow);

    /** Which fee bills the fee number list offers. */
    public abstract QFilter getFeeNumberQFilter();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit feeNumber = this.getView().getControl(FEENUMBER);
        feeNumber.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (FEENUMBER.equals(evt.getProperty().getName())) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.setMultiSelect(true);
            showParameter.getListFilterParameter().getQFilters().add(getFeeNumberQFilter());
            showParameter.setCloseCallBack(new CloseCallBack(this, FEENUMBER));
        }
    }

    /** The first chosen fee bill fills the current row's fee amount; each further one becomes a new row. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!FEENUMBER.equals(e.getActionId()) || EmptyUtil.isEmpty(e.getReturnData())) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
        DynamicObject first = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "tmc_feebill");
        int row = this.getModel().getEntryCurrentRowIndex(FEEDETAIL);
        this.getModel().setValue("feeamount", first.getBigDecimal("enpayamt"), row);
        setFeeValueAfterSelectFeeNumber(first, row);
        if (selectedRows.size() > 1) {
            TableValueSetter vs = new TableValueSetter();
            addField(vs);
            for (int i = 1; i < selectedRows.size(); i++) {
                addRow(vs, BusinessDataServiceHelper.loadSingle(selectedRows.get(i).getPrimaryKeyValue(), "tmc_feebill"));
            }
            this.getModel().batchCreateNewEntryRow(FEEDETAIL, vs);
        }
    }

    /** A new fee row needs the bill's amount and currency. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!"newentryfee".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            return;
        }
        List<String> emptyFields = new ArrayList<>();
        for (Pair<String, String> field : Arrays.asList(getBizBillFeeAmtFieldProp(), getBizBillCurrencyFieldProp())) {
            if (EmptyUtil.isEmpty(this.getModel().getValue(field.getLeft()))) {
                emptyFields.add("“" + field.getRight() + "”");
            }
        }
        if (!emptyFields.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写%s。", "AbstractBizBillFeeTabEdit_0",
                    "tmc-fbp-formplugin", String.join("、", emptyFields)));
            args.setCancel(true);
        }
    }

    public void addField(TableValueSetter vs) {
        vs.addField(FEENUMBER);
        vs.addField("feeamount");
    }

    /** Adds a row (index getCount()) with the fee bill as fee number and its enpayamt as fee amount. */
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        int row = vs.getCount();
        vs.set(FEENUMBER, feeBill.getPkValue(), row);
        vs.set("feeamount", feeBill.getBigDecimal("enpayamt"), row);
    }
}
