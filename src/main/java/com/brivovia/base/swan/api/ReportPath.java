package com.brivovia.base.swan.api;

/**
 * 推送相关接口URL
 */
public class ReportPath {
        // 注册URI
        public static final String registerPath = "/report/device/register";
        // 注销URI
        public static final String disregisterPath = "/report/device/disregister";
        // tag上报
        public static final String tagPath = "/report/device/tag";
        //可用时间上报
        public static final String availableTimePath = "/report/device/availableTime";
        
        //msg操作日志上报
        public static final String msgOpPath = "/report/msg/msgOp";
        //reportMsgArrivePath
        public static final String msgArrivePath = "/report/msg/msgArrive";
        
        //reportSetAlias
        public static final String setAliasPath ="/report/user/setAlias";
        //reportRemoveAlias
        public static final String removeAliasPath ="/report/user/removeAlias";
        
}
