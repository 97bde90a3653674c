/*
 * Implements ISign with the security guard SDK. init reads the app key for the given index from a
 * StaticDataStore, sets it globally and starts the global security setup. It then obtains
 * SecurityGuardManager and the security body component, and starts an asynchronous device token
 * setup whose result is stored in XState. Each signing method builds a SecurityGuardParamContext
 * with a fixed request type and a parameter map and passes it to the secure signature component. A
 * signing method returns null on null inputs, when init never set sgMgr, or when signing throws,
 * so init must run first.
 */
package mtopsdk.security;

import android.content.Context;
import android.content.ContextWrapper;

import com.taobao.dp.DeviceSecuritySDK;
import com.taobao.dp.client.IInitResultListener;
import com.taobao.securityjni.GlobalInit;
import com.taobao.securityjni.StaticDataStore;
import com.taobao.securityjni.tools.DataContext;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.securitybody.ISecurityBodyComponent;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.security.util.SecurityUtils;
import mtopsdk.xstate.XState;

/**
 * alibabasecurity ISign 实现
 *
 */
public class SecuritySignImpl  implements ISign {

  private static final String TAG       = "mtopsdk.SecuritySignImpl";
  /* SPI */
  private StaticDataStore     dataStore = null;

  /* Sign SPI */
  private SecurityGuardManager sgMgr     = null;

  /* SecurityBody SPI */
  private ISecurityBodyComponent sbComp  = null;

  /**
   * Read once in init; while it is null, getMtopApiWBSign adds no test entry.
   */
  private EnvModeEnum envMode = null;

  @Override
  public void init(Context context, int index) {

    // With a null context every field stays null, so later sign calls log an error and return
    // null.
    if (context == null) {
      TBSdkLog.e(TAG, "[init]SecuritySignImpl init.context is null");
      return;
    }
    // Throwable is caught, so a failure at any step leaves init partly done: fields assigned
    // before the failure keep their values and later ones stay null.
    try {

      long initStart = System.currentTimeMillis();
      envMode = SDKConfig.getInstance().getGlobalEnvMode();

      ContextWrapper contextWrapper = new ContextWrapper(context);

      dataStore = new StaticDataStore(contextWrapper);
      String appkey = dataStore.getAppKey(new DataContext(index, null));

      if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)){
        TBSdkLog.d(TAG, "[init]SecuritySignImpl ISign init.set GlobalAppKey=" + appkey);
      }

      GlobalInit.SetGlobalAppKey(appkey);
      GlobalInit.GlobalSecurityInitAsyncSo(contextWrapper);

      // sgMgr and sbComp are assigned only after the app key and global setup succeed; if those
      // throw, every sign method returns null.
      sgMgr = SecurityGuardManager.getInstance(context);
      sbComp = sgMgr.getSecurityBodyComp();
      sbComp.initSecurityBody(appkey);

      initUmidToken(context, appkey);

      if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)){
        TBSdkLog.d(TAG, "[init]SecuritySignImpl ISign init succeed.init time=" + (System.currentTimeMillis() - initStart));
      }
    } catch (Throwable e) {
      TBSdkLog.e(TAG,"[init]SecuritySignImpl init securityguard error.---" + e.toString());
    }
    return;
  }


  private void initUmidToken(Context context,String appkey){
    //init 用户标识
    DeviceSecuritySDK sdk = DeviceSecuritySDK.getInstance(context);
    // The listener runs asynchronously. Only resultCode 200 stores the token under "umt" in
    // XState; any other code is logged and nothing is stored.
    sdk.initAsync(appkey, 0, null, new IInitResultListener() {
      @Override
      public void onInitFinished(String umidToken, int resultCode) {
        if (resultCode == 200) {
          XState.setValue("umt", umidToken);
        }else{
          TBSdkLog.w(TAG, "[initUmidToken]DeviceSecuritySDK initAsync error,resultCode :" + resultCode);
        }
      }
    });
  }

  @Override
  public String getAppkey(SignCtx ctx) {
    String result = null;
    if (ctx == null) {
      return result;
    }
    // An app key set on the context takes precedence; otherwise the key is looked up by ctx.index
    // in the data store created by init.
    if (ctx.appkey != null) {
      result = ctx.appkey;
    } else {
      result = dataStore.getAppKey(new DataContext(ctx.index, null));
    }
    return result;
  }

  @Override
  public String getMtopApiCommonSign(HashMap<String, String> params, String appKey) {
    String result = null;
    if ((params == null) || (appKey == null)) {
      TBSdkLog.e(TAG, "[getMtopApiCommonSign] appkey or params is null.appkey=" + appKey);
      return result;
    }
    if (sgMgr == null) {
      TBSdkLog.e(TAG, "[getMtopApiCommonSign]SecurityGuardManager is null,please call ISign init()");
      return result;
    }
    try {
      // 构建请求签名
      SecurityGuardParamContext sgContext = new SecurityGuardParamContext();
      sgContext.appKey = appKey;
      sgContext.requestType = 1;
      // Params are first converted by SecurityUtils with the app key, whereas getMtopRespSign
      // passes its params to the signer unchanged.
      sgContext.paramMap = SecurityUtils.convertOriginMap2BaseStrMap(params, appKey); // 根据实际情况做组装
      ISecureSignatureComponent ssComponent = sgMgr.getSecureSignatureComp();
      // 签名请求,获得安全签名信息
      result = ssComponent.signRequest(sgContext);
    } catch (Throwable e) {
      TBSdkLog.e(TAG, "[getMtopApiCommonSign] ISecureSignatureComponent signRequest error",e);
    }
    return result;
  }

  @Override
  public String getMtopApiWBSign(HashMap<String, String> params, String appKey) {
    String result = null;
    if ((params == null) || (appKey == null)) {
      TBSdkLog.e(TAG, "[getMtopApiWBSign] appkey or params is null.appkey=" + appKey);
      return result;
    }
    if (sgMgr == null) {
      TBSdkLog.e(TAG, "[getMtopApiWBSign]SecurityGuardManager is null,please call ISign init()");
      return result;
    }
    try {
      // 构建请求签名
      SecurityGuardParamContext sgContext = new SecurityGuardParamContext();
      sgContext.appKey = appKey;
      sgContext.requestType = 17;
      Map<String, String> paramsMap = SecurityUtils.convertOriginMap2BaseStrMap(params, appKey);
      // A null converted map skips the test entry and is passed to the signer as null.
      if(paramsMap != null){
        // In TEST or TEST_SANDBOX mode the map also gets ATLAS=daily before signing, so the
        // signature covers that entry.
        if (EnvModeEnum.TEST == envMode || EnvModeEnum.TEST_SANDBOX == this.envMode) {
          // 测试环境需要带这个字段
          paramsMap.put("ATLAS", "daily");
        }
      }
      sgContext.paramMap = paramsMap; // 根据实际情况做组装
      ISecureSignatureComponent ssComponent = sgMgr.getSecureSignatureComp();
      // 签名请求,获得安全签名信息
      result = ssComponent.signRequest(sgContext);
    } catch (Throwable e) {
      TBSdkLog.e(TAG, "[getMtopApiWBSign] ISecureSignatureComponent signRequest error",e);
    }
    return result;
  }

  @Override
  @Deprecated
  public String getSecBodyData(String data, String appkey) {
    //默认用flag=0
    return getSecBodyDataEx(data, appkey, 0);
  }

  @Override
  public String getMtopRespSign(HashMap<String, String> params, String appKey) {
    String result = null;
    if ((params == null) || (appKey == null)) {
      return result;
    }
    if (sgMgr == null) {
      TBSdkLog.e(TAG, "[getMtopRespSign]SecurityGuardManager is null,please call ISign init()");
      return result;
    }
    try {
      // 构建请求签名
      SecurityGuardParamContext sgContext = new SecurityGuardParamContext();
      sgContext.appKey = appKey;
      sgContext.requestType = 5;
      // Unlike the request signs, the raw map is signed without conversion and without the app key
      // being added.
      sgContext.paramMap = params; // 根据实际情况做组装
      ISecureSignatureComponent ssComponent = sgMgr.getSecureSignatureComp();
      // 签名请求,获得安全签名信息
      result = ssComponent.signRequest(sgContext);
    } catch (Throwable e) {
      TBSdkLog.e(TAG, "[getMtopRespSign] ISecureSignatureComponent signRequest error",e);
    }
    return result;
  }

  @Override
  public String getMtopSignApi4(HashMap<String, String> params, String appKey) {
    // getMtopApiCommonSign alias
    return getMtopApiCommonSign(params, appKey);
  }

  @Override
  public String getCommonHmacSha1Sign(String data, String appKey) {
    String result = null;

    if(data == null || appKey ==null){
      return result;
    }
    if(sgMgr == null){
      TBSdkLog.e(TAG, "[getCommonHmacSha1Sign]SecurityGuardManager is null,please call ISign init()");
      return result;
    }
    try{

      // The whole string is signed as one INPUT entry, with the same request type as
      // getMtopApiCommonSign.
      Map<String, String> paramsMap = new HashMap<String, String>(1);
      paramsMap.put("INPUT", data);

      // 构建请求签名
      SecurityGuardParamContext sgContext = new SecurityGuardParamContext();
      sgContext.appKey = appKey;
      sgContext.requestType = 1;
      sgContext.paramMap = paramsMap;// 根据实际情况做组装
      ISecureSignatureComponent ssComponent = sgMgr.getSecureSignatureComp();
      // 签名请求,获得安全签名信息
      result = ssComponent.signRequest(sgContext);
    }catch(Throwable e){
      TBSdkLog.e(TAG, "[getCommonHmacSha1Sign] ISecureSignatureComponent signRequest error",e);
    }


    return result;
  }

  @Override
  public String getSecBodyDataEx(String data, String appKey, int flag) {
    // A blank app key or blank data returns null before the body component is touched.
    if(StringUtils.isBlank(appKey) || StringUtils.isBlank(data)){
      return null;
    }
    String result = null;
    try{
      // sbComp is null when init was never called or failed before obtaining it; in that case the
      // method returns null.
      if (sbComp != null) {
        // init appkey in thread
        sbComp.initSecurityBody(appKey);
        // The body component is initialised with the app key passed here, not the one from init,
        // so per-call keys are honoured.
        result = sbComp.getSecurityBodyDataEx(data, appKey, flag);
      }
    }catch(Throwable e){
      TBSdkLog.e(TAG, "[getSecBodyDataEx] ISecurityBodyComponent getSecurityBodyDataEx(String,String,int) error,flag=" + flag, e);
    }

    return result;
  }
}
