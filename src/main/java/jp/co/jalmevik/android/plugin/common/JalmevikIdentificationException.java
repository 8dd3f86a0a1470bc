/*
 * Checked exception carrying only a message, for a failed identity or device check.
 */
package jp.co.jalmevik.android.plugin.common;

/**
 * 本人確認、端末認証の失敗
 */
public class JalmevikIdentificationException extends Exception {
	public JalmevikIdentificationException(String message) {
		super(message);
	}
}
