// Stand-in for the platform's kd.bos.mvc.form.FormView: a form's view. It holds the form's model
// (kd.bos.host.FormModel), its plug-ins (called in the order they are registered), its controls (made on first
// use from the form's metadata, see kd.bos.host.Forms), a page cache and what the user sees: enabled and
// visible keys, notifications, dialogs and forms shown (written to the form log, kd.bos.host.Forms.LOG).
// Operations run through the operation executor (kd.bos.host.Operations) between beforeDoOperation and
// afterDoOperation; close, refresh and returndata are the form's own.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormModel;
import kd.bos.host.Forms;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {
    private final String kind;
    private final String id;
    private final String entity;
    private final FormShowParameter parameter;
    private final FormView parent;
    private FormModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    private final Map<String, Boolean> visible = new TreeMap<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private String f7Field;
    private boolean closed;

    /** kind: "form" or "list", where the metadata of the form id is kept; entity: the entity its bill is of. */
    public FormView(String kind, String id, String entity, FormShowParameter parameter, FormView parent) {
        this.kind = kind;
        this.id = id;
        this.entity = entity;
        this.parameter = parameter;
        this.parent = parent;
    }

    public String getKind() {
        return kind;
    }

    public String getId() {
        return id;
    }

    public String getEntity() {
        return entity;
    }

    public FormView getParent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setModel(FormModel model) {
        this.model = model;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
    }

    /** The plug-ins, in their order. */
    public List<AbstractFormPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    /** The field of the parent form whose value this F7 list picks. */
    public void setF7Field(String f7Field) {
        this.f7Field = f7Field;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String type = Forms.controlType(kind, id, key);
            control = type != null ? Forms.newControl(type) : defaultControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The control of a key the metadata does not name. */
    protected Control defaultControl(String key) {
        return new Control();
    }

    /** The controls made so far. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + rowIndex + "]", value);
        }
    }

    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        Forms.log(this, "message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    /** The keys set disabled (locked). */
    public List<String> getDisabledKeys() {
        return keysSet(enabled, false);
    }

    /** The keys set hidden. */
    public List<String> getHiddenKeys() {
        return keysSet(visible, false);
    }

    private static List<String> keysSet(Map<String, Boolean> states, boolean value) {
        List<String> keys = new ArrayList<>();
        states.forEach((k, v) -> {
            if (v != null && v == value) {
                keys.add(k);
            }
        });
        return keys;
    }

    @Override
    public void showTipNotification(String message) {
        Forms.log(this, "tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Forms.log(this, "error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Forms.log(this, "success: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Forms.log(this, "shows " + Forms.describe(parameter));
        Forms.open(parameter, this);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        this.confirm = listener;
        Forms.log(this, "asks (" + options + "): " + message);
    }

    /** The user answers the confirm dialog shown last: its listener's plug-in hears the answer. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        if (listener == null) {
            Forms.log(this, "no question to answer");
            return;
        }
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = Operations.opType(entity, operateKey);
        FormOperate operate = "save".equals(type) ? new Save(operateKey) : new FormOperate(operateKey);
        operate.setOption(option);
        operate.setEntityId(entity);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Forms.log(this, "operation " + operateKey + " cancelled by the plug-ins");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        OperationResult result = doOperation(operateKey, type, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    private OperationResult doOperation(String operateKey, String type, OperateOption option) {
        OperationResult done = new OperationResult();
        done.setSuccess(true);
        // optype newentry[:ENTRY] / deleteentry[:ENTRY]: adds a row to the entry (default: the form's first) or deletes
        // its selected rows; donothing: an operation with no effect of its own, for the plug-ins to act on
        if (type.startsWith("newentry") || type.startsWith("deleteentry")) {
            return entryOperation(operateKey, type, done);
        }
        switch (type) {
            case "donothing":
                Forms.log(this, "operation " + operateKey + " done");
                return done;
            case "close":
                close();
                return done;
            case "refresh":
                refresh();
                return done;
            case "returndata":
                returnDataToParent(selection());
                close();
                return done;
            default:
                break;
        }
        OperationResult result = Operations.execute(operateKey, entity, targets(), option);
        Operations.RUN.remove(Operations.RUN.size() - 1);
        Forms.log(this, "operation " + operateKey + " " + entity + (option.isEmpty() ? "" : " " + option) + ": " + (result.isSuccess() ? "success" : "failed")
                + ", done for ids " + result.getSuccessPkIds());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Forms.log(this, "  error: " + info.getMessage());
        }
        if (result.isSuccess()) {
            refresh();
        }
        return result;
    }

    private OperationResult entryOperation(String operateKey, String type, OperationResult done) {
        String entry = type.contains(":") ? type.substring(type.indexOf(':') + 1) : null;
        if (entry == null) {
            java.util.List<String> entries = kd.bos.host.Meta.list(kind + "." + id + ".entries");
            entry = entries.isEmpty() ? null : entries.get(0).split(":")[0].trim();
        }
        if (entry == null) {
            throw new IllegalStateException("the form " + id + " has no entry for the operation " + operateKey);
        }
        if (type.startsWith("newentry")) {
            int row = model.createNewEntryRow(entry);
            Forms.log(this, "operation " + operateKey + ": row " + row + " added to " + entry);
            return done;
        }
        int[] rows = ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows();
        if (rows.length == 0) {
            Forms.log(this, "operation " + operateKey + ": no row of " + entry + " selected");
            done.setSuccess(false);
            return done;
        }
        model.deleteEntryRows(entry, rows);
        ((kd.bos.form.control.EntryGrid) getControl(entry)).selectRows();
        Forms.log(this, "operation " + operateKey + ": rows " + java.util.Arrays.toString(rows) + " of " + entry + " deleted");
        return done;
    }

    /** The bills an operation of this form runs on: the form's own. */
    protected Object[] targets() {
        return new Object[]{model.getDataEntity()};
    }

    /** What returndata hands to the parent: the form's bill. */
    protected Object selection() {
        return model.getDataEntity();
    }

    /** Reloads the form's bill from the store, when it is stored. */
    public void refresh() {
        DynamicObject bill = model.getDataEntity();
        if (Store.exists(entity, bill.getPkValue())) {
            model.bind(Store.load(entity, bill.getPkValue()));
        }
    }

    /** The operation a button or toolbar item runs when clicked (metadata KIND.ID.operations). */
    protected String boundOperation(String key) {
        return Forms.operation(kind, id, key);
    }

    /** The user clicks a button: its click listeners, then the operation it runs. */
    public void clickControl(String key) {
        Control control = getControl(key);
        if (!control.click()) {
            Forms.log(this, "click " + key + " cancelled by the plug-ins");
            return;
        }
        String operation = boundOperation(key);
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    /** The user clicks a toolbar item: beforeItemClick and itemClick on the plug-ins, then the operation it runs. */
    public void clickItem(String key) {
        Control toolbar = getControl("toolbarap");
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, key);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Forms.log(this, "item " + key + " cancelled by the plug-ins");
            return;
        }
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.itemClick(new ItemClickEvent(toolbar, key));
        }
        String operation = boundOperation(key);
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    /** Tells the plug-ins that a field's value changed (the model calls it). */
    public void firePropertyChanged(String name, Object oldValue, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(new DynamicProperty(name, Object.class, null),
                new ChangeData[]{new ChangeData(0, model.getDataEntity(), oldValue, newValue)});
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** Tells the plug-ins that a field of an entry row changed (the model calls it). */
    public void firePropertyChanged(String name, int rowIndex, DynamicObject row, Object oldValue, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(new DynamicProperty(name, Object.class, null),
                new ChangeData[]{new ChangeData(rowIndex, row, oldValue, newValue)});
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** Tells the bill plug-ins that rows were added to an entry (the model calls it). */
    public void fireAfterAddRow(String entryKey, int[] rows) {
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof kd.bos.bill.AbstractBillPlugIn) {
                ((kd.bos.bill.AbstractBillPlugIn) plugin).afterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(this, entryKey, rows));
            }
        }
    }

    /** Tells the bill plug-ins that rows were deleted from an entry (the model calls it). */
    public void fireAfterDeleteRow(String entryKey, int[] rows) {
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof kd.bos.bill.AbstractBillPlugIn) {
                ((kd.bos.bill.AbstractBillPlugIn) plugin).afterDeleteRow(new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(this, entryKey, rows));
            }
        }
    }

    /** The user selects rows of an entry grid: the last one becomes the entry's current row. */
    public void selectEntryRows(String entryKey, int... rows) {
        ((kd.bos.form.control.EntryGrid) getControl(entryKey)).selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[rows.length - 1]);
        }
    }

    /** The user clicks a row of an entry grid: it becomes the current and selected row, the grid's row click
     *  listeners hear it. */
    public void clickEntryRow(String entryKey, int row) {
        selectEntryRows(entryKey, row);
        ((kd.bos.form.control.EntryGrid) getControl(entryKey)).rowClick(row);
    }

    /** Binds the data: afterBindData on the plug-ins. */
    public void bind() {
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterBindData(new EventObject(this));
        }
    }

    /** The user opens the F7 of a base data field: the before-F7 listeners (they may cancel it: null), then the
     *  list of the entity it refers to. */
    public FormView openF7(String field) {
        Control control = getControl(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(model.entityOf(Forms.fieldType(kind, id, field)));
        if (list.getBillFormId() == null) {
            Forms.log(this, "F7 " + field + ": the field names no entity to list");
            return null;
        }
        list.setLookUp(true);
        if (control instanceof BasedataEdit) {
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, new DynamicProperty(field, Object.class, null), list);
            for (BeforeF7SelectListener listener : new ArrayList<>(((BasedataEdit) control).getBeforeF7SelectListeners())) {
                listener.beforeF7Select(event);
            }
            if (event.isCancel()) {
                Forms.log(this, "F7 " + field + " cancelled by the plug-ins");
                return null;
            }
        }
        Forms.log(this, "F7 " + field + " shows " + Forms.describe(list));
        FormView f7 = Forms.open(list, this);
        f7.setF7Field(field);
        return f7;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            Forms.log(this, "stays open: closing cancelled by the plug-ins");
            return;
        }
        closed = true;
        Forms.log(this, "closed" + (returnData == null ? "" : ", returns " + Forms.text(returnData)));
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    private void childClosed(FormView child) {
        Object data = child.returnData;
        if (child.f7Field != null && data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
            model.setValue(child.f7Field, ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue());
        }
        CloseCallBack callBack = child.parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
        }
    }

    /** Whether the parameter opens a stored bill. */
    public static boolean opensBill(FormShowParameter parameter) {
        return parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null;
    }
}
