package jp.co.jalmevik.android.plugin.common;

public class CommonIDConsts {

	public String getPrefName(){
		// The name is the runtime class's package plus ".lightning", e.g.
		// "jp.co.jalmevik.android.plugin.common.lightning".
		return getMyPackageName() + ".lightning";
	}

	public String getMyPackageName(){
		return getClass().getPackage().getName();
	}
}
