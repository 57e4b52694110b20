// Stand-in for the host platform: receives a task's messages (no task here sends any).
package kd.bos.schedule.api;

public interface MessageHandler {
}
