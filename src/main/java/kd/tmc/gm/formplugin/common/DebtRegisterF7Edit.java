/*
 * Lets a debt registration form pick the guaranteed party through a clickable text field instead
 * of a plain lookup. It serves two layouts: in gm_debt_register_dynamic the fields sit on the
 * current row of the debtregisterdetails entry, while in gm_debt_register they are header fields.
 * Each method branches on the form id to read the right place. A click first checks that a
 * guarantee contract and a guaranteed-party type are chosen, then opens that type's list form,
 * filtered to the parties the contract names. The close callback writes the chosen id to
 * guaranteedorg and its name to the text field. Before postback the form rejects a type the
 * contract doesn't carry, and rejects typed text unless the type is "other".
 */
package kd.tmc.gm.formplugin.common;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * @Description: 债务登记 担保详情分录 的被担保人
 */
public class DebtRegisterF7Edit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the text field opens the picker; the field is also typable, which
        // beforeFieldPostBack polices.
        this.addClickListeners("guaranteedorgtext");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        String key = srcControl.getKey();

        if ("guaranteedorgtext".equals(key)){
            // 单据编辑界面的标识
            String formId = this.getView().getFormShowParameter().getFormId();
            // Form ids other than the two known ones skip these checks and go straight to showF7.
            if ("gm_debt_register_dynamic".equals(formId)){
                // Values are read from the entry row that currently has focus.
                Integer rowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
                DynamicObject gmContract = (DynamicObject) this.getModel().getValue("gmbillno",rowIndex);
                if (EmptyUtil.isEmpty(gmContract)){
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("请先选择“担保单据编号”。","DebtRegisterF7Edit_0", "tmc-gm-formplugin")));
                    return;
                }
                Object reGuaranteeType = this.getModel().getValue("reguaranteetype", rowIndex);
                if (EmptyUtil.isEmpty(reGuaranteeType)){
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("请先选择“被担保人类型”。","DebtRegisterF7Edit_1", "tmc-gm-formplugin")));
                    return;
                }
            }else if ("gm_debt_register".equals(formId)){
                DynamicObject gmContract = (DynamicObject) this.getModel().getValue("gmbillno");
                if (EmptyUtil.isEmpty(gmContract)){
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("请先选择“担保单据编号”。","DebtRegisterF7Edit_0", "tmc-gm-formplugin")));
                    return;
                }
                Object reGuaranteeType = this.getModel().getValue("reguaranteetype");
                if (EmptyUtil.isEmpty(reGuaranteeType)){
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("请先选择“被担保人类型”。","DebtRegisterF7Edit_1", "tmc-gm-formplugin")));
                    return;
                }
            }
            // showF7 re-reads the type and the contract itself, rather than receiving them from
            // here.
            showF7(key);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        if ("guaranteedorgtext".equals(key)){
            Object newValue = changeSet[0].getNewValue();
            // Clearing the text resets guaranteedorg to a Long zero, so an id doesn't outlive its
            // displayed name.
            if (EmptyUtil.isEmpty(newValue))this.getModel().setValue("guaranteedorg",0L);
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        // 修改值的字段
        String key = source.getKey();
        // 非分录字段，则值为-1.
        int rowIdx = e.getRowIndex();
        // 用户输入的值
        Object value = e.getValue();
        // rowIdx is -1 for header fields, which is the case in gm_debt_register.
        if ("reguaranteetype".equals(key)){
            DynamicObject gmContract = null;
            // 单据编辑界面的标识
            String formId = this.getView().getFormShowParameter().getFormId();
            if ("gm_debt_register_dynamic".equals(formId)){
                gmContract = (DynamicObject) this.getModel().getValue("gmbillno",rowIdx);
            }else if ("gm_debt_register".equals(formId)){
                gmContract = (DynamicObject) this.getModel().getValue("gmbillno");
            }
            // Without a contract there is nothing to compare against, so any type is accepted.
            if (null == gmContract) return;
            QFilter qFilter = new QFilter("id", "=", gmContract.getPkValue());
            // One result row per guaranteed-party entry of the contract, each carrying that
            // entry's type.
            DynamicObjectCollection guaranteedOrgDoList = QueryServiceHelper.query("gm_guaranteecontract",
                "entry_guaranteedorg.b_reguaranteetype", qFilter.toArray());
            // The ORG value is folded into TMCORG, so the allowed set never holds ORG. Example:
            // contract entries of types ORG and TMCORG both yield just {TMCORG}.
            Set<String> reGuaranteeTypeSet = guaranteedOrgDoList.stream()
                .map(g->GuaranteeTypeEnum.ORG.getValue().equals(g.getString("entry_guaranteedorg.b_reguaranteetype"))?GuaranteeTypeEnum.TMCORG.getValue():g.getString("entry_guaranteedorg.b_reguaranteetype"))
                .collect(Collectors.toSet());
            // The raw posted value must be in the set; otherwise the edit is cancelled and the
            // control redrawn from the model.
            if (!reGuaranteeTypeSet.contains(value)){
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("担保合同“%s”不存在该被担保人类型。", "DebtRegisterF7Edit_2",
                    "tmc-gm-formplugin", gmContract.getString("billno")));
                updateViewProp("reguaranteetype", rowIdx);
                return;
            }
        }else if ("guaranteedorgtext".equals(key)){
            // Free text is allowed only for a type GuaranteeTypeEnum.isOther accepts; other types
            // must come through the picker, so the id and the name stay paired.
            if (EmptyUtil.isNoEmpty(e.getValue()) && !GuaranteeTypeEnum.isOther((String) this.getModel().getValue("reguaranteetype", rowIdx))){
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("被担保人类型非“其他”时不能直接输入，请通过选择方式录入。", "DebtRegisterF7Edit_3",
                    "tmc-gm-formplugin"));
                updateViewProp("guaranteedorgtext", rowIdx);
            }
        }
    }

    private void showF7(String textField) {
        String formId = this.getView().getFormShowParameter().getFormId();
        // 被担保人类型
        String reGuaranteeType = null;
        DynamicObject gmContract = null;
        if ("gm_debt_register_dynamic".equals(formId)){
            Integer rowIndex = this.getModel().getEntryCurrentRowIndex("debtregisterdetails");
            reGuaranteeType = (String) this.getModel().getValue("reguaranteetype", rowIndex);
            gmContract = (DynamicObject) this.getModel().getValue("gmbillno",rowIndex);
        }else if ("gm_debt_register".equals(formId)){
            reGuaranteeType = (String) this.getModel().getValue("reguaranteetype");
            gmContract = (DynamicObject) this.getModel().getValue("gmbillno");
        }
        // Nothing opens when the type is empty or "other", because those parties are entered as
        // text.
        if (EmptyUtil.isEmpty(reGuaranteeType)|| GuaranteeTypeEnum.isOther(reGuaranteeType)) return;
        // The list form to open is chosen from the type by GuaranteeTypeEnum.getFormId.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(
            GuaranteeTypeEnum.getFormId(reGuaranteeType), false, 3, true);


        addCustomFilter(lsp, reGuaranteeType, gmContract);
        // 参数：组织职能
        lsp.setCustomParam("orgFuncId", "08");
        // 创建一个关闭时的回调函数
        CloseCallBack closeCallBack = new CloseCallBack(this, textField);
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

        if ("guaranteedorgtext".equals(actionId)){
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) e.getReturnData();
            // A null result means the list closed without a choice; when rows do come back, only
            // the first one is used.
            if (selectedRowCol == null) {
                return;
            }
            Long selectPk = (Long) selectedRowCol.get(0).getPrimaryKeyValue();
            String name = selectedRowCol.get(0).getName();
            // 被担保人
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "guaranteedorg", selectPk);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),actionId, name);
        }
    }

    /**
     * Protected so subclasses can change the filter. With no contract, no filter is added.
     * Otherwise the list is limited to the contract's guaranteed parties of the chosen type, with
     * ORG treated as TMCORG. If none match, the set is empty, so the list is filtered on an empty
     * set. Example: entries (TMCORG, 11), (ORG, 12), (other, 13) with TMCORG chosen give the id
     * set {11, 12}.
     */
    protected void addCustomFilter(ListShowParameter lsp, String reGuaranteeType, DynamicObject gmContract){
        // 加载过滤
        List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();
        if (gmContract != null){
            QFilter qFilter = new QFilter("id", "=", gmContract.getPkValue());
            DynamicObjectCollection guaranteedOrgDoList = QueryServiceHelper.query("gm_guaranteecontract",
                "entry_guaranteedorg.b_reguaranteetype,entry_guaranteedorg.b_guaranteedorg", qFilter.toArray());
            Set<Long> guaranteedOrgSet = new HashSet<>(guaranteedOrgDoList.size());
            if (EmptyUtil.isNoEmpty(guaranteedOrgDoList)){
                for (DynamicObject guaranteedOrgDo : guaranteedOrgDoList){
                    String guaranteedType = guaranteedOrgDo.getString("entry_guaranteedorg.b_reguaranteetype");
                    guaranteedType = (GuaranteeTypeEnum.ORG.getValue().equals(guaranteedType))?GuaranteeTypeEnum.TMCORG.getValue():guaranteedType;
                    // 过滤被担保人类型
                    if (reGuaranteeType.equals(guaranteedType)) guaranteedOrgSet.add(guaranteedOrgDo.getLong("entry_guaranteedorg.b_guaranteedorg"));
                }
            }
            lspQFilter.add(new QFilter("id", "in", guaranteedOrgSet));
        }
    }

    /**
     * Redraws one entry cell in the dynamic form, or the header field in the plain form; other
     * form ids get no refresh.
     */
    private void updateViewProp(String prop, int rowIdx){
        // 单据编辑界面的标识
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("gm_debt_register_dynamic".equals(formId)){
            this.getView().updateView(prop, rowIdx);
        }else if ("gm_debt_register".equals(formId)){
            this.getView().updateView(prop);
        }
    }
}
