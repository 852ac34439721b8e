// Stand-in for the platform's kd.bos.mvc.report.ReportView: a report form as shown: its filter model, its
// controls (made by the kinds the report's field metadata gives), its last query parameter, and what the
// plug-ins did to it: visible keys, notifications, forms shown, messages posted to embedded pages.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.host.ReportFormModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

/**
 * Records what plug-ins do instead of showing anything. showForm only appends the parameter to
 * shownForms. Notifications are kept as strings prefixed "tip: " or "error: ". Messages to
 * embedded frames are collected in posted, where the platform would send them to the client page.
 */
public class ReportView implements IFormView {
    private final String pageId;
    private final ReportFormModel model;
    private final ReportShowParameter showParameter = new ReportShowParameter();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFrameMessage> posted = new ArrayList<>();
    private ReportQueryParam queryParam;

    public ReportView(String formId, String appId, String pageId) {
        this.pageId = pageId;
        this.model = new ReportFormModel(formId);
        showParameter.setFormId(formId);
        showParameter.setAppId(appId);
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public ReportFormModel getReportModel() {
        return model;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        String kind = model.kind(key);
        if ("reportlist".equals(kind) || kind == null && "reportlistap".equals(key)) {
            return new ReportList();
        }
        if ("iframe".equals(kind)) {
            return new Frame();
        }
        if ("text".equals(kind)) {
            return new TextEdit();
        }
        if ("itemclass".equals(kind)) {
            return new ItemClassEdit();
        }
        if ("daterange".equals(kind)) {
            return new DateRangeEdit();
        }
        return model.basedataEntity(key) != null ? new BasedataEdit() : new FieldEdit();
    }

    /** The controls made so far. */
    public Map<String, Control> controls() {
        return controls;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** The keys made visible (true) or hidden (false), last state each. */
    public Map<String, Boolean> visible() {
        return visible;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public List<String> notifications() {
        return notifications;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    /** The messages posted to embedded pages. */
    public List<IFrameMessage> posted() {
        return posted;
    }

    /** An embedded page: the messages posted to it are kept by the view. */
    public class Frame extends Control implements IFrame {
        @Override
        public void postMessage(IFrameMessage message) {
            posted.add(message);
        }
    }
}
