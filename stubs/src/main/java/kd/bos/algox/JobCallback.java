// Stand-in for the host platform: told how a committed AlgoX job ended.
package kd.bos.algox;

public interface JobCallback {
    void onSuccess();

    void onFailure(Throwable e);
}
