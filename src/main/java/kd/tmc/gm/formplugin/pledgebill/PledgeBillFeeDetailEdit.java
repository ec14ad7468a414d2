/*
 * Fits the shared fee-detail tab to the pledge bill. It names the original value and the currency
 * as the tab's amount and currency fields, and adds a fee-org column filled from each chosen fee
 * bill. Fee-bill and fee-org choices are limited to the bill's funding org and right holder.
 * Changing the right holder or the fee number clears fee orgs, and a new fee row needs a funding
 * org first.
 */
package kd.tmc.gm.formplugin.pledgebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

public class PledgeBillFeeDetailEdit extends AbstractBizBillFeeTabEdit{

    private final static String FEEORG ="feeorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册费用组织事件
        BasedataEdit feeOrg = this.getView().getControl(FEEORG);
        feeOrg.addBeforeF7SelectListener(this);
    }

    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        // The pair holds the field key the fee tab reads and a localized label for it.
        return Pair.of("originalvalue",ResManager.loadKDString("原值", "PledgeBillFeeDetailEdit_0", "tmc-gm-formplugin"));
    }

    public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currencyid",ResManager.loadKDString("币种", "PledgeBillFeeDetailEdit_1", "tmc-gm-formplugin"));
    }

    public void addField(TableValueSetter vs) {
        super.addField(vs);
        vs.addField(FEEORG);
    }

    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        super.addRow(vs, feeBill);
        // This writes to the last row of the setter, index getCount() - 1, which is the row
        // super.addRow just filled, taking the fee bill's org.
        vs.set(FEEORG, feeBill.get("org"), vs.getCount() - 1);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String propName = evt.getProperty().getName();
        if(FEEORG.equals(propName)) {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            Object realRightPersonId = this.getModel().getValue("realrightpersonid");
            // Fee orgs are limited to the funding org and the current right holder. Here setFilter
            // is used, while the main form's lookups add to the QFilters list.
            List<Object> orgList = Arrays.asList(org.getPkValue(),realRightPersonId);
            showParameter.getListFilterParameter().setFilter(new QFilter("id","in",orgList));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read, so the row index and the values describe that
        // single change.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 选择费用单号，清空费用组织
        if ("feenumber".equals(propertyName) && EmptyUtil.isNoEmpty(newValue)) {
            // A newly chosen fee number clears that row's fee org without a change event; clearing
            // the fee number leaves the fee org as it is.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), FEEORG,null,rowIndex);
        } else if("realrightpersonid".equals(propertyName) && EmptyUtil.isNoEmpty(oldValue) && !oldValue.equals(newValue)) {
            // 切换权利人，清空费用组织
            int rowCount = this.getModel().getEntryRowCount("feedetail");
            for(int i = 0; i < rowCount; i++) {
                // Rows with no fee org are skipped, and every other feedetail row is cleared
                // without events.
                if (EmptyUtil.isEmpty(this.getModel().getValue(FEEORG,i))){
                    continue;
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), FEEORG,null,i);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        if ("newentryfee".equals(opKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Adding a fee row is blocked until the funding org is set, since the fee lookups read
            // its primary key.
            if (EmptyUtil.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("基本信息中的资金组织不能为空。", "PledgeBillFeeDetailEdit_2", "tmc-gm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 选择费用单号后带出费用组织
     */
    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow) {
        this.getModel().setValue(FEEORG, feeBill.getDynamicObject("org"),indexRow);
    }

    public QFilter getFeeNumberQFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object realRightPersonId = this.getModel().getValue("realrightpersonid");
        String billNo = (String) this.getModel().getValue("billno");
        // Candidate fee bills must belong to the funding org or the right holder, be audited and
        // have a non-zero enpayamt. They must also have an entry whose source bill number differs
        // from this bill's number, or have no entry at all.
        QFilter qFilter = new QFilter("org", "in", new Object[] {
                org.getPkValue(), realRightPersonId
        });
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("enpayamt", "!=", BigDecimal.ZERO);
        qFilter.and(new QFilter("entry.srcbillno", "!=", billNo).or("entry","is null",null));
        return qFilter;
    }

}
