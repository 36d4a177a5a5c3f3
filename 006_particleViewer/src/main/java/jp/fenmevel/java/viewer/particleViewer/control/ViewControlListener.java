/*
 * Contract for driving the 2D and 3D views from one place. It covers model drawers, the current
 * and full variable names, the value calculation manager, the recent file list, a save dialog,
 * error messages, and storing or recalling view points by name.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import java.io.File;

import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

/**
 * 2Dビュー画面と3Dビュー画面の制御を行うインタフェースです。
 */

public interface ViewControlListener
{
	public void setModelDrawers(ModelDrawer[] modelDrawers);

	public String getCurrentVariableName();

	public void setVariableName(String variableName);

	public void setVariableNames(String[] variableNames);

	public ValueCalculationManager getValueCalculationManager();

	/**
	 * Takes no list, unlike View2DControl.updateRecentFileList, so the implementer supplies the
	 * list itself.
	 */
	public void updateRecentFileList();


	/**
	 * 保存するファイルの選択ダイアログを表示する。
	 * @param folder 開くファイルの存在するフォルダ
	 * @param fileName 選択時の初期値として設定するファイル名
	 * @param filters 開くファイルのファイルフィルタ
	 * @return 選択されたファイル
	 */
	public File showSaveFileDialog(File folder, File fileName, ExtensionFileFilter[] filters);

	//////////////////////////////////////////////////////////////////
	//ダイアログの呼び出し
	//////////////////////////////////////////////////////////////////
	/**エラーを表示します*/
	public void showErrorMessageDialog(String message, String title);

	/**
	 * The string is the label a view point is stored under; recallViewPoint looks it up by the
	 * same label.
	 */
	public void memorizeViewPoint(String comman);

	public void recallViewPoint(String comman);

}
