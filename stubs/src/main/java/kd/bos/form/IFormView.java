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

    default void close() {
        throw new UnsupportedOperationException("close on " + getClass().getSimpleName());
    }
}
