package jp.fenmevel.java.viewer.particleViewer.control;

/**
 * ファイルリストの変更時に発生するイベントリスナ。
 */
public interface FileListUpdateListener {
	/**
	 * リストが変更された時に呼ばれるメゾット
	 */
	public void listChanged();
}
