package jp.fenmevel.java.viewer.particleViewer.control;

import java.awt.Font;

/**
 * Font変更時に発生するイベントリスナ。
 */
public interface ChangeFontListener {
	/**
	 * フォント変更時に呼ばれるメゾット
	 * 
	 * @param font 変更するフォント
	 */
	public void setFont(Font font);
}
