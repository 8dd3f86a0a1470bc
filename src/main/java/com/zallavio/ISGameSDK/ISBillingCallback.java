/*
 * Receives billing outcomes from the SDK as message strings: product list, purchase verification,
 * restore and recoup results. The billing activity reaches it through Constants.mBillingCallback.
 */
package com.zallavio.ISGameSDK;

/**
 * 金流 callback
 *
 */
public interface ISBillingCallback {

	//產品列表回傳
    public abstract void getProductListCallback(String msg);

	//驗證成功
	public abstract void buyProductSuccessCallback(String msg);

	//驗證失敗
	public abstract void buyProductErrorCallback(String msg);

	//恢復
	public abstract void restoreSuccessCallback(String msg);

	public abstract void restoreErrorCallback(String msg);

	//補單
	public abstract void recoupSuccessCallback(String msg);

	public abstract void recoupErrorCallback(String msg);

}
