/*
 * Backs the edit form for buying a batch of cheques, where one saved record expands into one
 * cheque record per generated number. On open it fills defaults, locks fields once the batch's
 * cheques have moved past status 0, and limits each lookup's choices. Before a save it generates
 * the number range and cancels the save if the same bank already has any of those numbers in
 * another batch. After a successful save it gives every number in the batch its own cheque record,
 * reusing, cloning and deleting records as needed, and then closes the form. Field change handlers
 * clear dependent fields and use page-cache flags to stop one handler's own value change from
 * firing another.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.property.ChequeProp;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;

/**
 * Form plugin that also serves as the lookup filter for the purchase, bill type and org fields,
 * registered in addListener.
 */
public class ChequePurchEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * The logger is created under ChequeHelper's class, so its entries appear in that category.
	 */
	private Log log = LogFactory.getLog(ChequeHelper.class);
	/**
	 * 字段值修改互斥的缓存键前缀
	 */
	private static final String VALUE_MUTEX_CHANGE_KEY = "valueMutexCacheKey";

	/**
	 * Listeners are attached here so they are in place before any lookup can open.
	 */
	@Override
	public void initialize() {
		super.initialize();
		addListener();

	}

	/**
	 * 添加监听器
	 */
	protected void addListener() {
		BasedataEdit purchase = (BasedataEdit) this.getControl("purchase");
		purchase.addBeforeF7SelectListener(this);

		// 过滤非虚拟的银行账户
		BasedataEdit accountBank = (BasedataEdit) this.getControl("accountbank");
		// Each time the lookup opens, it shows only non-virtual bank accounts that are assigned to
		// the current org and are neither closed nor changing.
		accountBank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("org");
			// With no org chosen, id 0 is passed, so the assignment filter is built for org 0.
			long orgID = orgDyn == null ? 0 : Long.parseLong(orgDyn.getPkValue().toString());
			// 资金组织分配权限
			QFilter accountAuthAssignFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
			QFilter companyFilter = new QFilter("acctstatus", "not in", new String[]{ "closed", "changing" });
			showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf()
					.and(accountAuthAssignFilter).and(companyFilter));
		});

		// 过滤非虚拟的银行
		BasedataEdit bank = (BasedataEdit) this.getControl("bank");
		bank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// The filter is added only when the helper returns one.
			if (VisibleVirtualAcctHelper.notVirtualBankQf() != null) {
				showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualBankQf());
			}
		});

		BasedataEdit billType = (BasedataEdit) this.getControl("billtype");
		billType.addBeforeF7SelectListener(this);

		BasedataEdit org = (BasedataEdit) this.getControl("org");
		org.addBeforeF7SelectListener(this);

	}

	/**
	 * Defaults are filled after binding so that values already loaded for a saved record are kept.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Setting the defaults changes the model, so the flag is cleared below to keep a newly
		// opened form from being marked as edited.
		initFormDefualtData();
		setFieldEnable();
		// 重置数据改变标识
		this.getModel().setDataChanged(false);
	}

	/**
	 * Locks fields by the state of the whole batch rather than the state of this record alone.
	 */
	private void setFieldEnable() {
		String batchNo = this.getModel().getDataEntity().getString("batchno");

		// A record with no batch number has not been saved and expanded yet, so nothing is locked.
		if (StringUtils.isEmpty(batchNo)) {
			return;
		}

		QFilter filter = new QFilter("batchno", "=", batchNo);
		QFilter status = new QFilter("chequestatus", "!=", "0");

		// If any cheque in the batch has a status other than "0", the purchase header fields are
		// locked.
		if (QueryServiceHelper.exists("cdm_cheque_purch", new QFilter[]{ filter, status })) {
			this.getView().setEnable(Boolean.FALSE,
					new String[]{ "purchdate", "org", "purchase", "billtype", "accountbank", "bank", "currencylist", "amount" });
		}

		QFilter fillFilter = new QFilter("chequestatus", "=", "2");

		// If any cheque in the batch has status "2", the numbering fields are also locked, so the
		// generated numbers can no longer change.
		if (QueryServiceHelper.exists("cdm_cheque_purch", new QFilter[]{ filter, fillFilter })) {
			this.getView().setEnable(Boolean.FALSE,
					new String[]{ "coderule", "replacechar", "startno" });
		}
	}

	/**
	 * 初始化界面默认数据
	 */
	private void initFormDefualtData() {
		// The purchaser defaults to the current user only when the field is empty.
		if (this.getModel().getValue("purchase") == null) {
			this.getModel().setValue("purchase", RequestContext.get().getUserId());
		}
		if (null == this.getModel().getValue("billtype")) {
			fillBillType();
		}
		DynamicObject acctBank = this.getModel().getDataEntity().getDynamicObject("accountbank");
		fillCurrencys(acctBank);
	}

	/***
	 * 填充默认票据类型
	 */
	private void fillBillType() {
		// Bill types are limited to settlement type "1" and enabled, the same settlement-type
		// filter that beforeF7Select applies to the lookup.
		QFilter filter = new QFilter("settlementtype", "=", "1");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection billTypes = QueryServiceHelper.query("cdm_billtype", "id", new QFilter[]{ filter, enableFilter });

		if (billTypes == null || billTypes.isEmpty()) {
			return;
		}
		// The query gives no sort order, so the first matching row becomes the default.
		this.getModel().setValue("billtype", billTypes.get(0).get("id"));
	}

	/**
	 * Rebuilds the currency drop-down from the currencies on the chosen account and selects a
	 * default. With no account, the drop-down is left as it is.
	 */
	private void fillCurrencys(DynamicObject accountBank) {
		if (accountBank == null) {
			return;
		}
		ComboEdit currencyEdit = (ComboEdit) this.getControl("currencylist");
		DynamicObject currencyDB = this.getModel().getDataEntity().getDynamicObject("currency");

		// The stored currency id is the preferred default, so a saved record keeps its currency.
		String defualt = Optional.ofNullable(currencyDB).map(s -> s.getLong("id") + "").orElse(null);

		DynamicObjectCollection currencys = accountBank.getDynamicObjectCollection("currency");
		if (currencys != null) {
			List<ComboItem> propertyItems = new ArrayList<>(currencys.size());
			for (DynamicObject item : currencys) {
				ComboItem comboItem = new ComboItem();
				// Each entry row holds its currency at property index 1. Rows where that is empty
				// are skipped.
				DynamicObject currency = (DynamicObject) item.get(1);
				if (currency == null) {
					continue;
				}
				// 取第一个币种为默认页面币种
				if (StringUtils.isEmpty(defualt)) {
					// If no currency is stored, the first non-empty row wins. For example, rows
					// with ids 7 and 9 give option 7 as the default.
					defualt = currency.getString("id");
				}
				comboItem.setValue(currency.getString("id"));
				comboItem.setCaption(new LocaleString(currency.getString("name")));
				propertyItems.add(comboItem);
			}
			// The options are replaced even when the list is empty, but a value is set only when a
			// default was found.
			currencyEdit.setComboItems(propertyItems);
			if (StringUtils.isNotEmpty(defualt)) {
				this.getModel().setValue("currencylist", defualt);
			}

		}
	}

	/**
	 * Only the save operation triggers the batch expansion, and only when at least one record was
	 * saved successfully.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		OperationResult result = e.getOperationResult();

		if ("save".equals(opKey)) {
			List<Object> list = result.getSuccessPkIds();
			if (Utils.isListEmpty(list)) {
				return;
			}
			// Only the first saved id is used, since this form edits a single record.
			updateDBInfoBy(list.get(0));
		}
	}

	/**
	 * Expands the saved record into one cheque per generated number. Existing records in the batch
	 * are reused in order, extra ones are cloned from the first, and leftovers are deleted. For
	 * example, a batch of 5 reduced to amount 3 updates 3 records and deletes 2, while 3 records
	 * raised to 5 updates 3 and adds 2 clones.
	 */
	private void updateDBInfoBy(Object pkVal) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_cheque_purch");
		DynamicObject currentCheque = BusinessDataServiceHelper.loadSingle(pkVal, type);

		String batchNo = currentCheque.getString("batchno");
		String codeRule = currentCheque.getString("coderule");
		String startNo = currentCheque.getString("startno");
		int amount = currentCheque.getInt("amount");
		DynamicObject bank = currentCheque.getDynamicObject("bank");

		DynamicObject[] cheques = null;
		// A batch number means the record was expanded before, so every record sharing it is
		// loaded and can be reused.
		if (StringUtils.isNotEmpty(batchNo)) {
			QFilter batchNoFilter = new QFilter("batchno", "=", batchNo);
			DynamicObjectCollection existIds = QueryServiceHelper.query("cdm_cheque_purch", ChequeProp.getSelectField(),
					new QFilter[]{ batchNoFilter }, "batchno");
			cheques = BusinessDataServiceHelper.load(existIds.stream().map(DynamicObject::getPkValue).toArray(), type);
		} else {
			// On first save the record is alone in its batch and gets a fresh batch number.
			cheques = new DynamicObject[]{ currentCheque };
			batchNo = ChequeHelper.createBatchNo();
		}

		List<DynamicObject> newList = new ArrayList<>();
		List<DynamicObject> updateList = new ArrayList<>();

		DynamicObject formCheque = this.getModel().getDataEntity();
		// Numbers come from the saved coderule and startno, but the replacement character is read
		// from the form model.
		List<String> noList = createNosBy(amount, codeRule, startNo);
		List<Object> selectList = new ArrayList<>();
		Date createTime = currentCheque.getDate("createtime");
		for (String no : noList) {
			// selectList collects the ids of reused records, and deleletChequeBy later deletes any
			// record not in it.
			DynamicObject saveCheque = getSaveObject(cheques, selectList);
			// A record that already has a bill number exists, so it is updated. Clones have an
			// empty bill number, so they are inserted as new records with status "0".
			if (saveCheque.get("billno") != null && !"".equals(saveCheque.get("billno"))) {
				updateList.add(saveCheque);
			} else {
				saveCheque.set("creator", RequestContext.get().getUserId());
				saveCheque.set("chequestatus", "0");
				newList.add(saveCheque);
			}

			// Every record in the batch takes the saved record's creation time, or the current
			// time if it has none.
			saveCheque.set("createtime", createTime == null ? new Date() : createTime);
			saveCheque.set("modifier", RequestContext.get().getUserId());
			saveCheque.set("modifytime", new Date());
			saveCheque.set("purchdate", formCheque.get("purchdate"));
			saveCheque.set("org", formCheque.get("org"));
			saveCheque.set("purchase", formCheque.get("purchase"));
			saveCheque.set("batchno", batchNo);
			saveCheque.set("accountbank", formCheque.get("accountbank"));
			saveCheque.set("bank", formCheque.get("bank"));
			saveCheque.set("currency", formCheque.get("currency"));
			saveCheque.set("billtype", formCheque.get("billtype"));
			saveCheque.set("amount", formCheque.get("amount"));
			saveCheque.set("coderule", formCheque.get("coderule"));
			saveCheque.set("replacechar", formCheque.get("replacechar"));
			saveCheque.set("startno", formCheque.get("startno"));
			saveCheque.set("purchdate", formCheque.get("purchdate"));
			saveCheque.set("billstatus", "A");
			saveCheque.set("billno", no);

		}

		// The cross-batch duplicate check is repeated only when new records will be inserted.
		if (!newList.isEmpty()) {

			QFilter qFilter = new QFilter("bank", "=", bank.getPkValue());
			qFilter.and(new QFilter("billno", "in", noList));
			// Records already in this batch are excluded, because they are the ones being
			// renumbered.
			qFilter.and(new QFilter("batchno", "!=", batchNo));
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cdm_cheque_purch", "id,billno", new QFilter[]{ qFilter });
			if (dynamicObjects != null && dynamicObjects.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (DynamicObject dynamicObject : dynamicObjects) {
					sb.append(dynamicObject.get("billno"));
					sb.append(',');
				}
				String billNos = sb.substring(0, sb.lastIndexOf(","));
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("已存在开户行“%1$s”票据编号“%2$s”的支票信息。", "ChequePurchEditPlugin_20", "tmc-cdm-formplugin"),
						bank.get("name"), billNos));
				// On a duplicate, nothing is saved, updated or deleted, and the form stays open.
				return;
			}
			// New records are inserted before existing ones are updated, and both happen before
			// the unused ones are deleted.
			SaveServiceHelper.save(type, newList.toArray(new DynamicObject[0]));
		}
		if (!updateList.isEmpty()) {
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
		}
		// Runs after the saves so that deleting surplus records is the last step.
		deleletChequeBy(cheques, selectList);
		// Closing the form after the expansion keeps it from showing a single record of a batch
		// whose records have just been rewritten.
		this.getView().invokeOperation("close");

	}

	/**
	 * Save guard that returns false, after showing the clashing numbers, when the bank already has
	 * any of the numbers from the current form values in another batch.
	 */
	private boolean beforeUpdateDBInfoBy() {

		String codeRule = (String) this.getModel().getValue("coderule");
		Object startNo = this.getModel().getValue("startno");
		int amount = (int) this.getModel().getValue("amount");
		DynamicObject bank = (DynamicObject) this.getModel().getValue("bank");

		List<String> noList = createNosBy(amount, codeRule, String.valueOf(startNo));
		QFilter qFilter = new QFilter("bank", "=", bank.getPkValue());
		qFilter.and(new QFilter("billno", "in", noList));
		String curBatchNo = this.getModel().getDataEntity().getString("batchno");
		// Before the first save there is no batch number, so every record with the same bank and a
		// matching number counts as a clash.
		if (StringUtils.isNotEmpty(curBatchNo)) {
			qFilter.and(new QFilter("batchno", "!=", curBatchNo));
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cdm_cheque_purch", "id,billno", new QFilter[]{ qFilter });
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (DynamicObject dynamicObject : dynamicObjects) {
				sb.append(dynamicObject.get("billno"));
				sb.append(',');
			}
			String billNos = sb.substring(0, sb.lastIndexOf(","));
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("已存在开户行“%1$s”票据编号“%2$s”的支票信息。", "ChequePurchEditPlugin_20", "tmc-cdm-formplugin"),
					bank.get("name"), billNos));
			// The caller cancels the save when this returns false.
			return false;
		}
		return true;
	}

	/**
	 * Deletes every loaded batch record that was not reused. A deletion failure is only logged, so
	 * the form still closes.
	 */
	private void deleletChequeBy(DynamicObject[] cheques, List<Object> selectList) {
		List<Object> delList = new ArrayList<>();
		for (DynamicObject cheque : cheques) {
			if (!selectList.contains(cheque.getPkValue())) {
				delList.add(cheque.getPkValue());
			}
		}

		if (delList.isEmpty()) {
			return;
		}
		final DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_cheque_purch");
		try {
			DeleteServiceHelper.delete(type, delList.toArray(new Object[0]));
		} catch (Exception e) {
			log.error("删除多余支票出错！！！", e);
		}

	}

	/**
	 * Returns records in array order, skipping those already taken. Once all are taken, it returns
	 * a clone of the first record with its bill number cleared, or a blank record if the batch was
	 * empty.
	 */
	private DynamicObject getSaveObject(DynamicObject[] cheques, List<Object> selectList) {
		// 依次复用未被选用的支票，全部已选用则复制一张新的
		for (DynamicObject cheque : cheques) {
			if (!selectList.contains(cheque.getPkValue())) {
				selectList.add(cheque.getPkValue());
				return cheque;
			}
		}
		if (cheques.length > 0) {
			DynamicObject newChequeBill = TmcDataServiceHelper.clone(cheques[0]);
			newChequeBill.set("billno", "");
			return newChequeBill;
		}
		// Only reached when the cheque array is empty.
		return BusinessDataServiceHelper.newDynamicObject("cdm_cheque_purch");
	}

	/**
	 * Builds the bill numbers by swapping the run of replacement characters in the code rule for
	 * zero-padded numbers. For example, rule "CHQ####", character "#", start "7" and amount 3 give
	 * a width of 4 and produce "CHQ0007", "CHQ0008" and "CHQ0009".
	 */
	private List<String> createNosBy(int amount, String codeRule, String startNo) {
		List<String> noList = new ArrayList<>(amount);
		String replaceChar = (String) this.getModel().getValue("replacechar");
		// The run is measured from the first to the last occurrence of the character, and it is
		// matched only as one contiguous block.
		int firstIndex = codeRule.indexOf(replaceChar);
		int endIndex = codeRule.lastIndexOf(replaceChar);

		int replaceLenth = endIndex - firstIndex + 1;
		StringBuilder replaceBuilder = new StringBuilder(replaceChar);
		for (int i = 1; i < replaceLenth; i++) {
			replaceBuilder.append(replaceChar);
		}
		String replace = replaceBuilder.toString();

		// startNo must parse as a whole number of type long.
		long firstNo = Long.parseLong(startNo);

		long lastNo = firstNo + amount - 1;
		long maxVal = getMaxValueBy(replaceLenth);
		// The range stops at the largest value the width can hold, so the list can be shorter than
		// amount. For example, width 2, start 98 and amount 5 give only 98 and 99.
		lastNo = (lastNo >= maxVal) ? maxVal : lastNo;

		String subStr = "000000000000000000";

		for (long n = firstNo; n <= lastNo; n++) {
			String num = String.valueOf(n);
			int diffLength = replaceLenth - num.length();

			// Left-pads with zeros to the run width. The 18-character source covers every width
			// the cap allows.
			num = subStr.substring(0, diffLength) + num;
			noList.add(codeRule.replace(replace, num));
		}

		return noList;
	}

	/**
	 * Returns the largest number with the given digit count, for example 4 gives 9999.
	 */
	private long getMaxValueBy(int replaceLenth) {

		String subStr = "999999999999999999";
		// Widths over 18 are capped at 18 nines so the result still fits in a long.
		if (replaceLenth > 18) {
			return Long.parseLong(subStr);
		}

		subStr = subStr.substring(0, replaceLenth);
		return Long.parseLong(subStr);
	}

	/**
	 * Shared lookup filter for the fields that registered this plugin as their listener.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();

		switch (name) {
			case "accountbank":
				DynamicObject purchOrg = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
				DynamicObject bank = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bank");
				if (purchOrg != null) {
					filterParameter.setFilter(new QFilter("company", "=", purchOrg.getPkValue()));
				}

				if (bank != null) {
					filterParameter.setFilter(new QFilter("bank", "=", bank.getPkValue()));
				}
				filterParameter.setFilter(new QFilter("acctstatus", "=", "normal"));
				break;
			case "org":
				// The lookup is limited to the orgs that the current user is authorized to use for
				// this app and entity, and the list is passed as the "range" parameter.
				String appId = this.getView().getFormShowParameter().getAppId();
				List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId,
						this.getModel().getDataEntityType().getName(), "47150e89000000ac");
				param.setCustomParam("range", comIdList);
				break;
			case "purchase":
				DynamicObject purcheOrg = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");

				if (purcheOrg == null) {
					break;
				}

				// 添加选中org子org
				QFilter filter = new QFilter("entryentity.dpt", "=", purcheOrg.getPkValue());
				// Users in the chosen org and in its sub-orgs are both offered.
				param.setCustomParam("isIncludeAllSub", true);
				filterParameter.setFilter(filter);
				break;
			case "billtype":
				filterParameter.setFilter(new QFilter("settlementtype", "=", "1"));
				break;
		}
	}

	/**
	 * Keeps dependent fields consistent. Clearing sets fields to null, which hits the null check
	 * below and so does not cascade further.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		final Object newValue = e.getChangeSet()[0].getNewValue();

		// A flag stored for this field means the change was made by another handler, so it is
		// consumed and skipped once.
		String notChanged = (String) this.getPageCache().get(VALUE_MUTEX_CHANGE_KEY + name);
		if (StringUtils.isNotEmpty(notChanged)) {
			this.getPageCache().remove(VALUE_MUTEX_CHANGE_KEY + name);
			return;
		}
		// A cleared value triggers no dependent clears.
		if (newValue == null) {
			return;
		}
		switch (name) {
			case "org":
				clearFieldValue("purchase", "accountbank", "bank", "currency");
				break;
			case "accountbank":
				clearFieldValue("currency");
				DynamicObject accountBank = (DynamicObject) newValue;
				// The flag stops the bank handler from clearing the account and currency that this
				// handler is setting.
				String lockKey = VALUE_MUTEX_CHANGE_KEY + "bank";
				this.getPageCache().put(lockKey, "locked");
				this.getModel().setValue("bank", accountBank.getDynamicObject("bank").getPkValue());
				fillCurrencys(accountBank);
				// The flag is removed here as well, in case setting the bank did not fire a change
				// event that would have consumed it.
				this.getPageCache().remove(lockKey);
				break;
			case "bank":
				// A new bank no longer matches the chosen account, so the account and currency are
				// cleared.
				clearFieldValue("accountbank", "currency");
				break;
		}

	}

	/**
	 * Sets each named field to null in the given order, and does nothing when given a null array.
	 */
	private void clearFieldValue(String... field) {

		if (field == null) {
			return;
		}

		for (String item : field) {
			this.getModel().setValue(item, null);
		}

	}

	/**
	 * Only Save operations are checked. Other operations pass through untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (!(args.getSource() instanceof Save)) {
			return;
		}
		if (!beforeUpdateDBInfoBy()) {
			// Cancelling stops the save, so afterDoOperation never runs the batch expansion.
			args.setCancel(true);
		}
		// The chosen option is copied from the drop-down into the stored currency field, since
		// updateDBInfoBy reads currency and not currencylist.
		this.getModel().setValue("currency", this.getModel().getValue("currencylist"));
	}

}
