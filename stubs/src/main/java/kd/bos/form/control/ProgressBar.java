// Stand-in for the host platform: a progress bar; keeps whether it runs and its percent.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean running;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    public void start() { running = true; }
    public void stop() { running = false; }
    public void setPercent(int percent) { this.percent = percent; }
    public void setPercent(int percent, String text) { this.percent = percent; this.text = text; }
    public String getText() { return text; }

    /** Stand-in: one tick of a running bar; the listeners set the progress it shows. */
    public ProgressEvent tick() {
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(progressListeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
        if (e.getText() != null) {
            text = e.getText();
        }
        return e;
    }
}
