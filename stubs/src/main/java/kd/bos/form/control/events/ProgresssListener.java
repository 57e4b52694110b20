// Stand-in for the host platform: listener of progress bar ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {
    default void onProgress(ProgressEvent e) {
    }
}
