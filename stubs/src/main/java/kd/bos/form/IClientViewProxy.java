// Stand-in for the host platform: sends control method calls to the client; the stand-in keeps each call.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
