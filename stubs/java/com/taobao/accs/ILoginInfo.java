// Stand-in for the ACCS push SDK's login info interface (Alibaba ACCS, not available here): the user's login
// data that the app hands to ACCS, as SwanManager implements it.
package com.taobao.accs;

public interface ILoginInfo {
    String getUserId();

    String getSsoToken();

    String getSid();

    String getNick();

    String getHeadPicLink();

    String getEcode();

    boolean getCommentUsed();
}
