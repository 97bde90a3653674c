/*
 * Holds only constants: event ids, page names, a module name and monitor point names for reporting
 * request statistics, exceptions, file uploads and ACCS degrade events. There are no methods or
 * state.
 */
package mtopsdk.mtop.util;

/**
 * 为业务定制的Mtop辅助类
 * 
 *
 */
public class MtopMonitorUtil {


    public static final int EVENT_ID_MTOP_STATISTICS = 65115;
    
    /**
     * 统计入库的Page/Field为业务优化提供纬度数据
     */
    public static final String PAGE_NAME_MTOP_STATISTICS = "Page_MtopAPI";
    public static final String MTOP_STATS_MODULE = "mtopsdk";
    
    
    /**
     * 异常信息统计点                       
     */
    public static final String MTOP_EXCEPTIONS_MONITOR_POINT = "mtopExceptions";
    /**
     * pv统计点
     */
    public static final String MTOP_STATS_MONITOR_POINT = "mtopStats";

    public static final String FILE_UPLOAD_UT_TAG = "mtop.fileupload";   
    public static final String MTOP_ACCS_DEGRADE_MONITOR_POINT = "mtopAccsDegrade";
    public static final String PAGE_NAME_MTOP_ACCS_DEGRADE = "Page_MTOP_ACCS_Degrade";
    public static final int EVENT_ID_DEGRADE = 65113;
    /**
     * TYPE_ACCS_DEGRADE_EXCEPTION (301) is one above this offset, and TYPE_UNCAUGHT_EXCEPTION
     * (399) is 99 above it.
     */
    public static final int TYPE_OFFSET = 300;
    /**
     * mtop 定制异常基准点
     */
    public static final int MTOP_BASE_EVENT_STATISTICS = 64390;
    
    /**
     * 记录accs降级的信息
     */
    public static final int TYPE_ACCS_DEGRADE_EXCEPTION = 301;
    
    /**
     * This upload event id is separate from EVENT_ID_MTOP_STATISTICS and
     * MTOP_BASE_EVENT_STATISTICS.
     */
    public static final int MTOP_UPLOAD_EVENT_STATISTICS = 64303;
    
    
    public static final int TYPE_UNCAUGHT_EXCEPTION = 399;
            
    
    
}
