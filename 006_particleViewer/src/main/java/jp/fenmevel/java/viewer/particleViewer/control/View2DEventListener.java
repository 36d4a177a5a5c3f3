/*
 * Callback contract that View2D is given, through View2DControl, to report user input and request
 * work. Generic string commands arrive through action. Other calls change view settings (fonts,
 * point styles, colors, the color bar, the color range, named parameters and vector arrows),
 * manage simple figures, open file dialogs, and save screens or data along a line.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import java.awt.Color;
import java.awt.Font;
import java.io.File;

import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.VectorArrowConfiguration;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

/**
 * 2Dビュー画面のイベント処理リスナーです。
 */
public interface View2DEventListener
{
	public void action(String command);

	/**
	 * Same command dispatch as above, with a boolean carried alongside the command string.
	 */
	public void action(String command, boolean flag);

	public void setEnabled(boolean isEnabled);

	public void reDrawView3D();

	/**
	 * Returns the user's yes or no answer as a boolean.
	 */
	public boolean showConfirmationDialog(String message, String title);

	public void showErrorMessageDialog(String message, String title);

	/**
	 * マルチファイル選択ダイアログを表示します。
	 * 
	 * @param folder 開くファイルの存在するフォルダ
	 * @param filters 開くファイルのファイルフィルタ
	 * @return 選択されたファイル
	 */
	public File[] showOpenMultiFilesDialog(File folder, ExtensionFileFilter[] filters);

	/**
	 * 開くファイルの選択ダイアログを表示する。
	 * 
	 * @param folder 開くファイルの存在するフォルダ
	 * @param filters 開くファイルのファイルフィルタ
	 * @return 選択されたファイル
	 */
	public File showOpenSingleFileDialog(File folder, ExtensionFileFilter[] filters);

	/**
	 * 開くファイルの選択ダイアログを表示します。
	 * 
	 * @param folder 開くファイルの存在するフォルダ
	 * @return 選択されたファイル名
	 */
	public File showOpenSingleDirectoryDialog(File folder);

	/**
	 * 保存するファイルの選択ダイアログを表示します。
	 * 
	 * @param folder 開くファイルの存在するフォルダ
	 * @param filters 開くファイルのファイルフィルタ
	 */
	public File showSaveFileDialog(File folder, ExtensionFileFilter[] filters);

	/**
	 * 粒子の経路線の設定を行うためのダイアログを表示します。
	 * @param modelNames モデル名の配列
	 * @param listener 入力されたパラメータを受け取るリスナー
	 */
	public void showComputeParticlePathLineDialog(String[] modelNames, SetParticlePathLineFileListener listener);

	public void setFont(String target,  Font font);

	public void setPointStyle(String target, String shapeType, int drawMode);

	public void setColor(String target, Color color);

	/**
	 * Same argument list and int[] return as View3DControl.setColorBarPositionAndSize, so an
	 * implementation can pass that array back as is.
	 */
	public int[] setColorBarPositionAndSize(int height, int x, int y);

	public void setColorDistribution(int type, int nDelimiters, float[] delimitPositions, float[][] delimitColors);

	/**
	 * View3DControl names the matching flag useSameRangeToAllVariables.
	 */
	public void setColorRange(float min, float max, boolean fixRange);

	public void setColorRangeAuto(boolean fixRange);

	/**
	 * Returns whether the named parameters are acceptable; setViewParameters takes the same name
	 * and array pair.
	 */
	public boolean checkViewParameters(String name, String[] parameters);

	/**
	 * The three overloads differ only in the value type set under the name.
	 */
	public void setParameter(String name, int parameter);

	public void setParameter(String name, float parameter);

	public void setParameter(String name, String parameter);

	public void setVectorArrowConfiguration(VectorArrowConfiguration vectorArrowConfiguration);

	/**
	 * Returns nothing, so the new IDs can only come back by being written into the caller's
	 * figureIDs array.
	 */
	public void getNewSimpleFigureID(int nfigures, int[] figureIDs);

	public void setSimpleFigureData(int figureID, int figureType, float[] coords);

	public void disableSimpleFigure(int figureID);

	/**
	 * Writes values from the region given by the bounding box to the file; flipFlag is passed
	 * through unchanged.
	 */
	public void saveValuesAlongLine(File file, float[] boundingBoxOfSelectedNodes, boolean flipFlag);

	public void setViewParameters(String name, String[] parameters);

	/**
	 * 現在の画面のイメージをファイルに保存します。
	 *
	 *@param filePath 保存ファイルパス。指定された拡張子のファイルを生成します。
	 * 例えば"hoge.png"と指定すると、"hoge.png"というファイル名のPNGファイルを作ります。
	 * @param fileType ファイル形式の定数。
	 */
	public void saveScreenImage(String filePath, String fileType);

	public void showFileContents(String filePath);

	/**
	 * Answers, for the movie type code, whether rendering may begin.
	 */
	public boolean isReadyToRenderMovie(int movieType);

	public ModelDrawer[] getModelDrawers();

	public void setVariableNames(String[] variableNames);
}
