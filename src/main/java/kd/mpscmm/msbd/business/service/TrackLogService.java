/*
 * Records trace-log entries for one class and application and saves them off the caller's thread.
 * Each public method builds a TrackLogInfo on the calling thread, whose constructor captures the
 * caller's code position from the stack and the user and trace id from the request context; the
 * method then sets the entry's type and level. saveTrackLog hands the entry to the SCMC_TRACKLOG
 * pool. There the worker checks the msbd_logmanage configuration for the app number, class name
 * and level, and only on a match converts the entry to an msbd_tracklog object and saves it.
 * Exceptions on either side are logged rather than thrown to the caller.
 */
package kd.mpscmm.msbd.business.service;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 追溯日志服务
 *
 */
public class TrackLogService {
    private static final Log log = LogFactory.getLog(TrackLogService.class);
    /**
     * Entry types: start for startInfo, mid for info, warn and error, end for endInfo.
     */
    private static final String START = "start";
    private static final String MID = "mid";
    private static final String END = "end";
    /**
     * Levels stored on the entry and matched against the configured write level in
     * checkEnableLogging.
     */
    private static final String INFO = "info";
    private static final String WARN = "warn";
    private static final String ERROR = "error";
    /**
     * Its name selects the stack frame recorded as the code position and is the service key in the
     * logging configuration; appId is the app number filtered on and copied into each entry.
     */
    private Class<?> classValue = null;
    private String appId  = "";

    public TrackLogService(Class<?> classValue, String appId) {
        this.classValue = classValue;
        this.appId = appId;
    }

    // startInfo MethodParams
    public void startInfo(String methodParams){
        // Only this entry carries methodParams; the other public methods fill trackLog instead.
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(START);
        trackLogInfo.setLevel(INFO);
        trackLogInfo.setMethodParams(methodParams);

        this.saveTrackLog(trackLogInfo);
    }

    // mid info
    public void info(String trackLog){
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(MID);
        trackLogInfo.setLevel(INFO);
        trackLogInfo.setTrackLog(trackLog);

        this.saveTrackLog(trackLogInfo);
    }

    // mid warn
    public void warn(String trackLog){
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(MID);
        trackLogInfo.setLevel(WARN);
        trackLogInfo.setTrackLog(trackLog);

        this.saveTrackLog(trackLogInfo);
    }

    // mid error
    public void error(String trackLog){
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(MID);
        trackLogInfo.setLevel(ERROR);
        trackLogInfo.setTrackLog(trackLog);

        this.saveTrackLog(trackLogInfo);
    }

    // end info
    public void endInfo(String trackLog){
        TrackLogInfo trackLogInfo = new TrackLogInfo();
        trackLogInfo.setType(END);
        trackLogInfo.setLevel(INFO);
        trackLogInfo.setTrackLog(trackLog);

        this.saveTrackLog(trackLogInfo);
    }

    /**
     * The entry is built before this call, so its stack position and request data come from the
     * calling thread, not from the pool thread that runs the save.
     */
    private void saveTrackLog(final TrackLogInfo trackLogInfo){
        // 使用异步线程保存追溯日志
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String level = trackLogInfo.getLevel();
                    // The configuration lookup runs per entry on the worker, keeping its cost off
                    // the caller's thread; with no matching record the entry is dropped after an
                    // info log.
                    if (!checkEnableLogging(appId,classValue.getName(),level)){
                        log.info("未在日志管理中注册应用：{}中的服务：{}",appId,classValue.getName());
                        return;
                    }

                    DynamicObject trackLogDyn = trackLogInfo.seriaTrackLogInfo();
                    // 保存追溯日志
                    SaveServiceHelper.save(new DynamicObject[] { trackLogDyn });
                } catch (Exception e) {
                    log.error("msbd_tracklog seria and save failer", e);
                }
            }
        };
        // If the pool cannot accept the task, the error is logged and the entry is lost; the
        // caller sees no exception.
        try {
            SCMCThread trackLogThread = SCMCThread.get(SCMCTaskType.SCMC_TRACKLOG);
            trackLogThread.execute(runnable);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 检查是否开启日志记录
     * @param appNumber 应用编号
     * @param msKey 服务名称
     * @param level 日志级别
     * @return
     */
    private boolean checkEnableLogging(String appNumber, String msKey, String level) {
        // All three conditions go into one filter: app number, this class's full name as mskey,
        // and the level under the match operator. Any non-empty result enables logging; a null or
        // empty map disables it.
        QFilter filter = new QFilter("appnumber", "=", appNumber);
        filter.and("entry.mskey", "=", msKey);
        filter.and("entry.logwritelevel", "match", level);
        Map<Object, DynamicObject> logManageData = BusinessDataServiceHelper.loadFromCache("msbd_logmanage", "id", filter.toArray());

        boolean flag = false;
        if(logManageData != null && logManageData.size() > 0){
            flag = true;
        }
        return flag;
    }

    /**
     * TrackLog日志类
     */
    public class TrackLogInfo {
        private String type;                 // 日志类型：start,mid,end
        private Date dateTime;               // 日志时间
        private Long user;                   // 用户id
        private String appId;                // 应用号
        private String invokedCodePosition;  // 被调用的代码位置    xx类.xx方法()[行号]
        private String codePosition;         // 代码位置    xx类.xx方法()[行号]
        private String className;            // 类名
        private String methodName;           // 方法名
        private String methodParams;         // 方法参数
        private String trackLog;             // 追溯日志内容
        private String traceId;              // 跟踪标识
        private String level;              // 日志级别

        public TrackLogInfo() {
            // With no class or a blank class name the constructor returns at once, leaving every
            // field null, including time, user and trace id.
            if (classValue == null) {
                return;
            }

            String classValueName = classValue.getName();
            if (StringUtils.isBlank(classValueName)) {
                return;
            }

            String classNameStr = "";
            String methodNameStr = "";
            String codePositionStr = "";
            String invokedCodePositionStr = "";

            // 解析线程追溯信息
            StackTraceElement[] stackTraces = null;
            try {
                // Taken inside the constructor, so the frames include the service method that
                // built this entry and the code that called it.
                stackTraces = Thread.currentThread().getStackTrace();
            } catch (Exception e) {
                log.error("msbd_tracklog Thread getStackTrace failer", e);
            }

            if (stackTraces == null || stackTraces.length == 0) {
                return;
            }

            // 从栈顶开始查找目标类的调用位置
            for (int i = 0; i < stackTraces.length; i++) {
                StackTraceElement stackTrace = stackTraces[i];
                if(stackTrace == null){
                    continue;
                }

                String className = stackTrace.getClassName();
                String methodName = stackTrace.getMethodName();

                if (classValueName.equals(className)) {
                    classNameStr = className;
                    methodNameStr = methodName;
                    codePositionStr = classNameStr + '.' + methodNameStr + "()[" + stackTrace.getLineNumber() + ']';
                    break;
                }
            }
            // Defaults when no request context is present: user 0 and a trace id of one space. A
            // non-numeric user id makes Long.valueOf throw; the catch logs it and both defaults
            // stay, since the trace id is read after the user.
            Long userID = 0L;
            String traceID = " ";
            // 获取作用域中的用户信息、RequestId
            try{
                RequestContext requestContext = RequestContext.get();
                if(requestContext != null){
                    String userId = requestContext.getUserId();
                    if (StringUtils.isNotBlank(userId)) {
                        userID = Long.valueOf(userId);
                    }

                    traceID = requestContext.getTraceId();
                }
            }catch(Exception e){
                log.error("RequestContext exception", e);
            }
            this.user = userID;
            this.traceId = traceID;

            this.dateTime = new Date();
            // Taken from the outer service, because this inner class shadows appId with its own
            // field.
            this.appId = TrackLogService.this.appId;
            this.invokedCodePosition = invokedCodePositionStr;
            this.codePosition = codePositionStr;
            this.className = classNameStr;
            this.methodName = methodNameStr;
        }

        // seria trackLogInfo For DynamicObject
        public DynamicObject seriaTrackLogInfo(){
            // Scalar fields are copied one to one; params and log text are each split below into a
            // short display field and a longer _tag field.
            DynamicObject trackLogDyn = BusinessDataServiceHelper.newDynamicObject("msbd_tracklog");
            trackLogDyn.set("type",this.getType());
            trackLogDyn.set("datetime",this.getDateTime());
            trackLogDyn.set("user",this.getUser());
            trackLogDyn.set("appid",this.getAppId());
            trackLogDyn.set("traceid",this.getTraceId());
            trackLogDyn.set("invokedcodeposition",this.getInvokedCodePosition());
            trackLogDyn.set("codeposition",this.getCodePosition());
            trackLogDyn.set("classname",this.getClassName());
            trackLogDyn.set("methodname",this.getMethodName());
            trackLogDyn.set("level",this.getLevel());

            String methodParams = this.getMethodParams();
            String trackLog = this.getTrackLog();

            // Under 500 characters, the short field keeps up to 50 characters plus ... and _tag
            // keeps the full text. At 500 or more, _tag keeps the first 500 plus ... and the short
            // field the first 50 plus .... Examples: 30 characters go unchanged into both, 120
            // give 53 and 120, 800 give 53 and 503. A null value sets neither field.
            if(methodParams != null){
                if(methodParams.length() < 500){
                    if(methodParams.length() > 50){
                        trackLogDyn.set("methodparam",methodParams.substring(0,50) + "...");
                    }else{
                        trackLogDyn.set("methodparam",methodParams);
                    }
                    trackLogDyn.set("methodparam_tag",methodParams);
                }else{
                    String substring = methodParams.substring(0, 500) + "...";
                    trackLogDyn.set("methodparam",substring.substring(0,50) + "...");
                    trackLogDyn.set("methodparam_tag",substring);
                }
            }

            // Same rule as for the params, applied to the log text and its _tag field.
            if(trackLog != null){
                if(trackLog.length() < 500){
                    if(trackLog.length() > 50){
                        trackLogDyn.set("tracklog",trackLog.substring(0,50) + "...");
                    }else{
                        trackLogDyn.set("tracklog",trackLog);
                    }
                    trackLogDyn.set("tracklog_tag",trackLog);
                }else{
                    String substring = trackLog.substring(0, 500) + "...";
                    trackLogDyn.set("tracklog",substring.substring(0,50) + "...");
                    trackLogDyn.set("tracklog_tag",substring);
                }
            }

            return trackLogDyn;
        }

        /**
         * Plain accessors; seriaTrackLogInfo reads every field through them, so values set after
         * construction, such as type and level, are what gets saved.
         */
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Date getDateTime() {
            return dateTime;
        }

        public void setDateTime(Date dateTime) {
            this.dateTime = dateTime;
        }

        public Long getUser() {
            return user;
        }

        public void setUser(Long user) {
            this.user = user;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getCodePosition() {
            return codePosition;
        }

        public void setCodePosition(String codePosition) {
            this.codePosition = codePosition;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public String getMethodParams() {
            return methodParams;
        }

        public void setMethodParams(String methodParams) {
            this.methodParams = methodParams;
        }

        public String getTrackLog() {
            return trackLog;
        }

        public void setTrackLog(String trackLog) {
            this.trackLog = trackLog;
        }

        public String getTraceId() {
            return traceId;
        }

        public void setTraceId(String traceId) {
            this.traceId = traceId;
        }

        /**
         * Read by the save worker both for the configuration check and for the stored level field.
         */
        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getInvokedCodePosition() {
            return invokedCodePosition;
        }

        public void setInvokedCodePosition(String invokedCodePosition) {
            this.invokedCodePosition = invokedCodePosition;
        }
    }
}
