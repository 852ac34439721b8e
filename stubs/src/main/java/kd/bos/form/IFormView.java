// Stand-in for the platform's kd.bos.form.IFormView: a shown form (its model, controls, show parameter) that
// records what the plug-ins do to it (visible keys, notifications, forms shown).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    // What bill forms and lists do besides (kd.bos.mvc.form.FormView); another view refuses them.

    default void setEnable(Boolean value, String... keys) {
        throw new UnsupportedOperationException("setEnable on " + getClass().getSimpleName());
    }

    default void showSuccessNotification(String message) {
        throw new UnsupportedOperationException("showSuccessNotification on " + getClass().getSimpleName());
    }

    /** Asks the user; the answer calls back the listener's plug-in (confirmCallBack). */
    default void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        throw new UnsupportedOperationException("showConfirm on " + getClass().getSimpleName());
    }

    /** The data the parent receives (ClosedCallBackEvent.getReturnData) when this form closes. */
    default void returnDataToParent(Object data) {
        throw new UnsupportedOperationException("returnDataToParent on " + getClass().getSimpleName());
    }

    default kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey) {
        throw new UnsupportedOperationException("invokeOperation on " + getClass().getSimpleName());
    }

    /** Runs an operation with the variables of the option (the operation's AbstractOperate.getOption). */
    default kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        throw new UnsupportedOperationException("invokeOperation on " + getClass().getSimpleName());
    }

    /** Asks the user with a dialog showing details under the message; as showConfirm(message, options, listener). */
    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // Unlike the dialog the comment above describes, this stub joins the detail onto the
        // message after " | " in one text, and ignores the type.
        showConfirm(detail == null || detail.isEmpty() ? message : message + " | " + detail, options, listener);
    }

    /** Asks the user with a dialog of the given kind; as showConfirm(message, options, listener). */
    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The type is ignored here, so every kind of dialog becomes the same plain confirm.
        showConfirm(message, options, listener);
    }

    /** Shows the model's values again: the views here read the model directly, so there is nothing to redraw. */
    default void updateView() {
    }

    /** Enables or disables fields of one row of an entry (written as KEY[ROW] among the view's keys). */
    default void setEnable(Boolean value, int rowIndex, String... keys) {
        throw new UnsupportedOperationException("setEnable of a row on " + getClass().getSimpleName());
    }

    /** Shows a control's (an entry's, a row's) values again: nothing to redraw here. */
    default void updateView(String key) {
    }

    /**
     * As updateView(key): this stub sends nothing for the row, while the platform's view refreshes
     * it on the client.
     */
    default void updateView(String key, int rowIndex) {
    }

    /** A message box with its details. */
    default void showMessage(String message, String detail, MessageTypes type) {
        throw new UnsupportedOperationException("showMessage on " + getClass().getSimpleName());
    }

    default void close() {
        throw new UnsupportedOperationException("close on " + getClass().getSimpleName());
    }
}
