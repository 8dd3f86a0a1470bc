package com.zallavio.ISGameSDK;

/**
 * Implemented by the game and stored in Constants.mGoogleCallback before ISGoogle Login or Logout
 * is called.
 */
public interface ISGoogleCallback {

    // Google 登入後取得Token
    public void Login_Success(String idToken);

    //Google 登入 錯誤
    public void Login_Error(String err);

    // Google 登入 取消
    public void Login_Cancel();

    // Google 登出 成功
    public void Logout_Success();

    // Google 登出 錯誤
    public void Logout_Error(String err);
}
