// Stand-in for the host platform: sharding facts of a broadcast job run (this executor's index of the total).
package kd.bos.schedule.api;

public class ShardingUtil {

    public static class BroadcastVO {
        private final int index;
        private final int total;

        public BroadcastVO(int index, int total) {
            this.index = index;
            this.total = total;
        }

        public int getIndex() {
            return index;
        }

        public int getTotal() {
            return total;
        }
    }
}
