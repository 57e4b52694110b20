/*
 * Exercises the count, time and condition clean-up rules on track-log rows of app msbd, through a
 * shared context whose clean levels are info and error and whose date field is datetime. Each test
 * writes rows dated whole days back, passes per-instance log counts to exeClearPloy and reads back
 * which labels are left. For some rules it also reads the clean count and detail message written
 * into the log info. An instance limit is given as a TransformMsInfo in the context, and a count
 * of rows as a TransformLogInfo passed in.
 */
package kd.mpscmm.msbd.serviceflow.business.clearploy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.serviceflow.business.service.UnifyLogClearPloyContext;
import kd.mpscmm.msbd.serviceflow.common.info.TransformLogInfo;
import kd.mpscmm.msbd.serviceflow.common.info.TransformMsInfo;
import standin.Host;

/** C1–C3: the count, time and condition clean-up rules over the track log. */
class UnifyLogClearPloyTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** A track log row of app msbd written daysAgo days ago; its method name is its label. */
    private static void log(String label, String className, String level, int daysAgo) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msbd_tracklog");
        row.set("appid", "msbd");
        row.set("classname", className);
        row.set("level", level);
        row.set("methodname", label);
        // Midnight of the day daysAgo back, in the system zone, so ages are whole days.
        row.set("datetime", Date.from(LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static TreeSet<String> left() {
        TreeSet<String> labels = new TreeSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("msbd_tracklog", "methodname", null)) {
            labels.add(row.getString("methodname"));
        }
        return labels;
    }

    private static UnifyLogClearPloyContext context(TransformMsInfo... instances) {
        UnifyLogClearPloyContext context = new UnifyLogClearPloyContext();
        context.setLogEntity("msbd_tracklog");
        context.setAppNumber("msbd");
        context.setLogCleanLevel(Arrays.asList("info", "error"));
        context.setDatePartField("datetime");
        // A mutable copy of the instances; with none given the list is empty, not null.
        context.setTransformInfoList(new ArrayList<>(Arrays.asList(instances)));
        return context;
    }

    private static TransformMsInfo instance(String msKey, Long maxNum, String maxDays) {
        TransformMsInfo info = new TransformMsInfo();
        info.setMsKey(msKey);
        info.setMsMaxRecordNum(maxNum);
        info.setMsMaxTime(maxDays);
        return info;
    }

    private static TransformLogInfo logInfo(String msKey, long recordNum) {
        TransformLogInfo info = new TransformLogInfo();
        info.setMsKey(msKey);
        info.setMsRecordNum(recordNum);
        return info;
    }

    @Test
    void countRuleDeletesTheOldestSurplus() {
        for (int i = 1; i <= 5; i++) {
            log("a" + i, "A", "info", 10 - i);
        }
        log("w", "A", "warn", 20);
        UnifyLogClearPloyContext context = context();
        context.setAppMaxRecordNum(3L);

        // Five info rows against an app maximum of 3 lose the two oldest, a1 (9 days) and a2 (8
        // days); w is older still, but warn is not a clean level, so it stays.
        new UnifyLogNumClearPloy(context).exeClearPloy(Collections.emptyList());

        assertEquals(new TreeSet<>(Arrays.asList("a3", "a4", "a5", "w")), left());
    }

    @Test
    void countRuleTrimsEachInstanceByItsOwnOverflow() {
        for (int i = 1; i <= 5; i++) {
            log("a" + i, "A", "info", 10 - i);
        }
        log("b1", "B", "info", 30);
        UnifyLogClearPloyContext context = context(instance("A", 2L, null));
        context.setAppMaxRecordNum(4L);
        TransformLogInfo a = logInfo("A", 5);

        // Instance A allows 2 of its 5 rows, so the 5 - 2 = 3 oldest A rows go; the 3 left fit the
        // app maximum of 4, so b1 survives though it is the oldest row.
        new UnifyLogNumClearPloy(context).exeClearPloy(Collections.singletonList(a));

        assertEquals(new TreeSet<>(Arrays.asList("a4", "a5", "b1")), left());
        assertEquals(3, a.getCleanNum());
        assertEquals(Collections.singletonList("数量清理规则，本次清理数据（3 条）"), a.getCleanDetailList());
    }

    @Test
    void timeRuleKeepsTheLongerOfTheAppAndInstanceWindows() {
        log("a70", "A", "info", 70);
        log("a40", "A", "info", 40);
        log("b40", "B", "info", 40);
        UnifyLogClearPloyContext context = context(instance("A", null, "60"));
        context.setMaxTime("30");
        TransformLogInfo a = logInfo("A", 2);

        // For A the longer window, 60 days, wins over the app's 30, so only a70 goes; b40 is 40
        // days old, but its class has no instance entry and is left alone while instances are
        // listed.
        new UnifyLogTimeClearPloy(context).exeClearPloy(Collections.singletonList(a));

        assertEquals(new TreeSet<>(Arrays.asList("a40", "b40")), left());
        assertEquals(1, a.getCleanNum());

        context.setTransformInfoList(null);
        // With no instance list the app's 30 days apply to all rows, so a40 and b40 go too.
        new UnifyLogTimeClearPloy(context).exeClearPloy(Collections.emptyList());
        assertEquals(new TreeSet<>(), left());
    }

    @Test
    void conditionRuleDeletesMatchingRowsOfTheInstancesAndCountsThemPerClass() {
        log("ae", "A", "error", 1);
        log("ai", "A", "info", 1);
        log("be", "B", "error", 1);
        log("ce", "C", "error", 1);
        UnifyLogClearPloyContext context = context(instance("A", null, null));
        // One filter row: level equals error.
        context.setCleanFilterStr("{\"filterRow\":[{\"fieldName\":\"level\",\"compareType\":\"=\",\"value\":[{\"value\":\"error\"}]}]}");
        TransformLogInfo a = logInfo("A", 2);
        TransformLogInfo b = logInfo("B", 1);

        // Error rows of classes A and B, the two passed log infos, are deleted; C's error row is
        // left, as C has no log info here.
        new UnifyLogOtherClearPloy(context).exeClearPloy(Arrays.asList(a, b));

        assertEquals(new TreeSet<>(Arrays.asList("ai", "ce")), left());
        assertEquals(1, a.getCleanNum());
        assertEquals(Collections.singletonList("条件清理规则，本次清理数据（1 条）"), b.getCleanDetailList());

        // A blank filter deletes nothing, so ai and ce remain.
        context.setCleanFilterStr(" ");
        new UnifyLogOtherClearPloy(context).exeClearPloy(Arrays.asList(a, b));
        assertEquals(2, left().size());
    }
}
