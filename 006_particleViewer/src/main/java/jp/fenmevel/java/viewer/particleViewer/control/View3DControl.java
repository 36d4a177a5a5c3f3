/*
 * Owns one View3D, built from a status label listener, a model-generation listener and a
 * model-control listener, and forwards calls to it. A few setters call reDraw right after
 * forwarding, so the change shows at once: perspective, rendering acceleration, visibility, color,
 * both color range forms, and camera reset. The other setters, such as fonts, point styles, color
 * distribution, rotation and selection, only update View3D and leave redrawing to the caller.
 * setViewConfiguration is the one method that makes two View3D calls in a fixed order.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Color;
import java.awt.Font;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.PartialViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.VectorArrowConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.View3D;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * 3Dビュー画面の生成と制御を行います。
 */
public class View3DControl
{
	/**
	 * Logger named after this object's class. Its level is set once from the shared global level.
	 */
	private Logger _logger;
	/**
	 * The single View3D this controller drives. It is created in the constructor and never
	 * replaced.
	 */
	private View3D _view3D;

	/**
	 * 3Dビュー画面のインスタンスを生成します。
	 * 
	 * 
	 * @param label 3Dモデルの存在情報（3D座標等）を表示するラベル
	 * @param controlport 3Dモデル生成時のパラメータ設定時のコントロールポート
	 * @param controlport2 3Dモデル操作時のコントロールポート
	 */
	public View3DControl(StatusLabelListener label,
		ModelGenerationListener controlport, ModelControlListener controlport2)
	{
		_view3D = new View3D(label, controlport, controlport2);
		_logger = Logger.getLogger(this.getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
	}
/////////////////////////////////////////////////////////////////
//
// View3Dへのインターフェース
//
//////////////////////////////////////////////////////////////////
	/**
	 * 描画コンポーネント（詳細設定必要なし）を取得します。
	 * @return GLJPanel
	 */
	public GLJPanel getGLJPanel(){
		// Returns the OpenGL panel that View3D draws into; callers embed it as the drawing
		// component.
		return _view3D.getGLJPanel();
	}

	/**
	 * 3Dオブジェクトを再描画します。
	 */
	public void reDraw(){
		_view3D.reDraw();
	}

	/**
	 * 座標変換行列を設定値に初期化し、3Dオブジェクトを再描画します。
	 */
	public void resetCamera(){
		_view3D.resetCamera();
		// The reset must come first so the redraw uses the reset transform.
		reDraw();
	}

	/**
	 * 描画に使用するModelDrawer配列を取得します。
	 */
	public ModelDrawer[] getModelDrawers(){
		// Returns View3D's array directly, with no copy made here.
		return _view3D.getModelDrawers();
	}

	/**
	 * 描画で使用するModelDrawer[]を設定します。
	 * @param ms 描画に使用するModelDrawer配列
	 */
	public void setModelDrawers(ModelDrawer[] ms){
		_view3D.setModelDrawers(ms);
	}


	/**
	 * 粒子間の距離をもとに、ModelDrawerを初期化を行います。
	 */
	public void initByParticleDistance(){
		_view3D.initByParticleDistance();
	}

	/**
	 * 透視投影か正射影かを設定します。
	 * @param isPerspective true...透視投影、false...正射影で3Dオブジェクト描画
	 */
	public void setIsPerspective(boolean isPerspective){
		_view3D.setIsPerspective(isPerspective);
		// Redraws so the new projection shows right away.
		reDraw();
	}


	/**
	 * 描画画面のキーイベントの有効・無効を設定します。
	 * @param isEnabled true...有効、false...無効
	 */
	public void setKeyEventEnabled(boolean isEnabled){
		_view3D.setKeyEventEnabled(isEnabled);
	}

	/**
	 * 描画画面のマウスイベントの有効・無効を設定します。
	 * @param isEnabled true...有効、false...無効
	 */
	public void setMouseEventEnabled(boolean isEnabled){
		_view3D.setMouseEventEnabled(isEnabled);
	}


	/**
	 * レンダリング加速機能の設定を行い、再描画します。
	 * @param flag 設定
	 */
	public void setRenderingAcceleration(boolean flag){
		_view3D.setRenderingAcceleration(flag);
		reDraw();
	}


	public void setVisible(int property, boolean flag) {
		_view3D.setVisible(property, flag);
		reDraw();
	}

	/**
	 * 視点位置を設定します。
	 * @param id 視点位置のID
	 */
	public void setReservedViewPoint(int id){
		// Unlike the setters that redraw, this one only sets the view point. The caller must call
		// reDraw to show it.
		_view3D.setReservedViewPoint(id);
	}

	public void setFontForVariableName(Font font) {
		_view3D.setFontForVariableName(font);
	}

	public void setFontForColorBar(Font font) {
		_view3D.setFontForColorBar(font);
	}

	public void setFontForAxisLabel(Font font) {
		_view3D.setFontForAxisLabel(font);
	}

	/**
	 * The name is used as written. The int argument goes to View3D unchanged together with the
	 * file name.
	 */
	public void setPoinstStyleRegular(String fileName, int square) {
		_view3D.setPoinstStyleRegular(fileName, square);
	}

	public void setPoinstStyleSpecial(String fileName, int square) {
		_view3D.setPoinstStyleSpecial(fileName, square);
	}

	/**
	 * Returns the color for the type key as a float array.
	 */
	public float[] getColor(String type) {
		return _view3D.getColor(type);
	}
	/**
	 * Returns the default color for the same type key used by getColor.
	 */
	public float[] getDefaultColor(String type) {
		return _view3D.getDefaultColor(type);
	}

	/**
	 * Takes an AWT Color although getColor returns a float array; View3D does the conversion.
	 * Redraws afterward.
	 */
	public void setColor(String type, Color color) {
		_view3D.setColor(type, color);
		reDraw();
	}

	public void setColorToModelDrawers() {
		_view3D.setColorToModelDrawers();
	}

	public int[] setColorBarPositionAndSize(int height, int x, int y) {
		// Returns View3D's int array unchanged and does not redraw.
		return _view3D.setColorBarPositionAndSize(height, x, y);
	}

	public void setColorDistribution(int type, int nDelimiters, float[] delimitPositions, float[][] delimitColors) {
		// Does not redraw, unlike setColorRange below.
		_view3D.setColorDistribution(type, nDelimiters, delimitPositions, delimitColors);
	}

	public void setColorRange(float min, float max, boolean useSameRangeToAllVariables) {
		_view3D.setColorRange(min, max, useSameRangeToAllVariables);
		// Both range setters redraw so the colors show the new range at once.
		reDraw();
	}

	public void setColorRangeAuto(boolean useSameRangeToAllVariables) {
		_view3D.setColorRangeAuto(useSameRangeToAllVariables);
		reDraw();
	}

	public void setStepNumber(String text) {
		_view3D.setStepNumber(text);
	}

	/**
	 * volumeID and mode key the selection; getSelectedIDs reads it back with the same pair.
	 */
	public void setSelectedID(int volumeID, int mode, int id) {
		_view3D.setSelectedID(volumeID, mode, id);
	}

	public void setModulusForDisplacement(float modulus) {
		_view3D.setModulusForDisplacement(modulus);
	}

	public void setVariableName(String variableName) {
		_view3D.setVariableName(variableName);
	}

	public void saveScreenImage(String filePath, String fileType) {
		// Same signature as View2DEventListener.saveScreenImage, whose documentation says the
		// file's extension sets its format.
		_view3D.saveScreenImage(filePath, fileType);
	}

	public void rotate(int axis, float rad) {
		// Takes an angle in radians. rotateByDegree below takes degrees instead. Neither one
		// redraws.
		_view3D.rotate(axis, rad);
	}

	public void rotateByDegree(int axis, float cameraDegreeH) {
		_view3D.rotateByDegree(axis, cameraDegreeH);
	}

	public float[] getBoundingBoxOfModels() {
		return _view3D.getBoundingBoxOfModels();
	}

	public float getDistance() {
		return _view3D.getDistance();
	}

	public int[] getSelectedIDs(int volumeID, int mode) {
		return _view3D.getSelectedIDs(volumeID, mode);
	}

	public void setPartialViewConfiguration(PartialViewConfiguration conf) {
		_view3D.setPartialViewConfiguration(conf);
	}

	public void setVectorArrowConfiguration(VectorArrowConfiguration conf) {
		_view3D.setVectorArrowConfiguration(conf);
	}

	public boolean checkViewParameters(String namne, String[] parameters) {
		// The parameter name is used as written. Returns View3D's verdict on the pair that
		// setViewParameters accepts.
		return _view3D.checkViewParameters(namne, parameters);
	}

	public void setViewParameters(String name, String[] parameters) {
		_view3D.setViewParameters(name, parameters);
	}

	public void setSelectBufferSize(int bufferSize) {
		_view3D.setSelectBufferSize(bufferSize);
	}

	public String getCurrentVariableName() {
		return _view3D.getCurrentVariableName();
	}


	public int[][][] getVariablesInt() {
		// The int and float variable arrays pair with getLabelsInt and getLabelsFloat below.
		return _view3D.getVariablesInt();
	}

	public float[][][] getVariablesFloat() {
		return _view3D.getVariablesFloat();
	}

	public String[][] getLabelsInt() {
		return _view3D.getLabelsInt();
	}

	public String[][] getLabelsFloat() {
		return _view3D.getLabelsFloat();
	}

	public ViewConfiguration getViewConfiguration() {
		return _view3D.getViewConfiguration();
	}

	public PartialViewConfiguration getPartialViewConfiguration() {
		return _view3D.getPartialViewConfiguration();
	}

	public VectorArrowConfiguration getVectorArrowConfiguration() {
		return _view3D.getVectorArrowConfiguration();
	}

	public String[] getViewConfigurations() {
		return _view3D.getViewConfigurations();
	}

	public void memorizeViewPoint(String labelName) {
		// Stores the current view point under labelName; recallViewPoint restores it by the same
		// label.
		_view3D.memorizeViewPoint(labelName);
	}

	public void recallViewPoint(String labelName) {
		_view3D.recallViewPoint(labelName);
	}

	public void setViewConfiguration() {
		// Applies the configuration first so initModels rebuilds the models with it. No redraw
		// follows here.
		_view3D.setViewConfiguration();
		_view3D.initModels();
	}

	public void getNewSimpleFigureID(int nfigures, int[] figureIDs) {
		// Returns nothing; the new IDs come back through the figureIDs array the caller passes in.
		_view3D.getNewSimpleFigureID(nfigures, figureIDs);
	}

	public void setSimpleFigureData(int figureID, int figureType, float[] coords) {
		_view3D.setSimpleFigureData(figureID, figureType, coords);
	}

	public void disableSimpleFigure(int figureID) {
		_view3D.disableSimpleFigure(figureID);
	}

	public void editCoordinates(){
		_view3D.editCoordinates();
	}
	
	public void setPointCoordinates(int modelID, int particleID, float x, float y, float z){
		// Moves one particle of one model to the given coordinates. No redraw follows here.
		_view3D.setPointCoordinates(modelID, particleID, x, y, z);
	}
		
	public void setChartHeight(int height){
		// Passes the height to View3D unchanged.
		_view3D.setChartHeight(height);
	}
}
