// Stand-in for the host platform: a reference field's edit control; F7 goes to the registered listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    protected final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        if (!viewDetailListeners.contains(listener)) {
            viewDetailListeners.add(listener);
        }
    }

    /** Stand-in: the user opens the detail of the value with this pk; returns the event the listeners worked on. */
    public BeforeF7ViewDetailEvent fireBeforeF7ViewDetail(Object pkId) {
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, pkId);
        for (BeforeF7ViewDetailListener l : new ArrayList<>(viewDetailListeners)) {
            l.beforeF7ViewDetail(e);
        }
        return e;
    }

    public QFilter getQFilter() { return qFilter; }

    /** Stand-in: the F7 list is about to open; returns the event the listeners worked on. */
    public BeforeF7SelectEvent fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        return e;
    }
}
