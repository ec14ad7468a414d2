/*
 * Drives a letter-of-guarantee edit form: it narrows and captions the pick lists for guarantee
 * variety, applying organization and local reissue bank, and keeps related fields consistent while
 * the user edits. Date checks run in beforeFieldPostBack, before a typed value reaches the model,
 * while propertyChanged recomputes dependent fields afterwards. Start date, guarantee term and
 * expiry date work as a triangle: changing the start or the term derives the expiry, and changing
 * the expiry derives the term. Those derived writes use setValWithoutPropChgEvt, so they never
 * re-enter each other. Amount, comprehensive fee rate and estimated total fee are kept in step the
 * same way, rounded to the currency's amount precision, and the currency itself defaults from the
 * main business organization.
 */
package kd.tmc.gm.formplugin.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 开函基础类
 */
public class AbstractLetterBaseEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the before-F7 listener of four basedata fields, so that opening
     * their pick lists goes through beforeFieldPostBack's sibling, beforeF7Select. Each getControl
     * key must exist on the form, or the add call fails on null.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 担保品种
        BasedataEdit guaranteeVarietyEdit = this.getControl("guaranteevariety");
        guaranteeVarietyEdit.addBeforeF7SelectListener(this);
        // 申请单位
        BasedataEdit applyOrgEdit = this.getControl("applyorg");
        applyOrgEdit.addBeforeF7SelectListener(this);
        // 本地补开银行
        BasedataEdit localReissueBankEdit = this.getControl("localreissuebank");
        localReissueBankEdit.addBeforeF7SelectListener(this);
        // 主业务组织
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7Evt) {
        String propName = f7Evt.getProperty().getName();
        // Dispatches on the field's property name; any other name passes through with the pick
        // list left untouched.
        switch (propName) {
            case "guaranteevariety":
                guaranteeVarietyF7Evt(f7Evt);
                break;
            case "applyorg":
                applyOrgF7Evt(f7Evt);
                break;
            case "org":
                orgF7Evt();
                break;
            case "localreissuebank":
                localReissueBankF7Evt(f7Evt);
                break;
            default:
                break;
        }
    }

    /**
     * 本地补开银行F7打开事件
     * @param f7Evt 档案过滤事件对象
     */
    private void localReissueBankF7Evt(BeforeF7SelectEvent f7Evt) {
        // 是否补开
        boolean isreissue = (boolean)this.getModel().getValue("isreissue");
        // 添加过滤银行条件
        if(isreissue){
            // 融资组织
            DynamicObject finorginfo = (DynamicObject) this.getModel().getValue("finorginfo");
            // Only when reissue is checked and a financing entity is set, that entity is excluded
            // from the bank list; otherwise the list opens unfiltered by this method.
            if(EmptyUtil.isNoEmpty(finorginfo)){
                ListShowParameter formShowParameter = (ListShowParameter)f7Evt.getFormShowParameter();
                // Appends to the list's existing filters, so any filters already there still apply
                // together with this one.
                formShowParameter.getListFilterParameter().getQFilters().add(
                        new QFilter("id", "!=", finorginfo.getPkValue()));
            }
        }
    }

    /**
     * 主业务组织打开F7事件
     */
    private void orgF7Evt() {
        // 是否补开
        boolean isreissue = (boolean)this.getModel().getValue("isreissue");
        // In reissue mode, merely opening the org picker clears the applying organization, whether
        // or not a new org is then picked or the picker is cancelled.
        if(isreissue){
            // 如果是补开，则将申请单位值设置为空
            this.getModel().setValue("applyorg", null);
        }
    }

    /**
     * A new record gets its currency from the default main business organization, if one is filled
     * in.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认主业务组织的本币币别
        applyDefCurrency();
    }

    /**
     * 申请单位F7打开事件
     * @param f7Evt 事件
     */
    public void applyOrgF7Evt(BeforeF7SelectEvent f7Evt) {
        // 是否补开
        boolean isReissue = (boolean)this.getModel().getValue("isreissue");
        //加载过滤商业银行
        ListShowParameter showParameter = (ListShowParameter) f7Evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Drops any earlier "id" filter first, so repeated openings don't stack id conditions; in
        // reissue mode the list is therefore left with no id restriction at all.
        qFilters.removeIf(e -> "id".equals(e.getProperty()));
        if (!isReissue) {
            String appId = getView().getFormShowParameter().getAppId();
            // Outside reissue mode, the list is limited to the organization ids the helper returns
            // for the current user, this app and this entity type; a null result leaves the list
            // unrestricted.
            List<Long> comIdList = TmcOrgDataHelper.getNewAuthorizedBankOrgId(
                RequestContext.get().getCurrUserId(), appId,
                this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            if (null != comIdList) qFilters.add(new QFilter("id", "in", comIdList));
        }
    }

    /**
     * 担保品种F7打开事件
     * @param f7Evt 事件
     */
    private void guaranteeVarietyF7Evt(BeforeF7SelectEvent f7Evt){
        IDataEntityProperty prop = this.getModel().getProperty("guaranteevariety");
        LocaleString curDisplayName = prop.getDisplayName();
        ListShowParameter sp = (ListShowParameter) f7Evt.getFormShowParameter();
        // The picker caption follows the field's current display name, so renaming the field
        // carries into the list window.
        sp.setCaption(curDisplayName.toString());
        sp.setF7Style(2);
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the fields named below react; comprehfeerate and amount share one handler because
        // either change recomputes the estimated total fee.
        String key = e.getProperty().getName();
        switch (key){
            case "startdate":
                // 开函起始日期修改时 触发事件
                startDateChgEvt();
                break;
            case "expiredate":
                // 开函到期日修改时 触发
                expireDateChgEvt();
                break;
            case "guaranteeterm":
                guaranteeTermChgEvt();
                break;
            case "org":
                // 主业务组织的改变
                applyDefCurrency();
                break;
            case "finorginfo":
                // 融资主体的改变
                this.getModel().setValue("localreissuebank", null);
                break;
            case "comprehfeerate":
            case "amount":
                comprehFeeratePropChgEvt();
                break;
            case "estimatedtotalfee":
                estimatedTotalFeePropChgEvt();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before the posted value is stored, so a cancel in verifyInput keeps the model
        // unchanged.
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        verifyInput(key,value,e);
    }

    /**
     * 用来校验用户输入的值(注意是backPost进来的值)
     * 例子：开函起始日期不能比到期日晚。若晚 提示并且撤销此次设置开函起始日期的方法
     * @param key 修改的字段
     * @param value 输入的值
     */
    protected void verifyInput(String key,Object value,BeforeFieldPostBackEvent e) {
        // Protected so subclasses can extend it; an override replaces this dispatch entirely
        // unless it calls super.
        switch (key){
            case "startdate":
                verifyStartdate(key,value,e);
                break;
            case "expiredate":
                verifyEnddate(key,value,e);
                break;
            default:
                break;
        }
    }

    /**
     * 起始日期的修改值验证
     * @param key 修改的字段
     */
    private void verifyStartdate(String key, Object value, BeforeFieldPostBackEvent e){
        // 用户输入开函起始日
        if(value == null){
            // An empty input or an empty expiry date skips the check, so either date may be
            // cleared freely.
            return;
        }
        // 当前的开函到期日
        Date endDate = (Date)this.getModel().getValue("expiredate");
        if(endDate == null){
            return;
        }
        // 开函到期日的显示格式
        String fmtStr = ((DateEdit)this.getControl("expiredate")).getFormatString();
        // 将输入字段值转换为日期对象
        Date startDate = DateUtils.stringToDate(value.toString(),fmtStr);
        // 开函起始日不能晚于到期日
        if(startDate.after(endDate)){
            // After the cancel, updateView(key) redraws the control from the model, because the
            // browser still shows the rejected text. The check uses after(), so a start equal to
            // the expiry passes.
            e.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("开函起始日不能晚于开函到期日。",
                            "LetterOfGuaranteeEdit_01",
                            "tmc-gm-formplugin")
            );
            // 将控件值设置为Model值
            this.getView().updateView(key);
        }
    }

    /**
     * 到期日的修改值验证
     * @param key 修改的字段
     */
    private void verifyEnddate(String key, Object value, BeforeFieldPostBackEvent e){
        // 用户输入开函到期日
        if(value == null){
            return;
        }
        // 当前的开函起始日
        Date startDate = (Date)this.getModel().getValue("startdate");
        // 如果起始日为空，则不做处理
        if(startDate == null){
            // Mirror of verifyStartdate: the posted string is parsed with the expiry control's
            // format, and it is rejected only when strictly earlier than the start.
            return;
        }
        // 开函到期日的显示格式
        String fmtStr = ((DateEdit)this.getControl("expiredate")).getFormatString();
        // 将输入字段值转换为日期对象
        Date endDate = DateUtils.stringToDate(value.toString(),fmtStr);
        // 开函到期日不能早于起始日
        if(startDate.after(endDate)){
            e.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("开函到期日不能早于开函起始日。",
                            "LetterOfGuaranteeEdit_02",
                            "tmc-gm-formplugin")
            );
            // 将控件值设置为Model值
            this.getView().updateView(key);
        }
    }

    /**
     * 开函起始日期修改时 触发事件
     */
    private void startDateChgEvt(){
        Date startDate = (Date)this.getModel().getValue("startdate");
        // Clearing the start date also clears both the term and the expiry, since neither can be
        // derived without it.
        if(startDate == null){
            TmcViewInputHelper.setValWithoutPropChgEvt(
                    this.getView(), this.getModel(), "guaranteeterm", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(
                    this.getView(), this.getModel(), "expiredate", null);
        }else{
            String term = (String)this.getModel().getValue("guaranteeterm");
            // With no term, the existing expiry is kept as it is.
            if(term!=null){
                Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
                // 设置到期日，但是不触发修改事件
                TmcViewInputHelper.setValWithoutPropChgEvt(
                        this.getView(), this.getModel(), "expiredate", endDate);
            }
        }
    }

    /**
     * 担保期限修改时 触发
     */
    private void guaranteeTermChgEvt(){
        String term = (String)this.getModel().getValue("guaranteeterm");
        Date startDate = (Date)this.getModel().getValue("startdate");
        // Both values are needed; clearing the term leaves the expiry unchanged.
        if(term!=null && startDate!=null){
            // 通过开始日期和期限计算出到期日
            Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
            // 设置到期日，但是不触发修改事件
            TmcViewInputHelper.setValWithoutPropChgEvt(
                    this.getView(), this.getModel(), "expiredate", endDate);
        }
    }

    /**
     * 开函到期日修改时 触发
     */
    private void expireDateChgEvt(){
        Date startDate = (Date)this.getModel().getValue("startdate");
        Date endDate = (Date)this.getModel().getValue("expiredate");
        // The term is rebuilt from the start-to-expiry difference by getDiff_ymd, the same term
        // string that TermHelper turns back into a date; if either date is empty, the term is
        // cleared.
        if(startDate!=null && endDate!=null){
            TmcViewInputHelper.setValWithoutPropChgEvt(
                    this.getView(), this.getModel(), "guaranteeterm",
                    DateUtils.getDiff_ymd(startDate, endDate));
        }else{
            TmcViewInputHelper.setValWithoutPropChgEvt(
                    this.getView(), this.getModel(), "guaranteeterm", null);
        }
    }

    /**
     * 默认主业务组织的本币币别
     */
    private void applyDefCurrency(){
        // 主业务组织
        DynamicObject orgDO = (DynamicObject) this.getModel().getValue("org");
        // 主业务组织为空，退出方法
        if(EmptyUtil.isEmpty(orgDO)) {return;}
        // 主业务组织的本币
        DynamicObject ccyDO = TmcBusinessBaseHelper.getBaseCurrency(orgDO.getLong("id"));
        // A plain setValue, unlike the derived writes, so the currency change goes through normal
        // change handling; it overwrites any currency picked by hand whenever the org changes.
        this.getModel().setValue("currency", ccyDO);
    }

    /**
     * 综合费率修改事件
     */
    private void comprehFeeratePropChgEvt(){
        // 综合费率
        Object feeRate = this.getModel().getValue("comprehfeerate");
        // An empty rate counts as zero, so the fee becomes zero; amount is used as read from the
        // model.
        BigDecimal comprehFeeRate = EmptyUtil.isNoEmpty(feeRate) ?  (BigDecimal)feeRate : BigDecimal.ZERO;
        // 金额
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        // Rate is a percentage. Example: amount 10000, rate 1.5, precision 2 gives 10000 × 1.5 =
        // 15000, then / 100 = 150.00.
        TmcViewInputHelper.setValWithoutPropChgEvt(
                this.getView(), this.getModel(), "estimatedtotalfee",
                amount.multiply(comprehFeeRate).divide(Constants.ONE_HUNDRED,
                        getAmtPrecision(), RoundingMode.HALF_UP)
        );
    }

    /**
     * 预计费用总额修改事件
     */
    private void estimatedTotalFeePropChgEvt(){
        // 预计费用总额
        Object feeAmount = this.getModel().getValue("estimatedtotalfee");
        BigDecimal totalFeeAmount = EmptyUtil.isNoEmpty(feeAmount) ?  (BigDecimal)feeAmount : BigDecimal.ZERO;
        // 金额
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        // With an empty amount the rate is left as it was, since there is nothing to divide by.
        if(EmptyUtil.isEmpty(amount)){return;}
        // Inverse of the fee formula. Example: fee 150, amount 10000, precision 2 gives 150 × 100
        // = 15000, then / 10000 = 1.50; the rate is rounded to the currency's amount precision
        // too.
        TmcViewInputHelper.setValWithoutPropChgEvt(
                this.getView(), this.getModel(), "comprehfeerate", 
                totalFeeAmount.multiply(Constants.ONE_HUNDRED).
                        divide(amount,getAmtPrecision(), RoundingMode.HALF_UP)
        );
    }

    /**
     * 获取金额精度
     * @return  精度
     */
    private int getAmtPrecision(){
        // 币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // Both derived fee fields use this scale: 6 when no currency is set, otherwise the
        // currency's amtprecision.
        int ccyScale = 6;
        if(EmptyUtil.isNoEmpty(currency)){
            ccyScale = currency.getInt("amtprecision");
        }
        return ccyScale;
    }
}
