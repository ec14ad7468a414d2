/*
 * Registers guarantee debts on a form where each row of the "debtregisterdetails" entry becomes
 * its own gm_debt_register record, either occupying part of a guarantee contract or releasing part
 * of an earlier occupation. The "operateType" custom parameter picks the mode. NEW seeds a shared
 * groupid and per-row bindid and uniquecode; RELEASE copies one stored record into a locked row
 * together with its remaining releasable amount. Field changes pull contract data, exchange rates
 * and the occupied amount into rows. Toolbar clicks are validated in beforeItemClick; itemClick
 * then maps rows to records by uniquecode, saves or submits them, deletes stored group records
 * whose rows are gone, and toggles buttons to follow the bill status.
 */
package kd.tmc.gm.formplugin.debt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.helper.BaseDebtRegisterHelper;

/**
 * Acts both as the form plugin and as its own F7 listener, so lookups on "org" and "gmbillno" are
 * filtered by beforeF7Select in this class.
 */
public class DebtRegisterDynamicPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Shared by all instances; used only to record a failed bulk operation before it is rethrown.
     */
    private static Log logger = LogFactory.getLog(DebtRegisterDynamicPlugin.class);

    /**
     * Operation keys passed to TmcOperateServiceHelper for gm_debt_register; save and submit send
     * whole records, while audit, unaudit and unsubmit send primary keys.
     */
    public static final String SAVE = "save";
    public static final String DELETE = "delete";
    public static final String SUBMIT = "submit";
    public static final String UN_SUBMIT = "unsubmit";
    public static final String AUDIT = "audit";
    public static final String UN_AUDIT = "unaudit";

    /**
     * Callback id tying the over-limit confirm shown on submit to the branch in confirmCallBack
     * that carries on with the submit.
     */
    public static final String CHECK_GUEEAMOUNT = "checkGueeAmount";

    @Override
    public void registerListener(EventObject e) {
        // The same listener is attached to both lookup fields, and beforeF7Select tells them apart
        // by control key.
        super.registerListener(e);
        BasedataEdit gmOrg = this.getView().getControl("org");
        gmOrg.addBeforeF7SelectListener(this);
        BasedataEdit gmBillNo = this.getView().getControl("gmbillno");
        gmBillNo.addBeforeF7SelectListener(this);

        // Needed so that the toolbar's clicks reach beforeItemClick and itemClick.
        this.addItemClickListeners(new String[] { "toolbarap" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // NEW takes priority; any other operateType only initialises a row when isReleaseBill sees
        // "RELEASE", so other values leave the new data untouched.
        if (Objects.equals("NEW", formShowParameter.getCustomParam("operateType"))) {
            this.initDebtRegister();
        } else {
            if (this.isReleaseBill()) {
                this.releaseDebtRegister();
            }
        }
        // Every freshly created form starts in the saved state, so only save and submit stay
        // visible until submitOperate or the itemClick branches swap the buttons.
        this.getView().setVisible(false, new String[] {"unsubmit", "audit", "unaudit"});
    }

    /**
     * 功能：批量隐藏控件
     * 参数：隐藏控件key
     */
    private void hideFields(String[] hideFields) {
        // The helper is given the view and the keys with false, so every listed control is hidden
        // in one call.
        TmcViewInputHelper.registerVisibleStatus(getView(), hideFields, false);
    }

    /**
     * 功能：释放债务登记初始化
     */
    private void releaseDebtRegister() {
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller must pass the id of the stored record to release as a Long in
        // "debtRegisterId"; the cast fails on any other type.
        Long debtRegisterId = (Long)formShowParameter.getCustomParam("debtRegisterId");
        DynamicObject dynamicObject = BaseDebtRegisterHelper.loadSingleDebtRegisterById(debtRegisterId);
        // The release form works on a single row, so the current entry row becomes the release row
        // that is filled and then locked.
        int entryCurrentRowIndex =  model.getEntryCurrentRowIndex("debtregisterdetails");
        //初始化分录
        this.setEntryRow(dynamicObject, entryCurrentRowIndex);
        //设置分录字段disable
        this.setStyle(entryCurrentRowIndex);
    }

    /**
     * 功能：初始化债务登记单 - 释放
     * 参数：释放对象，分录行
     */
    private void setEntryRow(DynamicObject dynamicObject, int rowIndex) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // Makes rowIndex the current entry row before writing, which is the row that
        // getCardEntryValue and setCardEntryValue later read and write.
        model.setEntryCurrentRowIndex("debtregisterdetails", rowIndex);
        // The release row keeps the original bindid, while rootid points at the original record;
        // calLeftReleaseAmount later finds all releases of that record by rootid.
        model.setValue("bindid", dynamicObject.get("bindid"));
        model.setValue("rootid", dynamicObject.getPkValue());
        model.setValue("org", dynamicObject.get("org"));
        model.setValue("registerpeople", dynamicObject.get("registerpeople"));
        model.setValue("gmbillno", dynamicObject.getDynamicObject("gmbillno"), rowIndex);
        // Forces the release change type even though the other values come from the stored record,
        // which is normally an occupation.
        model.setValue("changetype", DebtChangeTypeEnum.DEBT_RELEASE.getValue(), rowIndex);
        model.setValue("reguaranteetype", dynamicObject.get("reguaranteetype"), rowIndex);
        model.setValue("guaranteedorg", dynamicObject.get("guaranteedorg"), rowIndex);
        model.setValue("guaranteedorgtext", dynamicObject.get("guaranteedorgtext"), rowIndex);
        model.setValue("creditortext", dynamicObject.get("creditortext"), rowIndex);
        model.setValue("begindate", dynamicObject.get("begindate"), rowIndex);
        model.setValue("enddate", dynamicObject.get("enddate"), rowIndex);
        model.setValue("businesscode", dynamicObject.get("businesscode"), rowIndex);
        model.setValue("currency", dynamicObject.getDynamicObject("currency"), rowIndex);
        model.setValue("convertrate", dynamicObject.get("convertrate"), rowIndex);
        model.setValue("amount", dynamicObject.get("amount"), rowIndex);
        model.setValue("guaranteerate", dynamicObject.get("guaranteerate"), rowIndex);
        // Shows what is still open on the original record at the time the form opens, for example
        // 1000 occupied less 400 already released gives 600.
        model.setValue("leftreleaseamount", this.calLeftReleaseAmount(dynamicObject.getPkValue()), rowIndex);
        model.setValue("remark", dynamicObject.get("remark"), rowIndex);
        model.setValue("isfinance", dynamicObject.get("isfinance"), rowIndex);
        // A fresh uniquecode makes fillDynamicObjectArr find no stored record for this row, so
        // saving creates a new release record instead of overwriting the original.
        model.setValue("uniquecode", UUID.randomUUID().toString(), rowIndex);
    }

    /**
     * 功能：计算债务登记单 - 释放时，剩余可释放金额
     * 参数：债务登记单id
     */
    private BigDecimal calLeftReleaseAmount(Object id) {
        // The record must exist; only its occupyamount is loaded.
        DynamicObject occupyDebtBill = TmcDataServiceHelper.loadSingle(id, "gm_debt_register", "occupyamount");
        BigDecimal occupyAmount = occupyDebtBill.getBigDecimal("occupyamount");
        // Counts every stored release whose rootid is this record, whatever its status; a release
        // row that was already saved from this form is counted too, which updateValidate allows
        // for.
        QFilter debtFilter = new QFilter("changetype", "=", DebtChangeTypeEnum.DEBT_RELEASE.getValue())
                .and(new QFilter("rootid", "=", id.toString()));
        DynamicObjectCollection releaseDebtBills = QueryServiceHelper.query("gm_debt_register",
                "releaseamount", new QFilter[]{debtFilter});
        // 为空 直接返回占用金额
        if (EmptyUtil.isEmpty(releaseDebtBills)) {
            // With no releases yet, the whole occupied amount is still releasable.
            return occupyAmount;
        }
        //当前释放金额总和
        BigDecimal releaseAmountTotal = BigDecimal.ZERO;
        for (DynamicObject debtBill : releaseDebtBills) {
           // Sums releaseamount over all release records, e.g. 300 and 200 against an occupation
           // of 1000 leave 1000 - 500 = 500.
           releaseAmountTotal = releaseAmountTotal.add(debtBill.getBigDecimal("releaseamount"));
        }
        //占用金额 - 释放金额 总和
        return occupyAmount.subtract(releaseAmountTotal);
    }

    /**
     * 功能：设置字段状态
     * 参数：分录行
     */
    private void setStyle(int rowIndex) {
        // 锁定字段
        this.lockField(
                Arrays.asList(
                "org", "registerpeople", "gmbillno", "changetype", "reguaranteetype", "guaranteedorgtext", "creditortext",
                "businesscode", "begindate", "enddate", "businesscode", "currency", "convertrate", "amount", "guaranteerate",
                "leftreleaseamount",  "remark","isfinance"
                ), rowIndex
        );
        // 隐藏占用金额字段
        this.hideFields(new String[]{"occupyamount"});
        // 隐藏分录工具栏
        this.getView().setVisible(false, new String[]{"advcontoolbarap"});
    }

    /**
     * 功能：锁定字段
     * 参数：锁定字段key
     */
    private void lockField(List<String> lockFields, int rowIndex) {
        IFormView view = this.getView();

        for (String lockField : lockFields) {
            // Keys with no matching control are skipped, so one key list can serve forms that lack
            // some of these fields.
            FieldEdit lockFieldEdit = view.getControl(lockField);
            if (Objects.nonNull(lockFieldEdit)) {
                // The empty first argument plus rowIndex disables the field only in that entry
                // row, not in other rows.
                lockFieldEdit.setEnable("", false, rowIndex);
            }
        }
    }

    /**
     * Seeds a new registration: header defaults, one groupid for the whole batch, and an
     * occupation change type, bindid and uniquecode for every row already present.
     */
    private void initDebtRegister() {
        // 默认当前组织
        DynamicObject currentOrg = TmcOrgDataHelper.getCurrentOrg();

        // 默认登记人
        this.getModel().setValue("org", currentOrg);
        this.getModel().setValue("registerpeople", RequestContext.get().getUserName());
        // The groupid ties together every record saved from this form; execDelete loads the group
        // by it to find records whose rows were removed.
        this.getModel().setValue("groupid", UUID.randomUUID().toString());

        //默认占用类型
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("debtregisterdetails");
        // One id is drawn per existing row in a single call, so bindids[i] lines up with row i;
        // rows added later get theirs in afterAddRow.
        long[] bindids = DB.genLongIds("t_gm_debtregister", entryEntity.size());
        for(int i = 0; i < entryEntity.size(); i++ ){
            DynamicObject dynamicObject = entryEntity.get(i);
            dynamicObject.set("changetype", DebtChangeTypeEnum.DEBT_OCCUPY.getValue());
            dynamicObject.set("bindid", bindids[i]);
            // uniquecode is the key fillDynamicObjectArr and the status operations use to find a
            // row's stored record, so each row needs a distinct one.
            dynamicObject.set("uniquecode", UUID.randomUUID().toString());
        }
        // 隐藏 释放金额、剩余可释放金额
        this.hideFields(new String[]{"releaseamount", "leftreleaseamount"});
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("operateType");
        // Only rows added to a NEW registration get defaults; in release mode the entry toolbar is
        // hidden, so rows are not added there.
        if(Objects.equals(customParam, "NEW")){
            // The defaults go to the row the event reports, whether it was appended or inserted.
            int rowIndex = e.getInsertRow();
            FieldEdit changeTypeField = (FieldEdit)view.getControl("changetype");
            //默认占用
            model.setValue("changetype", DebtChangeTypeEnum.DEBT_OCCUPY.getValue(), rowIndex);
            //根id
            model.setValue("bindid", DB.genLongId("t_gm_debtregister"), rowIndex);
            // The change type is fixed to occupation, so it is locked on the inserted row reported
            // by the event.
            changeTypeField.setEnable("", false, rowIndex);
            //设置唯一码
            model.setValue("uniquecode", UUID.randomUUID().toString(), rowIndex);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The event source is the lookup control, and its key picks which filter to apply; other
        // keys leave the lookup unchanged.
        String key = ((Control)evt.getSource()).getKey();
        switch(key) {
            case "org":
                this.orgF7Evt(evt);
                break;
            case "gmbillno":
                this.gmContractF7Evt(evt);
                break;
            default:
                break;
        }

    }

    /**
     * 功能：担保合同单据过滤
     * 参数：F7选择事件
     */
    private void gmContractF7Evt(BeforeF7SelectEvent evt) {
        // 组织 空，提示 ‘登记组织不能为空’
        Object org = this.getModel().getValue("org");
        // A contract lookup is only meaningful once the registering organisation is known, because
        // the filter below depends on it; the lookup is cancelled otherwise.
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“登记组织”不能为空", "DebtRegisterDynamicPlugin_0",
                                    "tmc-gm-formplugin")
            );
            evt.setCancel(true);
            return;
        }
        // 组织包含在担保组织分录中
        ListFilterParameter listFilterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Offers only contracts whose guarantee-org entry contains the registering organisation.
        QFilter filter = new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", ((DynamicObject)org).getPkValue());
        qFilters.add(filter);

        // 权限过滤
        String appId = this.getView().getFormShowParameter().getAppId();
        QFilter mainOrgFilter = TmcOrgDataHelper.getOtherBillAuthMainOrgFilter(appId,
                "gm_debt_register", "gm_guaranteecontract");
        // A null filter from the helper adds no restriction, so all contracts that pass the
        // organisation filter remain selectable.
        if(mainOrgFilter != null){
            qFilters.add(mainOrgFilter);
        }

        //回调函数 设置担保人、被担保人值
        evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "gmbillno"));
    }

    /**
     * Limits the organisation lookup to the ids the helper returns for the current user, app and
     * entity.
     */
    public void orgF7Evt(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();

        //权限过滤
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIdList = TmcOrgDataHelper.getNewAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                "gm_debt_register", "47150e89000000ac");
        // A null list adds no filter, leaving the lookup unrestricted; an empty list adds an "in"
        // filter with no ids.
        if (orgIdList != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIdList));
        }
    }

    /**
     * 回调函数
     * 参数：closedCallBack event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();  //调用方事件标识
        if ("gmbillno".equals(key)) {
            //担保合同 - 添加被担保人、担保人文本
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
            // Returns when nothing was selected, so the row keeps its current values.
            if (!EmptyUtil.isNoEmpty(selectedRows) || selectedRows.size() <= 0) {
                return;
            }
            // Only the first selected contract is used, even if the list returned several rows.
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            //查询担保合同信息
            DynamicObject contract = QueryServiceHelper.queryOne("gm_guaranteecontract",
                    "billno,entry_guaranteedorg,entry_guaranteedorg.b_reguaranteetype,entry_guaranteedorg.b_guaranteedorg" +
                            ",entry_guaranteedorg.b_guaranteedorgtext,creditortext,currency",
                    new QFilter("id", "=", primaryKeyValue).toArray());
            // All writes go to the current entry row through setCardEntryValue, not to a row from
            // the event.
            this.setCardEntryValue("gmbillno", primaryKeyValue);
            //被担保人类型为“集团内组织”时，转换为TMCORG类型
            String reGuaranteeType = contract.getString("entry_guaranteedorg.b_reguaranteetype");
            // The contract's ORG value becomes TMCORG on the debt row; any other type is copied as
            // it is.
            this.setCardEntryValue("reguaranteetype", GuaranteeTypeEnum.ORG.getValue()
                    .equals(reGuaranteeType) ? GuaranteeTypeEnum.TMCORG.getValue() : reGuaranteeType);
            //清空被担保人id、文本
            this.setCardEntryValue("guaranteedorg", 0L);
            this.setCardEntryValue("guaranteedorgtext", "");
            this.setCardEntryValue("creditortext", contract.getString("creditortext"));
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is handled; its row index is what the entry-row
        // branches use.
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch(name) {
            case "org":
                //登记主体 - 清空分录数据
                this.getModel().deleteEntryData("debtregisterdetails");
                break;
            case "gmbillno":
                //清空分录 - 被担保人
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reguaranteetype", "", rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorg", 0L, rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorgtext", "", rowIdx);
                //取担保合同信息
                if (EmptyUtil.isNoEmpty(newValue)) {
                    DynamicObject gmContract = (DynamicObject)newValue;
                    // Reads the type from the first guaranteed-org entry of the contract; a
                    // contract with no such entry makes get(0) fail.
                    String reGuaranteeType = gmContract
                            .getDynamicObjectCollection("entry_guaranteedorg").get(0)
                            .getString("b_reguaranteetype");
                    //被担保人类型 - 集团内组织
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reguaranteetype", GuaranteeTypeEnum.ORG.getValue()
                            .equals(reGuaranteeType) ? GuaranteeTypeEnum.TMCORG.getValue() : reGuaranteeType, rowIdx);
                    //担保人
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditortext", gmContract.getString("creditortext"), rowIdx);
                    // The creditor text also goes to this row and to every later row without a
                    // contract, e.g. a change on row 1 of 4 also fills rows 2 and 3 when they have
                    // no contract yet.
                    int rowCount = this.getModel().getEntryRowCount("debtregisterdetails");
                    //当前行及之后 未选担保合同的行同步设置creditortext
                    for(int i = rowIdx; i < rowCount; i++){
                        if(EmptyUtil.isEmpty(this.getModel().getValue("gmbillno", i))){
                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditortext", gmContract.getString("creditortext"), i);
                        }
                    }

                }

            // The gmbillno case has no break, so a contract change also runs this exchange-rate
            // logic for the row.
            case "currency":
                //币别
                DynamicObject contract = (DynamicObject)this.getModel().getValue("gmbillno", rowIdx);
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency", rowIdx);
                //当前组织id
                Long currentOrgId = TmcOrgDataHelper.getCurrentOrg().getLong("id");
                if(EmptyUtil.isNoEmpty(contract) && EmptyUtil.isNoEmpty(currency)){
                    // Same currency on the row and on the contract means a fixed rate of 1 that
                    // cannot be edited; otherwise the row currency is converted to the contract
                    // currency at today's rate and the user may adjust it.
                    if(currency.getLong("id") == contract.getDynamicObject("currency").getLong("id")){
                        // This first pass writes through the current entry row, which can differ
                        // from rowIdx; the loop below then covers rowIdx itself.
                        this.setCardEntryValue("convertrate", BigDecimal.ONE);
                        this.setCardEnable(false,"convertrate");
                    } else {
                        Long currencyId = currency.getLong("id");
                        Long baseCurrencyId = contract.getDynamicObject("currency").getLong("id");
                        BigDecimal exchangeRate = TmcBusinessBaseHelper.getExchangeRate(currencyId,
                                baseCurrencyId, currentOrgId, DateUtils.getCurrentDate());
                        this.setCardEntryValue("convertrate", exchangeRate);
                        this.setCardEnable(true,"convertrate");
                    }

                    int rowCount = this.getModel().getEntryRowCount("debtregisterdetails");
                    // 包含当前行
                    for(int i = rowIdx; i < rowCount; i++){
                        DynamicObject curContract = (DynamicObject)this.getModel().getValue("gmbillno", i);
                        DynamicObject curCurrency = (DynamicObject)this.getModel().getValue("currency", i);
                        if(EmptyUtil.isNoEmpty(curContract) && EmptyUtil.isNoEmpty(curCurrency)){
                            if(curCurrency.getLong("id") == curContract.getDynamicObject("currency").getLong("id")){
                                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "convertrate", BigDecimal.ONE, i);
                                this.getView().setEnable(false, i, new String[]{"convertrate"});
                            } else {
                                Long currencyId = curCurrency.getLong("id");
                                Long baseCurrencyId = curContract.getDynamicObject("currency").getLong("id");
                                BigDecimal exchangeRate = TmcBusinessBaseHelper.getExchangeRate(currencyId,
                                        baseCurrencyId, currentOrgId, DateUtils.getCurrentDate());
                                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "convertrate", exchangeRate, i);
                                this.getView().setEnable(true,i, new String[]{"convertrate"});
                            }
                        }
                    }
                }
                break;

            case "amount":
            case "guaranteerate":
                // 被担保总金额 * 被担保借款比例 / 100 = 被占用金额
                BigDecimal amount =  (BigDecimal)this.getCardEntryValue("amount");
                BigDecimal guaranteeRate =  (BigDecimal)this.getCardEntryValue("guaranteerate");
                if(EmptyUtil.isNoEmpty(amount) && EmptyUtil.isNoEmpty(guaranteeRate)){
                    // occupyamount = amount × guaranteerate / 100, e.g. 1000 × 50 / 100 = 500; the
                    // divide by 100 always terminates, so no rounding mode is needed.
                    this.setCardEntryValue("occupyamount",  amount.multiply(guaranteeRate.divide(Constants.ONE_HUNDRED)));
                } else {
                    // A missing amount or rate leaves nothing occupied rather than keeping a stale
                    // result.
                    this.setCardEntryValue("occupyamount", BigDecimal.ZERO);
                }
                break;
            case "reguaranteetype":
                //清空分录 - 被担保人
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorg", 0L, rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorgtext", "", rowIdx);
            default:
                break;
        }
    }

    /**
     * 功能：获取字段值
     * 参数：字段key
     */
    private Object getCardEntryValue(String propName) {
        // Everything "card" in this class means the current entry row, so callers must have made
        // the intended row current first.
        Integer rowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
        return this.getModel().getValue(propName, rowIndex, 0);
    }

    /**
     * 功能：设置字段值
     * 参数：字段key， 修改的值
     */
    private void setCardEntryValue(String propName, Object value) {
        Integer rowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
        // Same current-row rule as getCardEntryValue; the value goes through
        // TmcViewInputHelper.setValWithoutPropChgEvt rather than a plain model setValue.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, value, rowIndex, 0);
    }

    /**
     * 设置当前分录字段使用状态
     * @param value 使用状态 boolean
     * @param propName 字段key
     */
    private void setCardEnable(Boolean value, String... propName) {
        Integer parentRowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
        // Changes the enabled state only for the given fields in the current entry row.
        this.getView().setEnable(value, parentRowIndex, propName);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey){
            // Checks run before the operation; cancelling the event keeps itemClick from carrying
            // out the save or submit.
            case "save":
                //保存前校验
                this.checkSaveAndSubmit(evt);
                break;
            case "submit":
                //提交前校验
                this.checkSaveAndSubmit(evt);
                //提交前必录字段校验
                this.checkMustValidate(evt);
                // The amount-limit check runs only when the earlier checks passed, so required
                // occupyamount values are present on the rows it reads.
                if(evt.isCancel()){
                    return;
                }
                String errorInfo = this.checkGueeAmount();
                // Going over a contract's available amount does not block the submit: the click is
                // cancelled and the user is asked, and confirmCallBack submits on Yes.
                if (EmptyUtil.isNoEmpty(errorInfo)) {
                    this.getView().showConfirm(ResManager.loadKDString("担保债务明细信息中的担保金额已经超出被担保金额，是否继续提交？",
                            "DebtRegisterDynamicPlugin_5", "tmc-gm-formplugin"),
                            errorInfo, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CHECK_GUEEAMOUNT, this));
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * 功能：按钮单机
     * 参数：item click 事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();

        if(Objects.equals(itemKey, "submit")){
            //债务登记 - 提交
            this.submitOperate();
        } else if(Objects.equals(itemKey, "save")){
            //保存
            DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("debtregisterdetails");
            DynamicObject[] dynamicObjectArr = new DynamicObject[dynamicObjectCollection.size()];

            // Each row is mapped to its stored record, or to a new one, in row order.
            this.fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);

            //执行新增修改
            this.execOperate(SAVE, dynamicObjectArr);
            //执行删除
            this.execDelete(dynamicObjectCollection);
            //刷新 - 剩余可释放金额
            this.refreshLeftReleaseAmount();
        } else if(Objects.equals(itemKey, "audit")){
            // Audit and the other status operations act on the stored records of all rows, found
            // again by uniquecode.
            this.execOperate(AUDIT);
            this.getView().setVisible(true, new String[]{"unaudit"});
            this.getView().setVisible(false, new String[]{"audit", "unsubmit"});
        } else if(Objects.equals(itemKey, "unaudit")){
            this.execOperate(UN_AUDIT);
            this.getView().setVisible(true, new String[]{"save", "submit", "advcontoolbarap"});
            this.getView().setVisible(false, new String[]{"unaudit"});
            // Reversing an audit or a submit makes the bill editable again, undoing what
            // submitOperate disabled.
            this.getView().setEnable(true, new String[]{"dataflex"});
        } else if(Objects.equals(itemKey, "unsubmit")){
            this.execOperate(UN_SUBMIT);
            this.getView().setVisible(true, new String[]{"save", "submit", "advcontoolbarap"});
            this.getView().setVisible(false, new String[]{"unsubmit","audit"});
            this.getView().setEnable(true, new String[]{"dataflex"});
        }
    }

    /**
     * 回调参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Any answer other than Yes leaves the cancelled submit as it is.
        if (MessageBoxResult.Yes != result) {
            return;
        }
        switch(callBackId) {
            //担保金额超出提示“是”调用
            case CHECK_GUEEAMOUNT:
                // Submits directly, skipping the beforeItemClick checks, which already passed
                // before the confirm was shown.
                this.submitOperate();
                break;
            default:
                break;
        }
    }

    /**
     * Submits all rows, deletes stored group records of removed rows, then switches the form to
     * the submitted state so that only unsubmit and audit remain.
     */
    private void submitOperate(){
        //债务登记 - 提交
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("debtregisterdetails");
        DynamicObject[] dynamicObjectArr = new DynamicObject[dynamicObjectCollection.size()];

        this.fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);

        //执行新增修改
        this.execOperate(SUBMIT, dynamicObjectArr);
        //执行删除
        this.execDelete(dynamicObjectCollection);
        this.getView().setVisible(false, new String[]{"submit", "save", "unaudit", "advcontoolbarap"});
        this.getView().setVisible(true, new String[]{"unsubmit", "audit"});
        // Disabling "dataflex" locks the form while submitted; unsubmit and unaudit enable it
        // again.
        this.getView().setEnable(false, new String[]{"dataflex"});
        //刷新 - 剩余可释放金额
        this.refreshLeftReleaseAmount();
    }


    /**
     * 功能：修改校验
     * 参数：操作按钮key
     */
    private boolean updateValidate(String itemKey){
        // The stored record is found from the first row's uniquecode, which fits the single-row
        // release form.
        String uniqueCode = (String)this.getModel().getValue("uniquecode", 0);
        DynamicObject debtRegisterDb = BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode(uniqueCode);
        BigDecimal releaseAmount = (BigDecimal)this.getCardEntryValue("releaseamount");
        BigDecimal leftReleaseAmount = (BigDecimal)this.getCardEntryValue("leftreleaseamount");
        // 若为 保存时，leftreleaseamount本身包含原分录金额，计算需要剔除原数据金额
        if (EmptyUtil.isNoEmpty(releaseAmount) &&
                ((EmptyUtil.isEmpty(debtRegisterDb) && releaseAmount.compareTo(leftReleaseAmount) > 0)
                        ||(Objects.equals(itemKey, "save")
                        && EmptyUtil.isNoEmpty(debtRegisterDb)
                        && releaseAmount.subtract(debtRegisterDb.getBigDecimal("releaseamount")).compareTo(leftReleaseAmount) > 0))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("本次释放金额应小于或等于剩余可释放金额。", "DebtRegisterDynamicPlugin_3",
                                    "tmc-gm-formplugin")
            );
            return true;
        }
        return false;
    }

    /**
     * 保存时，数据是否发生变化
     * @param itemKey 操作按钮key
     * @return true/false
     */
    private boolean isDataChanged(String itemKey){
        // Only an unchanged save is refused; a submit always passes, even when nothing changed.
        if (Objects.equals(itemKey, "save") && !this.getModel().getDataChanged()) {
            this.getView().showTipNotification(ResManager.loadKDString("数据没有发生变化，不需要保存。",
                    "DebtRegisterDynamicPlugin_4", "tmc-gm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 功能：刷新剩余可释放金额
     */
    private void refreshLeftReleaseAmount(){
        // Occupation rows have no remaining releasable amount, so only release rows are
        // recomputed.
        if (Objects.equals(this.getCardEntryValue("changetype"), DebtChangeTypeEnum.DEBT_OCCUPY.getValue())) {
            return;
        }
        this.setCardEntryValue("leftreleaseamount", this.calLeftReleaseAmount(this.getCardEntryValue("rootid")));
    }

    /**
     * 功能：封装保存提交数据
     * 参数：DynamicObjectCollection - 分录数据集
     */
    private void fillDynamicObjectArr(DynamicObject[] dynamicObjectArr, DynamicObjectCollection dynamicObjectCollection){
        //字典 - 将单行数据映射为债务登记实体
        IDataModel model = this.getModel();
        for(int i = 0; i < dynamicObjectCollection.size(); i++){
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);

            // Finds the stored record by the row's uniquecode; when none exists a new record is
            // created, so the uniquecode decides between update and insert.
            DynamicObject loadByUniqueCode =  BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode(dynamicObject.getString("uniquecode"));
            DynamicObject debtRegister = loadByUniqueCode == null ? BusinessDataServiceHelper.newDynamicObject("gm_debt_register") : loadByUniqueCode;

            // Creator and creation time are set only on new records, so re-saving keeps the
            // original values.
            if (loadByUniqueCode == null) {
                //创建人
                debtRegister.set("creator", RequestContext.get().getCurrUserId());
                debtRegister.set("createtime", new Date());
            }

            debtRegister.set("bindid", dynamicObject.get("bindid"));
            debtRegister.set("rootid", dynamicObject.get("rootid"));

            // Status is always set to SAVE before any operation; SUBMIT then moves the records on
            // from there.
            debtRegister.set("billstatus", BillStatusEnum.SAVE.getValue());
            // Header values such as org, groupid and the registration data are copied into every
            // row's record.
            debtRegister.set("org", model.getValue("org"));
            debtRegister.set("groupid", model.getValue("groupid"));
            debtRegister.set("uniquecode", dynamicObject.get("uniquecode"));

            debtRegister.set("registerdate", model.getValue("registerdate"));
            debtRegister.set("registerpeople", model.getValue("registerpeople"));
            debtRegister.set("description", model.getValue("description"));
            //分录
            debtRegister.set("gmbillno", dynamicObject.get("gmbillno"));
            debtRegister.set("changetype", dynamicObject.get("changetype"));
            debtRegister.set("reguaranteetype", dynamicObject.get("reguaranteetype"));
            debtRegister.set("guaranteedorg", dynamicObject.get("guaranteedorg"));
            debtRegister.set("guaranteedorgtext", dynamicObject.get("guaranteedorgtext"));
            debtRegister.set("creditortext", dynamicObject.get("creditortext"));
            debtRegister.set("begindate", dynamicObject.get("begindate"));
            debtRegister.set("enddate", dynamicObject.get("enddate"));
            debtRegister.set("businesscode", dynamicObject.get("businesscode"));
            debtRegister.set("currency", dynamicObject.get("currency"));
            debtRegister.set("convertrate", dynamicObject.get("convertrate"));
            debtRegister.set("amount", dynamicObject.get("amount"));
            debtRegister.set("guaranteerate", dynamicObject.get("guaranteerate"));
            // Only the amount that matches the change type is written, so an occupation record
            // never gets a release amount from this form, and the reverse.
            if (DebtChangeTypeEnum.DEBT_OCCUPY.getValue().equals(dynamicObject.getString("changetype"))) {
                debtRegister.set("occupyamount", dynamicObject.get("occupyamount"));
            } else {
                debtRegister.set("releaseamount", dynamicObject.get("releaseamount"));
            }
            debtRegister.set("remark", dynamicObject.get("remark"));
            debtRegister.set("isfinance", dynamicObject.get("isfinance"));
            dynamicObjectArr[i] = debtRegister;
        }
    }

    /**
     * 执行新增修改操作
     * @param operationKey 操作key
     * @param dynamicObjectArr 实体对象
     */
    private void execOperate(String operationKey, DynamicObject[] dynamicObjectArr){
        // Records are split by primary key: 0 marks one that was never stored, any other value an
        // existing one.
        List<DynamicObject> saveDynamicObjectArr = new ArrayList<>(); //新增数据
        List<DynamicObject> updateDynamicObjectArr = new ArrayList<>(); //修改数据

        for(int i = 0; i < dynamicObjectArr.length; i++){
            if(((Long)dynamicObjectArr[i].getPkValue()) == 0L){
                saveDynamicObjectArr.add(dynamicObjectArr[i]);
            } else {
                updateDynamicObjectArr.add(dynamicObjectArr[i]);
            }
        }

        //新增 修改
        try {
            //新增
            TmcOperateServiceHelper.execOperate(operationKey, "gm_debt_register",
                    saveDynamicObjectArr.toArray(new DynamicObject[0]), getOperateOption());
            //修改
            TmcOperateServiceHelper.execOperate(operationKey, "gm_debt_register",
                    updateDynamicObjectArr.toArray(new DynamicObject[0]), getOperateOption());
        } catch(Exception e){
            // The failure is logged with the operation key and rethrown, so the click still fails
            // and later steps are skipped.
            logger.error(operationKey + "异常", e);
            throw e;
        }
    }

    /**
     * 执行提交 审核操作
     * @param operationKey 操作key
     */
    private void execOperate(String operationKey){
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("debtregisterdetails");
        Object[] bindIds = new Object[dynamicObjectCollection.size()];

        for(int i = 0; i < bindIds.length; i++){
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            //通过唯一码 查询债务登记数据
            DynamicObject loadById = BaseDebtRegisterHelper
                    .loadSingleDebtRegisterByUniqueCode(dynamicObject.getString("uniquecode"));
            bindIds[i] = loadById.getPkValue();
        }
        TmcOperateServiceHelper.execOperate(operationKey, "gm_debt_register",
                bindIds, this.getOperateOption());
    }

    /**
     * 获取校验操作
     * @return OperateOption
     */
    private OperateOption getOperateOption(){
        OperateOption option = OperateOption.create();
        // Both variables are passed as the string "true" to every operation this class runs.
        option.setVariableValue("strictvalidation", String.valueOf(true));
        option.setVariableValue("isDynamicBillOp", String.valueOf(true));
        return option;
    }

    /**
     * 功能：执行删除
     * 参数：分录数据
     */
    private void execDelete(DynamicObjectCollection dynamicObjectCollection){
        // Release forms never delete group records; this check reads row 0, which
        // checkSaveAndSubmit makes sure exists before save and submit.
        if(dynamicObjectCollection == null || Objects.equals(dynamicObjectCollection
                          .get(0).getString("changetype"), DebtChangeTypeEnum.DEBT_RELEASE.getValue()) ){
            return;
        }
        String groupId = (String)this.getModel().getValue("groupid");
        // Loads every stored record of this registration by groupid, including the ones saved just
        // before this call.
        DynamicObject[] dynamicObjects = BaseDebtRegisterHelper.loadDebtRegisterByGroupId(groupId);
        Set<Object> currentSubmitBindIdSet = dynamicObjectCollection.stream()
                .map(d -> d.get("bindid")).collect(Collectors.toSet());
        Set<DynamicObject> fromDbDynamicObjectSet = Arrays.stream(dynamicObjects).collect(Collectors.toSet());
        //从数据库加载的分录数据，哪些分录bindid没有包含在当前提交的分录bindId中，则需要删除
        fromDbDynamicObjectSet.removeIf(r -> currentSubmitBindIdSet.contains(r.get("bindid")));
        if (!fromDbDynamicObjectSet.isEmpty()) {
            TmcOperateServiceHelper.execOperate(DELETE, "gm_debt_register",
                    fromDbDynamicObjectSet.stream().map(f -> f.getPkValue()).distinct().toArray(Object[]::new), this.getOperateOption());
        }
    }

    /**
     *功能：提交前必录字段校验 - 释放
     * 参数：
     */
    private void checkMustValidate(BeforeItemClickEvent evt){
        // 是否 释放，false 后续校验
        // Release rows are filled from a stored record and locked, so only occupation forms are
        // checked row by row.
        if (this.isReleaseBill()) {
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount("debtregisterdetails");
        StringBuilder errorInfo = new StringBuilder();
        for(int i = 0; i < entryRowCount; i++){
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("debtregisterdetails", i);
            String resErr = this.checkPropMult(rowEntity, "gmbillno",
                                              "reguaranteetype",
                                              "guaranteedorgtext",
                                              "currency", "occupyamount");
            if(EmptyUtil.isNoEmpty(resErr)){
                // Rows are numbered from 1 in the message, and all missing fields of a row appear
                // on one line.
                errorInfo.append(String.format(ResManager.loadKDString("第%1$s行字段“%2$s”必录。\n",
                                "DebtRegisterDynamicPlugin_7", "tmc-gm-formplugin"), i+1, resErr));
            }
        }
        if(EmptyUtil.isNoEmpty(errorInfo.toString())){
            this.getView().showTipNotification(errorInfo.toString(), 6000);
            // All faulty rows are reported at once, and the submit is cancelled.
            evt.setCancel(true);
        }
    }

    /**
     * 功能：字段必填验证
     * 参数： obj -单条数据集, values 待检验字段
     */
    private String checkPropMult(DynamicObject obj, String... values) {
        List<String> propList = new ArrayList<>();

        for(String value : values) {
            Object propValue = obj.get(value);
            // A field counts as missing when EmptyUtil.isNoEmpty is false for its value; a missing
            // property or one with no display name adds no text.
            if (!EmptyUtil.isNoEmpty(propValue)) {
                IDataEntityProperty property = obj.getDataEntityType().getProperties().get(value);
                if (!EmptyUtil.isEmpty(property)) {
                    LocaleString displayName = property.getDisplayName();
                    String propName = displayName != null ? displayName.getLocaleValue() : "";
                    if (!EmptyUtil.isEmpty(propName)) {
                        propList.add(propName);
                    }
                }
            }
        }
        // Joins the missing field names with "、"; an empty string means every field is filled.
        return propList.stream().collect(Collectors.joining("、"));
    }

    /**
     * 功能：保存提交校验
     * 参数：itemClick evt
     */
    private void checkSaveAndSubmit(BeforeItemClickEvent evt){
        String itemKey = evt.getItemKey();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("debtregisterdetails");
        // A bill with no rows cannot be saved or submitted, and the later checks rely on row 0
        // being there.
        if(entrys.isEmpty()){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先录入分录数据。", "DebtRegisterDynamicPlugin_1",
                                   "tmc-gm-formplugin"));
            evt.setCancel(true);
            return;
        }
        // A release bill needs a release amount on its single row before the limit check in
        // updateValidate can run.
        if(this.isReleaseBill() && EmptyUtil.isEmpty(entrys.get(0).getBigDecimal("releaseamount"))){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请填写“释放担保金额”。", "DebtRegisterDynamicPlugin_2",
                                   "tmc-gm-formplugin"));
            evt.setCancel(true);
            return;
        }

        //修改校验 - 保存前比较是否发生数据变动
        if(!this.isDataChanged(itemKey) || this.updateValidate(itemKey)){
            evt.setCancel(true);
        }
    }

    /**
     * 功能：担保金额校验
     * 参数：
     */
    private String checkGueeAmount(){
        StringBuilder errorInfo = new StringBuilder();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("debtregisterdetails");
        // Only occupation rows that have a contract, a non-"other" guaranteed-party type and a
        // guaranteed-party id count against a contract's available amount.
        List<DynamicObject> entryList = entrys.stream().filter(o ->
                DebtChangeTypeEnum.isOccupy(o
                        .getString("changetype")) && EmptyUtil.isNoEmpty(o.getDynamicObject("gmbillno"))
                        && !GuaranteeTypeEnum.isOther(o.getString("reguaranteetype"))
                        && EmptyUtil.isNoEmpty(o.getLong("guaranteedorg")))
                .collect(Collectors.toList());
        // Sums occupyamount per contract and guaranteed party, e.g. rows of 300 and 400 for
        // contract 10 and party 20 give the key "10#20" with 700.
        Map<String, BigDecimal> gueeConToUseAmountMap = entryList.stream().collect(
                Collectors.toMap(k -> k.getDynamicObject("gmbillno").getString("id") // 合同id
                                        + "#"+k.getString("guaranteedorg") //被担保人id
                                , value -> value.getBigDecimal("occupyamount")
                                , (v1,v2) -> v1.add(v2))
        );
        // Lookup tables for the message text; if ids repeat, the last row's name, bill number or
        // precision is kept.
        Map<Long, String> guarEdMap = entryList.stream().collect(Collectors.toMap(
                k -> k.getLong("guaranteedorg")
                , value -> value.getString("guaranteedorgtext")
                , (v1, v2) -> v2)
        );
        Map<Long, String> guarBillNoMap = entryList.stream().collect(Collectors.toMap(
                k -> k.getDynamicObject("gmbillno").getLong("id")
                , value -> value.getDynamicObject("gmbillno").getString("billno")
                , (v1, v2) -> v2)
        );
        Map<Long, Integer> guarCurrencyMap = entryList.stream().collect(Collectors.toMap(
                k -> k.getDynamicObject("gmbillno").getLong("id")
                , value -> value.getDynamicObject("gmbillno").getDynamicObject("currency").getInt("amtprecision")
                , (v1, v2) -> v2)
        );
        for (Map.Entry<String, BigDecimal> gueeCon : gueeConToUseAmountMap.entrySet()) {
            String[] conIdToUseArr = gueeCon.getKey().split("#");
            Long gueConId = Long.valueOf(conIdToUseArr[0]);  //担保合同id
            Long guaranteedOrgId = Long.valueOf(conIdToUseArr[1]);  //被担保人
            // 判断是否大于可用额度
            BigDecimal availAmt = GuaranteeUseHelper.getGContractAvailableDutyAmt(gueConId, guaranteedOrgId);
            // Only a sum above the available amount is reported; equal amounts pass, e.g. 700
            // against 600 gives a message line.
            if(gueeCon.getValue().compareTo(availAmt) > 0){
                errorInfo.append(String.format(ResManager.loadKDString("担保合同%1$s的被担保人“%2$s”可用额度为%3$s。\n",
                        "DebtRegisterDynamicPlugin_6", "tmc-gm-formplugin"),
                        guarBillNoMap.get(gueConId), guarEdMap.get(guaranteedOrgId),
                        availAmt.setScale(guarCurrencyMap.getOrDefault(gueConId, 4), RoundingMode.HALF_UP)));
            }
        }
        // An empty string means no pair is over its limit, so the submit goes ahead without a
        // confirm.
        return errorInfo.toString();
    }

    /**
     * 功能：判断是否为释放单据
     * 参数：
     */
    private boolean isReleaseBill(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only the exact value "RELEASE" counts; NEW and any other or missing value are treated as
        // not a release.
        if ("RELEASE".equals(formShowParameter.getCustomParam("operateType"))) {
            return true;
        }
        return false;
    }
}
