// Stand-in for the host platform: an AlgoX job; asyncCommit runs it on the pool (SCMCThread): every output gets
// the rows of its step, then the callback hears success, or the failure (a run longer than the running time-out
// is stopped and reported as a TimeoutException).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.ext.scmc.threadpool.SCMCThread;

public class JobSession {
    private final String name;
    private final List<Runnable> outputs = new ArrayList<>();

    JobSession(String name) {
        this.name = name;
    }

    public DataSetX fromInput(Input input) {
        return new DataSetX(this, () -> {
            try (DataSet ds = input.createDataSet()) {
                return ds.getRowMeta();
            }
        }, () -> DataSetX.read(input.createDataSet()));
    }

    void addOutput(DataSetX dataSet, Output output) {
        outputs.add(() -> {
            List<RowX> rows = dataSet.rows();
            int width = dataSet.getRowMeta().getFieldCount();
            List<Object[]> values = new ArrayList<>(rows.size());
            for (RowX row : rows) {
                Object[] v = new Object[width];
                for (int i = 0; i < width; i++) {
                    v[i] = row.get(i);
                }
                values.add(v);
            }
            output.write(values);
        });
    }

    /** The job starts at once in this process, so the commit time-out is never reached. */
    public void asyncCommit(int commitTimeout, int runningTimeout, TimeUnit unit, JobCallback callback) {
        List<Runnable> job = new ArrayList<>(outputs);
        outputs.clear();
        SCMCThread pool = SCMCThread.getDefault();
        pool.submit(() -> {
            Future<?> run = pool.submit(() -> job.forEach(Runnable::run));
            try {
                if (runningTimeout > 0) {
                    run.get(runningTimeout, unit);
                } else {
                    run.get();
                }
            } catch (TimeoutException e) {
                run.cancel(true);
                callback.onFailure(e);
                return;
            } catch (ExecutionException e) {
                callback.onFailure(e.getCause());
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                callback.onFailure(e);
                return;
            }
            callback.onSuccess();
        });
    }
}
