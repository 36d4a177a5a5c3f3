/*
 * Modal dialog that wraps an ImportMultiFilesPanel for choosing several files, filtered by the
 * accepted extensions from the resources. The caller shows it, which blocks because it is modal,
 * and then reads isCanceled and getFilePaths. The cancel flag starts true: OK clears it only when
 * at least one file is selected, and Cancel sets it again. The dialog packs itself every time it
 * is shown.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.fenmevel.java.viewer.particleViewer.control.FileListUpdateListener;
import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.ExtensionFileFilter;

import net.miginfocom.swing.MigLayout;

/**
 * 複数ファイル選択用ダイアログ
 */
public class ImportMultiFilesDialog extends JDialog
    implements ActionListener, FileListUpdateListener {

    private static final String LABEL_PRE = "dialog.importMultipleFiles.";

    private Logger _logger;

    private ResourceManager _rm;

    private View2DEventListener _eventListener;

    private ImportMultiFilesPanel _plResultFiles;
    private JButton _btOK;
    private JButton _btCancel;

    /**
     * Starts true, so closing through the window without pressing OK reports a cancel. Only
     * okClicked sets it to false.
     */
    private boolean _canceled = true;

    /**
     * コンストラクタ.
     * @param parent 親
     * @param eventListener リスナー
     * @param title タイトル
     */
    public ImportMultiFilesDialog(JFrame parent,
            View2DEventListener eventListener, String title) {

        super(parent, true);
        _logger = Logger.getLogger(this.getClass().getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        setResizable(false);

        _rm = ResourceManager.getInstance();

        _eventListener = eventListener;

        buildUI(title);
    }

    /**
     * 初期化処理
     * @param title タイトル
     */
    private void buildUI(String title) {
        setTitle(title);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // 受け入れられる拡張子の情報
        String extension = _rm.getString("extension.acceptable.name");
        String description = _rm.getString("extension.acceptable.description");
        // A single filter built from the resource extension and description is handed to the file
        // panel.
        ExtensionFileFilter[] filters = new ExtensionFileFilter[] {
                new ExtensionFileFilter(true),
        };

        filters[0].setExtensions(extension, true);
        filters[0].setDescription(description);

        // 選択ファイルリストの作成
        String message = " ";
        // The dialog registers itself as the panel's list-update listener. Its listChanged does
        // nothing, because OK reads the panel's selection directly.
        _plResultFiles = new ImportMultiFilesPanel(_eventListener, this,
                filters, message);

        // Buttons
        _btOK = new JButton(_rm.getString("button.ok"));
        _btCancel = new JButton(_rm.getString("button.cancel"));
        _btOK.addActionListener(this);
        _btCancel.addActionListener(this);

        JPanel plButtons = new JPanel();
        // Empty labels in the outer cells of the one-by-four grid keep OK and Cancel in the middle
        // two cells.
        plButtons.setLayout(new GridLayout(1, 4));
        plButtons.add(new JLabel());
        plButtons.add(_btOK);
        plButtons.add(_btCancel);
        plButtons.add(new JLabel());

        // 配置
        String rowConstrain = "[][][fill,grow][]";
        JPanel plMain = new JPanel();
        // The file panel and the button row each span both columns, so each takes a full row.
        plMain.setLayout(new MigLayout("wrap 2", "[fill,grow][fill,:60:]",
                rowConstrain));

        plMain.add(_plResultFiles, "span 2");
        plMain.add(plButtons, "span 2");

        Container contentPane = this.getContentPane();
        contentPane.add(plMain);
    }

    /**
     * イベント処理.
     * @param e ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == _btOK) {
            okClicked();
        } else if (source == _btCancel) {
            // Setting the flag again matters if OK succeeded on an earlier showing of the same
            // dialog.
            _canceled = true;
            setVisible(false);
        }
    }

    @Override
    public void listChanged() {
    }

    /**
     * 選択されたファイルパス配列を返す.
     * @return ファイルパス
     */
    public String[] getFilePaths() {
        // The panel's result may be null. okClicked treats null the same as an empty array.
        return _plResultFiles.getSelectedFilePaths();
    }

    /**
     * キャンセルが指定されたか否かを返す.
     * @return 成否
     */
    public boolean isCanceled() {
        return _canceled;
    }

    /**
     * ON/OFF セット
     * @param isVisible　表示フラグ
     */
    @Override
    public void setVisible(boolean isVisible) {

        if (isVisible) {
            // pack runs on every show, so the size fits the panel's current content.
            pack();
        }
        super.setVisible(isVisible);
    }

    /**
     * 実行ボタン押下時処理
     */
    private void okClicked() {
        // ファイルが選択されている場合のみ閉じる
        boolean flgFiles = _plResultFiles.getSelectedFilePaths() != null
                && _plResultFiles.getSelectedFilePaths().length > 0;

        // With no file selected the dialog stays open, so OK never closes it on an empty list,
        // and a later close by the window is still a cancel.
        if (flgFiles) {
            _canceled = false;
            setVisible(false);
        }
    }

}
