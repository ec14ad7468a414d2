/*
 * Drives the edit form of a pledge bill: it fills defaults on a new bill and locks or unlocks
 * fields by pledge type, by ownership and by how the form was opened. It also keeps derived values
 * in step as the user edits. Load, create and copy events set pledgevalue from the current
 * appraised value minus the total already pledged. Property changes recompute it, or roll a bad
 * amount back to the stored one through checkIsUnderZero. Before the pledge-type and external-org
 * lookups open, their lists are narrowed; on an audited bill, the last change-history snapshot is
 * compared with the current values and the differences are shown as a tip.
 */
package kd.tmc.gm.formplugin.pledgebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.PledgeSourceEnum;
import kd.tmc.gm.common.enums.PledgeTypeEnum;
import kd.tmc.gm.common.enums.RealRightEnum;
import kd.tmc.gm.common.enums.UseRangeEnum;
import kd.tmc.gm.common.helper.GuaranteeHelper;

public class PledgeBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 抵（质）押物类型
        BasedataEdit pledgeTypeEdit = this.getControl("pledgetypeid");
        // The plugin listens to its own lookups, so beforeF7Select receives events from both
        // controls and tells them apart by control key.
        pledgeTypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit eOrgEdit = this.getControl("eorg");
        eOrgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 根据用户下默认组织带出本位币
        Long baseCurrencyID = GuaranteeHelper.getCurrencyByOrg(RequestContext.get().getOrgId());
        getModel().setValue("currencyid",baseCurrencyID);
        changeRightPerson();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        checkIsFromChange();
        // 权属单位为“用户组织”,则权利人信息不可编辑
        String realRightValue = (String)this.getModel().getValue("realright");
        if(RealRightEnum.USER_ORG.getValue().equals(realRightValue)) {
            // This only locks the field; unlike changeRightPerson it does not refill the right
            // holder, so the loaded value is shown unchanged.
            this.getView().setEnable(Boolean.FALSE, "realrightpersonid");
        }
        showPledgeNo();
        initPledgeValue((BigDecimal)getModel().getValue("totalpledgevalue"));
    }

    /**
     * The available pledge value is the current appraised value minus the amount already pledged,
     * e.g. 1000 - 300 gives 700. It is written without a property-change event, so no
     * propertyChanged branch runs for pledgevalue.
     */
    private void initPledgeValue(BigDecimal totalPledgeValue) {
        BigDecimal currentAppraisedValue = (BigDecimal)this.getModel().getValue("currentappraisedvalue");
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(),this.getModel(),"pledgevalue",currentAppraisedValue.subtract(totalPledgeValue));
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill takes the whole current appraised value as pledgevalue and ignores
        // totalpledgevalue, unlike initPledgeValue.
        this.getModel().setValue("pledgevalue", this.getModel().getValue("currentappraisedvalue"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (Arrays.asList("submit", "unsubmit", "audit", "unaudit").contains(args.getOperateKey())
                && args.getOperationResult().isSuccess()) {
            // Only a successful submit, unsubmit, audit or unaudit clears the dirty flag. A failed
            // operation or any other key leaves it set, so earlier edits still count as unsaved.
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (key) {
            case "pledgetypeid":
                // 非反担保属性时，只能选择同属性的抵（质）押物类型
                String attributeValue = (String)this.getModel().getValue("attribute");
                // A counter-guarantee bill may pick a type of any attribute; for any other
                // attribute, the list only shows types whose own attribute equals the bill's.
                if(!PledgeTypeEnum.COUNTER_GUARANTEE.getValue().equals(attributeValue)) {
                    BasedataEdit basedataEdit = this.getControl("pledgetypeid");
                    if(null != basedataEdit) {
                        QFilter qFilter = new QFilter("attribute","=",attributeValue);
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    }
                }
                break;
            case "eorg":
                // 过滤掉资金组织本身
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Without a funding org there is nothing to exclude, so the lookup is cancelled
                // and the user is asked to fill that field first.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写资金组织。", "PledgeBillEdit_04", "tmc-gm-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // The external-org list hides the funding org itself, so this lookup can never put
                // the same org in both fields.
                QFilter qFilter = new  QFilter("id", "!=", org.getPkValue());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "realright":
                changeRightPerson();
                break;
            case "attribute":
                // The old type may not pass the attribute filter any more, so it is cleared.
                // Because setValue raises the model's change event, the pledgetypeid branch below
                // then also clears the pledge number and name.
                this.getModel().setValue("pledgetypeid",null);
                break;
            case "pledgetypeid":
                // The editability of the original and initial appraised values is re-evaluated for
                // the new type first. The number is then reset to 0L and the name to null, both
                // without change events, so no further branches fire.
                showPledgeNo();
                // 切换抵（质）押物类型，清空抵（质）押物编号和名称
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(),this.getModel(),"pledgeno",0L);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(),this.getModel(),"pledgename",null);
                break;
            case "begindate":
                Date beginDate = (Date)this.getModel().getValue("begindate");
                Date endDate = (Date)this.getModel().getValue("enddate");
                // Only a complete pair is checked, and equal dates pass. When the new begin date
                // falls after the end date, the begin date just entered is cleared, not the end
                // date.
                if (EmptyUtil.isNoEmpty(beginDate) && EmptyUtil.isNoEmpty(endDate) && beginDate.after(endDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期。","PledgeBillEdit_01","tmc-gm-formplugin"));
                    this.getModel().setValue("begindate",null);
                    return;
                }
                break;
            case "enddate":
                Date beginDate1 = (Date) this.getModel().getValue("begindate");
                Date endDate1 = (Date) this.getModel().getValue("enddate");
                // This is the same rule seen from the other side: the end date just entered is the
                // one cleared.
                if (EmptyUtil.isNoEmpty(beginDate1) && EmptyUtil.isNoEmpty(endDate1) && endDate1.before(beginDate1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束日期不能小于开始日期。","PledgeBillEdit_02","tmc-gm-formplugin"));
                    this.getModel().setValue("enddate",null);
                    return;
                }
                break;
            case "usablerange":
                // 使用范围不是指定共享时，清空共享组织分录
                String useRange = (String) this.getModel().getValue("usablerange");
                // Share-org rows apply only under the specified-share range, so any other range,
                // including an empty one, deletes every row of shareorgentry.
                if (!UseRangeEnum.SPECIFY_SHARE.getValue().equals(useRange)) {
                    this.getModel().deleteEntryData("shareorgentry");
                }
                break;
            // 校验“最初评估价值”是否合规
            case "initialappraisedvalue":
                // checkIsUnderZero rejects only negative amounts, because its compareTo test is
                // strict. A rejected value is put back to the stored one when the bill exists in
                // the database.
                if(checkIsUnderZero("initialappraisedvalue",BigDecimal.ZERO)) {
                    this.getView().showTipNotification(ResManager.loadKDString("“最初评估价值”应大于0。", "PledgeBillEdit_7", "tmc-gm-formplugin"));
                } else {
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    // While the bill is in saved status and not shown as a history snapshot, the
                    // current appraised value follows the initial one. That setValue runs the
                    // currentappraisedvalue branch, which validates the value and recomputes
                    // pledgevalue.
                    if (BillStatusEnum.SAVE.getValue().equals(getModel().getValue("billstatus")) && !customParams.containsKey("openHistoryId")) {
                        this.getModel().setValue("currentappraisedvalue",this.getModel().getValue("initialappraisedvalue"));
                    }
                }
                break;
            // 校验“当前评估价值”是否合规
            case "currentappraisedvalue":
                if(checkIsUnderZero("currentappraisedvalue",BigDecimal.ZERO)) {
                    this.getView().showTipNotification(ResManager.loadKDString("“当前评估价值”应大于0。", "PledgeBillEdit_8", "tmc-gm-formplugin"));
                } else {
                    // A non-negative value must also not fall below totalpledgevalue. If it does,
                    // the stored value is restored without a tip and pledgevalue keeps its old
                    // figure. E.g. with 300 already pledged, 200 is rolled back, while 1000 gives
                    // a pledgevalue of 700.
                    if(checkIsUnderZero("currentappraisedvalue",(BigDecimal)this.getModel().getValue("totalpledgevalue"))) {
                        break;
                    }
                    initPledgeValue((BigDecimal)this.getModel().getValue("totalpledgevalue"));
                }
                break;
            // 原值应大于0
            case "originalvalue":
                if(checkIsUnderZero("originalvalue",BigDecimal.ZERO)) {
                    this.getView().showTipNotification(ResManager.loadKDString("“原值”应大于0。", "PledgeBillEdit_9", "tmc-gm-formplugin"));
                }
                break;
            case "realrightpersonid":
                // 抵（质）押物类型有来源时切换权利人，清空抵（质）押物编号和名称
                DynamicObject pledgeType = (DynamicObject)this.getModel().getValue("pledgetypeid");
                // When the pledge type carries a source, a new right holder clears the text
                // number, number and name without change events; types without a source keep them.
                if (EmptyUtil.isNoEmpty(pledgeType) && EmptyUtil.isNoEmpty(pledgeType.get("source"))) {
                    TmcViewInputHelper.clearValWithoutPropChgEvt(getView(), this.getModel(), new String[] {
                            "pledgetextno", "pledgeno", "pledgename"
                    });
                }
                break;
            default:
                break;
        }
    }

    /************
     * 校验该字段值是否小于比较值，小于时恢复为数据库原有值
     */
    private boolean checkIsUnderZero(String propName,BigDecimal compPropValue) {
        // The stored row is looked up by id and only propName is read. For a bill not yet saved,
        // no row is found, so a value below compPropValue is reported but left in place. The
        // restore skips the change event, so the same branch is not re-entered. E.g. -5 against
        // zero returns true and brings back the stored amount.
        QFilter qFilter = new QFilter("id", "=", this.getModel().getValue("id"));
        // 当前单据数据库原有值
        DynamicObject pledgeBill = QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(), propName, qFilter.toArray());
        // 当前值
        BigDecimal propValue = (BigDecimal)this.getModel().getValue(propName);
        if (propValue.compareTo(compPropValue) < 0) {
            if (EmptyUtil.isNoEmpty(pledgeBill)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, pledgeBill.getBigDecimal(propName));
            }
            return true;
        }
        return false;
    }

    /*****
     * 根据抵（质）押物类型控制原值、最初评估价值是否可编辑
     */
    private void showPledgeNo() {
        DynamicObject pledgeType = (DynamicObject)this.getModel().getValue("pledgetypeid");
        if(EmptyUtil.isNoEmpty(pledgeType)) {
            // 原值、最初评估价值可编辑
            this.getView().setEnable(Boolean.TRUE,"originalvalue","initialappraisedvalue");

            // 若类型来源为存款管理或投资理财，则“原值”、“最初评估价值”不可编辑
            Object source = pledgeType.get("source");
            if(PledgeSourceEnum.DEPOSIT_MANAGEMENT.getValue().equals(source) || PledgeSourceEnum.INVESTMENT_FINANCE.getValue().equals(source)) {
                TmcViewInputHelper.registerDisableStatus(getView(),new String[] {"originalvalue","initialappraisedvalue"});
            }
        }
    }

    /*****
     * 根据权属单位控制“权利人”
     */
    private void changeRightPerson() {
        String realRightValue = (String)this.getModel().getValue("realright");
        // Under user-org ownership, the right holder is derived from the funding org and locked.
        // Any other ownership unlocks both fields but keeps whatever values they hold.
        if(RealRightEnum.USER_ORG.getValue().equals(realRightValue)) {
            // 若权属单位选择“用户组织，则权利人只能是该用户组织，此时权利人信息不可编辑
            DynamicObject orgIdObject = (DynamicObject)this.getModel().getValue("org");
            this.getView().setEnable(Boolean.FALSE,"realrightpersonid","realrightpersontext");
            if(EmptyUtil.isNoEmpty(orgIdObject)) {
                Long orgId = orgIdObject.getLong("id");
                // The org itself becomes the right holder when checkOrgFunction with "10" returns
                // true. Otherwise the company in the map returned by getCompanyByOrg gives both the
                // id and the text. With no funding org, or an empty map, the fields are only locked.
                boolean isLegalPerson = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
                if(isLegalPerson) {
                    // 组织本身具有法人职能
                    DynamicObject org = TmcOrgDataHelper.getOrgById(orgId);
                    this.getModel().setValue("realrightpersonid",orgId);
                    this.getModel().setValue("realrightpersontext",org.getString("name"));
                } else {
                    Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId);
                    if(EmptyUtil.isNoEmpty(companyByOrg)) {
                        DynamicObject org = TmcOrgDataHelper.getOrgById((Long)companyByOrg.get("id"));
                        this.getModel().setValue("realrightpersontext",org.getString("name"));
                        this.getModel().setValue("realrightpersonid",companyByOrg.get("id"));
                    }
                }
            }
        } else {
            this.getView().setEnable(Boolean.TRUE,"realrightpersonid","realrightpersontext");
        }
    }

    /***********
     * 变更字段规则
     */
    private void checkIsFromChange() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Nothing here runs when the fromchange parameter is present. A history snapshot
        // (openHistoryId) locks the main fields and hides both status fields; a normal open only
        // locks pledgerate.
        if (!customParams.containsKey("fromchange")) {
            if(customParams.containsKey("openHistoryId")) {
                this.getView().setEnable(Boolean.FALSE,new String[] {
                        "bizdate","attribute","realright","realrightpersontext","currencyid","pledgetypeid",
                        "pledgeno","pledgename","totalpledgevalue","pledgevalue","begindate","remark"
                });
                this.getView().setVisible(Boolean.FALSE,"billstatus","pledgestatus");
            } else {
                // “抵（质）押率”不可编辑
                this.getView().setEnable(Boolean.FALSE,"pledgerate");
            }
            // 修改的内容提示
            if (BillStatusEnum.AUDIT.getValue().equals(getModel().getValue("billstatus"))) {
                // On an audited bill, the latest change-history record is deserialized and
                // compared field by field with the model; when no record exists, no tip is built.
                DynamicObject historyDyn = BillChangeHistoryHelper.getLastChangeHistory((Long) getModel().getValue("id"), getModel().getDataEntityType().getName());
                if (EmptyUtil.isEmpty(historyDyn)) {
                    return;
                }
                historyDyn = BillChangeHistoryHelper.deserializeBillInfo(historyDyn);
                BigDecimal originalValue = historyDyn.getBigDecimal("originalvalue"); // 原值
                BigDecimal initialAppraisedValue = historyDyn.getBigDecimal("initialappraisedvalue"); // 最初评估价值
                BigDecimal appraisedValue = historyDyn.getBigDecimal("currentappraisedvalue"); // 当前评估价值
                int pledgeRate = historyDyn.getInt("pledgerate"); // 抵（质）押率
                String usableRange = historyDyn.getString("usablerange"); // 使用范围
                Date endDate = historyDyn.getDate("enddate"); // 抵（质）押结束日

                BigDecimal originalValueNew = (BigDecimal) getModel().getValue("originalvalue"); // 原值
                BigDecimal initialAppraisedValueNew = (BigDecimal) getModel().getValue("initialappraisedvalue"); // 最初评估价值
                BigDecimal appraisedValueNew = (BigDecimal) getModel().getValue("currentappraisedvalue"); // 当前评估价值
                int pledgeRateNew = (Integer) getModel().getValue("pledgerate"); // 抵（质）押率
                String usableRangeNew = (String) getModel().getValue("usablerange"); // 使用范围
                Date endDateNew = (Date) getModel().getValue("enddate"); // 抵（质）押结束日

                String prefix = ResManager.loadKDString("以下字段有修改：\n", "PledgeBillEdit_10", "tmc-gm-formplugin");
                String tips = "";
                // Amounts compare by value, so 100 and 100.00 count as equal. They are shown
                // rounded half-up to two places, e.g. 1234.567 appears as 1234.57.
                if (originalValue.compareTo(originalValueNew) != 0) {
                    tips += String.format(ResManager.loadKDString("“原值”从“%1$s”修改为“%2$s”\n", "PledgeBillEdit_11", "tmc-gm-formplugin"),
                            originalValue.setScale(2,BigDecimal.ROUND_HALF_UP), originalValueNew.setScale(2,BigDecimal.ROUND_HALF_UP));
                }
                if (initialAppraisedValue.compareTo(initialAppraisedValueNew) != 0) {
                    tips += String.format(ResManager.loadKDString("“最初评估价值”从“%1$s”修改为“%2$s”\n", "PledgeBillEdit_12", "tmc-gm-formplugin"),
                            initialAppraisedValue.setScale(2,BigDecimal.ROUND_HALF_UP), initialAppraisedValueNew.setScale(2,BigDecimal.ROUND_HALF_UP));
                }
                if (appraisedValue.compareTo(appraisedValueNew) != 0) {
                    tips += String.format(ResManager.loadKDString("“评估价值”从“%1$s”修改为“%2$s”\n", "PledgeBillEdit_13", "tmc-gm-formplugin"),
                            appraisedValue.setScale(2,BigDecimal.ROUND_HALF_UP), appraisedValueNew.setScale(2,BigDecimal.ROUND_HALF_UP));
                }
                if (pledgeRate != pledgeRateNew) {
                    // The doubled percent sign makes String.format print one literal percent sign.
                    // Usable ranges are shown by name through UseRangeEnum.getName, and dates as
                    // yyyy-MM-dd.
                    tips += String.format(ResManager.loadKDString("“抵质押率（%%）”从“%1$s”修改为“%2$s”\n", "PledgeBillEdit_14", "tmc-gm-formplugin"), pledgeRate, pledgeRateNew);
                }
                if (!usableRange.equals(usableRangeNew)) {
                    tips += String.format(ResManager.loadKDString("“使用范围”从“%1$s”修改为“%2$s”\n", "PledgeBillEdit_15", "tmc-gm-formplugin"),
                            UseRangeEnum.getName(usableRange), UseRangeEnum.getName(usableRangeNew));
                }
                if (endDate.compareTo(endDateNew) != 0) {
                    tips += String.format(ResManager.loadKDString("“抵（质）押结束日”从“%1$s”修改为“%2$s”\n", "PledgeBillEdit_16", "tmc-gm-formplugin"),
                            DateUtils.formatString(endDate, "yyyy-MM-dd"), DateUtils.formatString(endDateNew, "yyyy-MM-dd"));
                }

                // All differences go into one notification after the heading; when none differ, no
                // notification is shown.
                if (EmptyUtil.isNoEmpty(tips)) {
                    this.getView().showTipNotification(prefix + tips,6000);
                }
            }
        }
    }

}
