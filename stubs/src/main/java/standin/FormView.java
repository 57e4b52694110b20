// Stand-in for the host platform: an open form or list (page). It creates the registered plug-ins, fires the
// host's events on them, and keeps what a run must read back: values (in its FormModel), controls with their
// selection and listeners, visible/enabled, page cache, notifications, messages, confirms, forms shown (each
// opened at once as a child page), operations run, data returned to the parent, closing.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IListView {
    private static final Map<String, FormView> PAGES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final AtomicLong NEXT_PAGE = new AtomicLong(1);

    /** The list grid's control key. */
    public static final String BILL_LIST = "billlistap";

    private final String pageId;
    private final FormShowParameter parameter;
    private final String formId;
    private final String entityId;
    private final boolean list;
    private final FormView parent;
    private final FormModel model;
    private final PageCache pageCache;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> messageDetails = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> shownViews = new ArrayList<>();
    private final List<Operation> operations = new ArrayList<>();
    private final List<OperationResult> shownResults = new ArrayList<>();
    private final List<String> updated = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<QFilter> listFilters = new ArrayList<>();
    private final FilterContainerInitArgs filterContainer = new FilterContainerInitArgs(this);
    private final Map<String, List<kd.bos.entity.ValueMapItem>> filterItems = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    private boolean cancelled;
    private String loadingText;
    private boolean binding;

    /** A confirm box shown by the form. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener callBack;
        public final String customVaule;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack, String customVaule) {
            this.message = message;
            this.options = options;
            this.callBack = callBack;
            this.customVaule = customVaule;
        }
    }

    /** A form operation the user ran: its key, whether a plug-in cancelled it, and its result. */
    public static class Operation {
        public final String operateKey;
        public final boolean cancelled;
        public final OperationResult result;

        Operation(String operateKey, boolean cancelled, OperationResult result) {
            this.operateKey = operateKey;
            this.cancelled = cancelled;
            this.result = result;
        }
    }

    private FormView(FormShowParameter parameter, FormView parent) {
        this.pageId = "page" + NEXT_PAGE.getAndIncrement();
        this.parameter = parameter;
        this.parent = parent;
        this.formId = parameter.getFormId();
        this.list = parameter instanceof ListShowParameter;
        String bill = list ? ((ListShowParameter) parameter).getBillFormId() : null;
        this.entityId = bill != null ? bill : Registry.entityOf(formId);
        if (parameter.getPageId() == null) {
            parameter.setPageId(pageId);
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.formId);
        }
        this.pageCache = new PageCache(pageId);
        this.model = new FormModel(this, entityId);
    }

    /** Opens a form: plug-ins of form.<formId> plus the parameter's own, then the host's open events. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView v = new FormView(parameter, parent);
        PAGES.put(v.pageId, v);
        List<String> classes = new ArrayList<>(Registry.formPlugins(v.formId));
        classes.addAll(parameter.getCustPlugins());
        for (String cls : classes) {
            AbstractFormPlugin p = Registry.create(cls);
            p.setView(v);
            v.plugins.add(p);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter, parameter); // the host's source: the parameter
        for (AbstractFormPlugin p : v.getPlugins()) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            v.cancelled = true;
            if (pre.getCancelMessage() != null) {
                v.tips.add(pre.getCancelMessage());
            }
            PAGES.remove(v.pageId);
            return v;
        }
        for (AbstractFormPlugin p : v.getPlugins()) {
            p.initialize();
        }
        if (v.list) {
            // the list's own toolbar hands its item clicks to the list plug-ins, as the host's list does
            for (AbstractFormPlugin p : v.getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((Toolbar) v.getControl("toolbarap")).addItemClickListener(p);
                }
            }
        }
        EventObject e = new EventObject(v);
        for (AbstractFormPlugin p : v.getPlugins()) {
            p.registerListener(e);
        }
        if (!v.list) {
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            boolean loaded = pk != null && v.model.load(pk);
            for (AbstractFormPlugin p : v.getPlugins()) {
                if (loaded) {
                    p.afterLoadData(e);
                } else {
                    p.afterCreateNewData(e);
                }
            }
            v.model.setDataChanged(false);
        }
        for (AbstractFormPlugin p : v.getPlugins()) {
            p.beforeBindData(e);
        }
        v.bindGrids(null);
        for (AbstractFormPlugin p : v.getPlugins()) {
            p.afterBindData(e);
        }
        if (v.list) {
            // the filter columns get their compare types: each combo field of the list's entity offers its items
            for (IDataEntityProperty f : kd.bos.entity.EntityMetadataCache.getDataEntityType(v.entityId).getProperties()
                    .toArray(new IDataEntityProperty[0])) {
                if (f instanceof ComboProp) {
                    ListColumnCompareTypesSetEvent ce = new ListColumnCompareTypesSetEvent(v, f.getName(),
                        new ArrayList<>(((ComboProp) f).getComboItems()));
                    for (AbstractFormPlugin p : v.getPlugins()) {
                        if (p instanceof AbstractListPlugin) {
                            ((AbstractListPlugin) p).listColumnCompareTypesSet(ce);
                        }
                    }
                    v.filterItems.put(f.getName(), ce.getComboItems());
                }
            }
            for (AbstractFormPlugin p : v.getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerInit(v.filterContainer);
                }
            }
            SetFilterEvent sf = new SetFilterEvent(v.getControl("billlistap")); // the host's source: the bill list
            sf.getQFilters().addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            for (AbstractFormPlugin p : v.getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).setFilter(sf);
                }
            }
            v.listFilters.addAll(sf.getQFilters());
            v.listFilters.addAll(sf.getCustomQFilters());
        }
        return v;
    }

    /** Closes every open page (Host.reset). */
    public static void closeAll() {
        PAGES.clear();
    }

    public List<AbstractFormPlugin> getPlugins() { return new ArrayList<>(plugins); }

    /** The first plug-in of this class (or a subclass). */
    public <T> T getPlugin(Class<T> cls) {
        for (AbstractFormPlugin p : plugins) {
            if (cls.isInstance(p)) {
                return cls.cast(p);
            }
        }
        return null;
    }

    public String getFormId() { return formId; }
    public boolean isCancelled() { return cancelled; }

    // ---- IFormView ----

    @Override public String getPageId() { return pageId; }
    @Override public String getEntityId() { return entityId; }
    @Override public IDataModel getModel() { return model; }
    @Override public IPageCache getPageCache() { return pageCache; }
    @Override public IFormView getParentView() { return parent; }
    @Override public IFormView getViewNoPlugin(String pageId) { return PAGES.get(pageId); }
    @Override public IFormView getView(String pageId) { return PAGES.get(pageId); }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() { return (T) parameter; }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /**
     * The control class of a key: control.<formId>.<key> in the registry, else by the field's metadata (entry →
     * EntryGrid, reference → BasedataEdit, combo → ComboEdit, other field → TextEdit), else by the key's name
     * (billlistap → BillList, …progress… → ProgressBar, …toolbar…/tb…/…bar → Toolbar, image… → Image,
     * attachment… → AttachmentPanel, …entry…/…entity → EntryGrid, lbl…/label… → Label, tree…/tv…/…tv → TreeView,
     * search… → Search), else Button.
     */
    private Control newControl(String key) {
        String cls = Registry.get("control." + formId + "." + key);
        if (cls != null) {
            return Registry.create(cls);
        }
        MainEntityType type = model.getDataEntityType();
        IDataEntityProperty p = type.findProperty(key);
        if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
            return new EntryGrid();
        }
        if (p instanceof BasedataProp || p instanceof kd.bos.entity.property.MulBasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p != null) {
            return new TextEdit();
        }
        String k = key.toLowerCase();
        if (BILL_LIST.equals(k)) {
            return new BillList();
        }
        if (k.contains("progress")) {
            return new ProgressBar();
        }
        if (k.contains("toolbar") || k.startsWith("tb") || k.endsWith("bar")) {
            return new Toolbar();
        }
        if (k.startsWith("image")) {
            return new Image();
        }
        if (k.startsWith("attachment")) {
            return new AttachmentPanel();
        }
        if (k.contains("entry") || k.endsWith("entity")) {
            return new EntryGrid();
        }
        if (k.startsWith("lbl") || k.startsWith("label")) {
            return new Label();
        }
        if (k.startsWith("tree") || k.startsWith("tv") || k.endsWith("tv") || k.contains("treeview")) {
            return new TreeView();
        }
        if (k.startsWith("search")) {
            return new Search();
        }
        return new Button();
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + rowIndex, value);
        }
    }

    /** Visible unless set otherwise. */
    public boolean isVisible(String key) { return !Boolean.FALSE.equals(visible.get(key)); }

    /** Enabled unless set otherwise (for the whole field or column). */
    public boolean isEnabled(String key) { return !Boolean.FALSE.equals(enabled.get(key)); }

    /** Enabled in one row: the row's own setting, else the field's. */
    public boolean isEnabled(String key, int rowIndex) {
        Boolean row = enabled.get(key + "#" + rowIndex);
        return row != null ? row : isEnabled(key);
    }

    @Override public void updateView() { updated.add(""); bindGrids(null); }
    @Override public void updateView(String key) { updated.add(key); bindGrids(key); }
    @Override public void updateView(String key, int rowIndex) { updated.add(key + "#" + rowIndex); }

    private void bindGrids(String onlyKey) {
        if (binding) {
            return;
        }
        binding = true;
        try {
            for (Control c : new ArrayList<>(controls.values())) {
                if (c instanceof EntryGrid && (onlyKey == null || onlyKey.equals(c.getKey()))) {
                    List<kd.bos.entity.datamodel.RowDataEntity> rows = new ArrayList<>();
                    List<DynamicObject> entry = model.getEntryEntity(c.getKey());
                    for (int i = 0; entry != null && i < entry.size(); i++) {
                        rows.add(new kd.bos.entity.datamodel.RowDataEntity(i, entry.get(i)));
                    }
                    ((EntryGrid) c).bindData(rows);
                }
            }
        } finally {
            binding = false;
        }
    }

    /** The model removed rows of an entry (null: all rows); its grid forgets their state. */
    synchronized void rowsRemoved(String entryKey, int[] rows) {
        Control c = controls.get(entryKey);
        if (c instanceof AbstractGrid) {
            ((AbstractGrid) c).rowsRemoved(rows);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    @Override public void showTipNotification(String message) { tips.add(message); }
    /**
     * Only the message text is recorded and the delay is dropped, whereas the host uses the delay
     * as how long the notification stays on screen.
     */
    @Override public void showTipNotification(String message, Integer delay) { tips.add(message); }
    @Override public void showErrorNotification(String message) { errors.add(message); }
    @Override public void showSuccessNotification(String message) { successes.add(message); }
    @Override public void showSuccessNotification(String message, Integer delay) { successes.add(message); }
    @Override public void showMessage(String message) { showMessage(message, null, null); }
    @Override public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message);
        messageDetails.add(detail);
    }

    public List<String> getTipNotifications() { return tips; }
    public List<String> getErrorNotifications() { return errors; }
    public List<String> getSuccessNotifications() { return successes; }
    public List<String> getMessages() { return messages; }
    /** The details shown with the messages, in the same order (null for a message without one). */
    public List<String> getMessageDetails() { return messageDetails; }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, options, callBack, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, options, callBack, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNames, String customVaule) {
        confirms.add(new Confirm(message, options, callBack, customVaule));
    }

    public List<Confirm> getConfirms() { return confirms; }

    /**
     * The user answers the last confirm box: confirmCallBack goes to the plug-in the listener names, or to every
     * plug-in when it names none.
     */
    public MessageBoxClosedEvent answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm box shown on " + formId);
        }
        Confirm c = confirms.get(confirms.size() - 1);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this,
                c.callBack == null ? null : c.callBack.getCallBackId(), result);
        e.setCustomVaule(c.customVaule);
        for (AbstractFormPlugin p : receivers(c.callBack == null ? null : c.callBack.getPlugin(), null)) {
            p.confirmCallBack(e);
        }
        return e;
    }

    private List<AbstractFormPlugin> receivers(Object plugin, String className) {
        if (plugin != null && plugins.contains(plugin)) {
            return Collections.singletonList((AbstractFormPlugin) plugin);
        }
        if (className != null) {
            List<AbstractFormPlugin> named = new ArrayList<>();
            for (AbstractFormPlugin p : plugins) {
                if (p.getClass().getName().equals(className)) {
                    named.add(p);
                }
            }
            if (!named.isEmpty()) {
                return named;
            }
        }
        return getPlugins();
    }

    @Override public void showOperationResult(OperationResult result) { shownResults.add(result); }
    @Override public void showProgressLoading(LocaleString text, int rate) { loadingText = text == null ? "" : text.getLocaleValue(); }
    @Override public void hideLoading() { loadingText = null; }
    /** The loading text shown, or null when hidden. */
    public String getLoadingText() { return loadingText; }

    /** Keeps the parameter and opens the form at once as a child page (see getShownViews). */
    @Override
    public void showForm(FormShowParameter param) {
        // Unlike the host, which shows the form on the client only after the current request, the
        // child page here is opened and its plug-ins' open events run before showForm returns.
        shownForms.add(param);
        shownViews.add(open(param, this));
    }

    public List<FormShowParameter> getShownForms() { return shownForms; }
    public List<FormView> getShownViews() { return shownViews; }

    /** The last form shown, or null. */
    public FormView getLastShownView() { return shownViews.isEmpty() ? null : shownViews.get(shownViews.size() - 1); }

    @Override public void openUrl(String url) { urls.add(url); }
    @Override public void download(String url) { urls.add(url); }
    /** Urls opened or downloaded. */
    public List<String> getUrls() { return urls; }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * A form operation: beforeDoOperation to every plug-in; unless cancelled, the operation registered for the
     * form's entity (op.<entityId>.<key>) or a built-in one (save, delete, submit, unsubmit, audit, unaudit) runs
     * through OperationServiceHelper on the model's object (a list: on its selected rows), then afterDoOperation.
     * An operation the entity's metadata declares with type "quote" is a QuoteOp; a declared "parameter" text is the
     * operation's parameter "parameter".
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        Map<String, Object> opMeta = kd.bos.entity.EntityMetadataCache.getDataEntityOperate(entityId, operateKey);
        FormOperate op = opMeta != null && "quote".equals(opMeta.get("type"))
                ? new kd.bos.ext.scmc.operation.quote.QuoteOp(this, operateKey, entityId, option)
                : new FormOperate(this, operateKey, entityId, option);
        if (opMeta != null && opMeta.get("parameter") != null) {
            op.getParameter().put("parameter", opMeta.get("parameter").toString());
        }
        ListSelectedRowCollection selected = list ? getSelectedRows() : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (AbstractFormPlugin p : getPlugins()) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            r.setMessage(before.getCancelMessage());
            operations.add(new Operation(operateKey, true, r));
            return r;
        }
        OperationResult result;
        if (Registry.hasOp(entityId, operateKey) || Operations.isBuiltIn(operateKey)) {
            DynamicObject[] objs;
            if (list) {
                Object[] pks = selected.getPrimaryKeyValues();
                objs = pks.length == 0 ? new DynamicObject[0]
                        : BusinessDataServiceHelper.load(pks, model.getDataEntityType());
            } else {
                objs = new DynamicObject[] { model.getDataEntity() };
            }
            result = Operations.run(operateKey, entityId, objs, op.getOption());
            if (!result.isSuccess()) {
                showOperationResult(result);
            } else if (!list) {
                model.setDataChanged(false);
            }
        } else {
            result = new OperationResult();
        }
        operations.add(new Operation(operateKey, false, result));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result, selected);
        for (AbstractFormPlugin p : getPlugins()) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** Form operations run so far, in order. */
    public List<Operation> getOperations() { return operations; }

    @Override public void returnDataToParent(Object data) { returnData = data; }
    @Override public Object getReturnData() { return returnData; }

    /**
     * Closes the page: beforeClosed to every plug-in (a plug-in may cancel); then the parent gets closedCallBack
     * with the returned data when the form was shown with a CloseCallBack.
     */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : getPlugins()) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        PAGES.remove(pageId);
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            ce.setView(this);
            for (AbstractFormPlugin p : parent.receivers(cb.getPlugin(), cb.getClassName())) {
                p.closedCallBack(ce);
            }
        }
    }

    public boolean isClosed() { return closed; }

    /** A child form (not opened here) closed with this action id and data: closedCallBack to every plug-in. */
    public ClosedCallBackEvent closedCallBack(String actionId, Object data) {
        ClosedCallBackEvent ce = new ClosedCallBackEvent(this, actionId, data);
        for (AbstractFormPlugin p : getPlugins()) {
            p.closedCallBack(ce);
        }
        return ce;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, method, args) -> clientCalls.add(new Object[] { key, method, args });
        }
        return null;
    }

    /** Client calls made through IClientViewProxy: {key, method, args}. */
    public List<Object[]> getClientCalls() { return clientCalls; }

    // ---- the user's events ----

    /** The user clicks a control (button, label, …): its click listeners get the click. */
    public void click(String key) {
        getControl(key).click();
    }

    /** The user clicks a toolbar item: beforeItemClick/itemClick to the toolbar's listeners. */
    public boolean itemClick(String toolbarKey, String itemKey) {
        Control c = getControl(toolbarKey);
        if (!(c instanceof Toolbar)) {
            throw new IllegalStateException(toolbarKey + " is no toolbar on " + formId);
        }
        return ((Toolbar) c).itemClick(itemKey, itemKey);
    }

    /** The user clicks an item of whichever toolbar has listeners (every such toolbar gets it). */
    public boolean itemClick(String itemKey) {
        boolean done = false;
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof Toolbar && ((Toolbar) c).hasItemClickListeners()) {
                done |= ((Toolbar) c).itemClick(itemKey, itemKey);
            }
        }
        return done;
    }

    /** The user selects rows of an entry grid (the first becomes the entry's current row). */
    public void selectRows(String entryKey, int... rows) {
        ((AbstractGrid) getControl(entryKey)).selectRows(rows);
    }

    /** The user selects rows of the list by bill pk (a row carries the stored object's name, number and bill no). */
    public void selectListRows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject stored = Store.reference(entityId, pk);
            if (stored != null) {
                row.setName(stored.containsProperty("name") ? stored.getString("name") : null);
                row.setNumber(stored.containsProperty("number") ? stored.getString("number") : null);
                row.setBillNo(stored.containsProperty("billno") ? stored.getString("billno") : null);
            }
            rows.add(row);
        }
        billList().setSelectedRows(rows);
    }

    /** The user clicks a row (or double-clicks it) in an entry grid. */
    public void rowClick(String entryKey, int row, boolean doubleClick) {
        ((AbstractGrid) getControl(entryKey)).rowClick(row, doubleClick);
    }

    /** The user clicks a hyperlink cell of an entry grid. */
    public HyperLinkClickEvent hyperLinkClick(String entryKey, String fieldName, int row) {
        return ((AbstractGrid) getControl(entryKey)).hyperLinkClick(fieldName, row);
    }

    /** The user clicks a hyperlink in the list: the row's bill is selected, then billListHyperLinkClick. */
    public HyperLinkClickArgs listHyperLinkClick(String fieldName, int row) {
        List<DynamicObject> rows = getListRows();
        if (row >= 0 && row < rows.size()) {
            selectListRows(rows.get(row).getPkValue());
        }
        HyperLinkClickEvent e = billList().hyperLinkClick(fieldName, row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        return args;
    }

    /** The user presses F7 on a reference field: beforeF7Select to the field's listeners; returns the event. */
    public BeforeF7SelectEvent f7(String fieldKey, int row) {
        IDataEntityProperty prop = model.getDataEntityType().findProperty(fieldKey);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setLookUp(true);
        if (prop instanceof BasedataProp) {
            lsp.setBillFormId(((BasedataProp) prop).getBaseEntityId());
        }
        if (prop == null) {
            prop = new DynamicSimpleProperty(fieldKey, Object.class, null);
        }
        Control c = getControl(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop, row, lsp);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).fireBeforeF7Select(e);
        }
        return e;
    }

    /** The user opens the detail of a reference field's value: beforeF7ViewDetail to the field's listeners. */
    public BeforeF7ViewDetailEvent viewDetail(String fieldKey, int row) {
        Object value = row >= 0 ? model.getValue(fieldKey, row) : model.getValue(fieldKey);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        Control c = getControl(fieldKey);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalStateException(fieldKey + " is no reference field on " + formId);
        }
        return ((BasedataEdit) c).fireBeforeF7ViewDetail(pk);
    }

    /**
     * An import into this form: initImportData once; per row beforeImportData (a cancelled row gives its messages
     * and goes no further); else the row's values go into new data without change events (a list of maps under an
     * entry key gives that entry's rows), afterImportData unless switched off, and the save operation runs (its
     * failure messages are returned too).
     */
    public List<String> importData(List<Map<String, Object>> rows) {
        InitImportDataEventArgs init = new InitImportDataEventArgs(this, rows);
        for (AbstractFormPlugin p : getPlugins()) {
            p.initImportData(init);
        }
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, row);
            for (AbstractFormPlugin p : getPlugins()) {
                p.beforeImportData(before);
            }
            if (before.isCancel()) {
                out.addAll(before.getCancelMessages());
                continue;
            }
            model.createNewData();
            model.beginInit();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getValue() instanceof List) {
                    for (Object entryRow : (List<?>) e.getValue()) {
                        int r = model.createNewEntryRow(e.getKey());
                        DynamicObject rowObj = model.getEntryRowEntity(e.getKey(), r);
                        for (Map.Entry<?, ?> f : ((Map<?, ?>) entryRow).entrySet()) {
                            String key = String.valueOf(f.getKey());
                            model.setValue(key, importValue(rowObj, key, f.getValue()), r);
                        }
                    }
                } else {
                    model.setValue(e.getKey(), importValue(model.getDataEntity(), e.getKey(), e.getValue()));
                }
            }
            model.endInit();
            if (before.isFireAfterImportData()) {
                ImportDataEventArgs after = new ImportDataEventArgs(this, row);
                for (AbstractFormPlugin p : getPlugins()) {
                    p.afterImportData(after);
                }
            }
            OperationResult r = Operations.run("save", entityId, new DynamicObject[] { model.getDataEntity() }, null);
            for (kd.bos.entity.operate.result.IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                out.add(info.getMessage());
            }
        }
        return out;
    }

    /** An imported reference given as {"id": …} or {"number": …} (or the key its "importprop" names): the pk of the
     * stored object it names (an id as given), null when none; other values as they are. */
    private static Object importValue(DynamicObject obj, String key, Object value) {
        Object p = obj.getDataEntityType().getProperty(key);
        if (!(value instanceof Map) || !(p instanceof BasedataProp)) {
            return value;
        }
        Map<?, ?> m = (Map<?, ?>) value;
        String prop = m.get("importprop") != null ? String.valueOf(m.get("importprop")) : m.get("id") != null ? "id" : "number";
        Object v = m.get(prop);
        if (v == null || "id".equals(prop)) {
            return v;
        }
        List<DynamicObject> found = Store.load(((BasedataProp) p).getBaseEntityId(), new QFilter(prop, "=", v).toArray(), null);
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }

    /**
     * The user clicks a tree node: on a TreeView the node gets the focus and its click listeners the event;
     * on any other control every plug-in gets treeNodeClick.
     */
    public TreeNodeEvent treeNodeClick(String treeKey, Object parentNodeId, Object nodeId) {
        Control c = getControl(treeKey);
        if (c instanceof TreeView) {
            return ((TreeView) c).nodeClick(parentNodeId, nodeId);
        }
        TreeNodeEvent e = new TreeNodeEvent(c, parentNodeId, nodeId);
        for (AbstractFormPlugin p : getPlugins()) {
            p.treeNodeClick(e);
        }
        return e;
    }

    // ---- IListView ----

    private BillList billList() {
        Control c = getControl(BILL_LIST);
        if (!(c instanceof BillList)) {
            throw new IllegalStateException(BILL_LIST + " is no list grid on " + formId);
        }
        return (BillList) c;
    }

    @Override public String getBillFormId() { return entityId; }
    @Override public ListSelectedRowCollection getSelectedRows() { return billList().getSelectedRows(); }
    @Override public ListSelectedRow getCurrentSelectedRowInfo() { return billList().getCurrentSelectedRowInfo(); }
    @Override public Object getFocusRowPkId() { return billList().getFocusRowPkId(); }
    @Override public void refresh() { billList().refresh(); }
    @Override public IDataModel getListModel() { return model; }

    /** The list's filters: its parameter's and those its plug-ins set in setFilter. */
    public List<QFilter> getListFilters() { return listFilters; }

    /** The items a combo field's filter column offers (after listColumnCompareTypesSet). */
    public List<kd.bos.entity.ValueMapItem> getFilterItems(String fieldKey) { return filterItems.get(fieldKey); }

    /** The bills the list shows (its entity's stored objects passing its filters). */
    public List<DynamicObject> getListRows() {
        List<DynamicObject> out = new ArrayList<>();
        Collections.addAll(out,
                BusinessDataServiceHelper.load(entityId, "id", listFilters.toArray(new QFilter[0])));
        return out;
    }
}
