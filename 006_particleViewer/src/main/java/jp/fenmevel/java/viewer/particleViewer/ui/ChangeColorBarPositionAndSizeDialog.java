/*
 * A non-modal dialog where the user chooses which side of the 2D view the color bar sits on and
 * types its width and height. OK, Apply and each of the four position toggles first run
 * checkValues, which reads the selected toggle and both text fields into the _bar fields. Those
 * values go to View2DEventListener.setColorBarPositionAndSize, and the int array it returns is
 * written back into the width and height fields. When checking fails, OK and Apply report an error
 * through the listener, while the toggles skip the update without any message. Close hides the
 * dialog and leaves every change that was already applied in place.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EtchedBorder;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.image.ImageLoader;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog for changing the ColorBar position and size.
 */
public class ChangeColorBarPositionAndSizeDialog extends JDialog implements ActionListener{
  //---- Definition of constants
  private static final String LABEL_PREFIX = "dialog.changeColorBarPositionAndSize.";

  //---- Instance variables
  private Logger _logger = Logger.getLogger(this.getClass().getName());

  /**
   * Shared resource lookup for every label and message key.
   */
  private ResourceManager _rm;
  /**
   * Receives the new bar settings and also displays error dialogs, so this dialog does no drawing
   * of its own.
   */
  private View2DEventListener _eventListener;

  private JButton _btApply,_btClose,_btOK;
  private JToggleButton _tbTop,_tbBottom,_tbLeft,_tbRight;
  private JTextField _tfWidth,_tfHeight;

  /**
   * Filled by checkValues and read right after it by actionPerformed. These values count only when
   * checkValues returned true, because a parse failure can leave them partly updated.
   */
  private int _barPosition;
  private int _barWidth;
  private int _barHeight;

  /**
   * Constructor
   * @param parent
   * @param eventListener
   */
  public ChangeColorBarPositionAndSizeDialog(JFrame parent,View2DEventListener eventListener) {
    // Passing false makes the dialog non-modal, so the view stays usable while Apply or a toggle
    // changes the bar.
    super(parent,false);
    _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

    //---- Get ResourceManager class holding the specified locale's resources
    _rm = ResourceManager.getInstance();

    //---- Get View2DEventListener class to handle various events
    _eventListener = eventListener;

    //---- Set the resizable attribute to false
    setResizable(false);

    //---- Build the UI
    buildUI();
  }

  /**
   * Builds the UI.
   */
  private void buildUI(){
    //---- Set the title
    String title = _rm.getString(LABEL_PREFIX + "title");
    setTitle(title);

    //---- Set the default close operation
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    //---- Initialize buttons
    //---- Create the OK, Apply, Close buttons
    _btOK = new JButton(_rm.getString("button.ok"));
    _btApply = new JButton(_rm.getString("button.apply"));
    _btClose = new JButton(_rm.getString("button.close"));

    //---- Create buttons
    _tbTop = new JToggleButton(_rm.getString(LABEL_PREFIX + "togglebutton.top"));
    _tbBottom = new JToggleButton(_rm.getString(LABEL_PREFIX + "togglebutton.bottom"));
    _tbLeft = new JToggleButton(_rm.getString(LABEL_PREFIX + "togglebutton.left"));
    _tbRight = new JToggleButton(_rm.getString(LABEL_PREFIX + "togglebutton.right"));

    //---- Set ImageIcon
    String[] colorBarImageNames = {"colorbarHorizontal.jpg","colorbarHorizontalDark.jpg",
        "colorbarVertical.jpg","colorbarVerticalDark.jpg"};
    // The images are indexed in array order, so getImage(0) through getImage(3) below match the
    // four names in the order they are listed.
    ImageLoader imageLoader = new ImageLoader(colorBarImageNames);

    ImageIcon iconHorizontal = new ImageIcon(imageLoader.getImage(0));
    ImageIcon iconHorizontalDark = new ImageIcon(imageLoader.getImage(1));
    ImageIcon iconVertical = new ImageIcon(imageLoader.getImage(2));
    ImageIcon iconVerticalDark = new ImageIcon(imageLoader.getImage(3));

    // A selected toggle shows the bright image and an unselected one shows the dark variant. Top
    // and bottom use the horizontal bar image, and left and right use the vertical one.
    _tbTop.setSelectedIcon(iconHorizontal);
    _tbBottom.setSelectedIcon(iconHorizontal);
    _tbLeft.setSelectedIcon(iconVertical);
    _tbRight.setSelectedIcon(iconVertical);
    _tbTop.setIcon(iconHorizontalDark);
    _tbBottom.setIcon(iconHorizontalDark);
    _tbLeft.setIcon(iconVerticalDark);
    _tbRight.setIcon(iconVerticalDark);

    _tbTop.setMargin(new Insets(2,2,2,2));
    _tbBottom.setMargin(new Insets(2,2,2,2));
    _tbLeft.setMargin(new Insets(2,2,2,2));
    _tbRight.setMargin(new Insets(2,2,2,2));

    //---- Create a button group to toggle buttons
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(_tbTop);
    buttonGroup.add(_tbBottom);
    buttonGroup.add(_tbLeft);
    buttonGroup.add(_tbRight);

    //---- Create text fields
    _tfWidth = new JTextField("30");
    _tfHeight = new JTextField("300");

    //---- Register listeners
    _btOK.addActionListener(this);
    _btApply.addActionListener(this);
    _btClose.addActionListener(this);

    // The toggles share this listener, so choosing a side applies the bar at once with the current
    // width and height.
    _tbTop.addActionListener(this);
    _tbBottom.addActionListener(this);
    _tbLeft.addActionListener(this);
    _tbRight.addActionListener(this);

    //---* Build panels
    Container cp = getContentPane();
    // Components are placed with explicit MigLayout "cell x y spanX spanY" constraints, using
    // indexY as the row counter.
    cp.setLayout(new MigLayout());

    //---- Create a panel for placing toggle buttons
    JPanel plToggleButtons = new JPanel();
    plToggleButtons.setBorder(new EtchedBorder());
    plToggleButtons.setLayout(new MigLayout());

    JPanel plSpace1 = new JPanel();
    plSpace1.setBackground(Color.WHITE);
    JPanel plSpace2 = new JPanel();
    plSpace2.setBackground(Color.WHITE);
    JPanel plSpace3 = new JPanel();
    plSpace3.setBackground(Color.WHITE);
    JPanel plSpace4 = new JPanel();
    plSpace4.setBackground(Color.WHITE);
    JPanel plSpace5 = new JPanel();
    plSpace5.setBackground(Color.WHITE);
    plToggleButtons.setBackground(Color.WHITE);

    // Builds a 3x3 grid whose rows end at "wrap": the top toggle is centered in row one, left and
    // right sit at the ends of row two, and bottom is centered in row three. The white spacer
    // panels fill the empty cells.
    plToggleButtons.add(plSpace1);
    plToggleButtons.add(_tbTop);
    plToggleButtons.add(plSpace2,"wrap");
    plToggleButtons.add(_tbLeft);
    plToggleButtons.add(plSpace3);
    plToggleButtons.add(_tbRight,"wrap");
    plToggleButtons.add(plSpace4);
    plToggleButtons.add(_tbBottom);
    plToggleButtons.add(plSpace5);

    //---- Add the components into the dialog
    int indexY = 0;

    // Row 0 spans all four columns, and "width 400:400:400" fixes the minimum, preferred and
    // maximum width at 400 pixels.
    cp.add(new JLabel(_rm.getString(LABEL_PREFIX + "message1")),
        "cell 0 " + indexY + " 4 1,width 400:400:400");
    indexY++;
    cp.add(new JLabel(_rm.getString(LABEL_PREFIX + "message2")),
        "cell 0 " + indexY + " 4 1,width 400:400:400");
    indexY++;
    cp.add(plToggleButtons,"cell 0 " + indexY + " 4 1,center");
    indexY++;

    // This row holds four fixed 120-pixel cells in the order width label, width field, height
    // label, height field.
    cp.add(new JLabel(_rm.getString(LABEL_PREFIX + "message.width")),
        "cell 0 " + indexY + " 1 1,width 120:120:120");
    cp.add(_tfWidth,"cell 1 " + indexY + " 1 1,width 120:120:120");
    cp.add(new JLabel(_rm.getString(LABEL_PREFIX + "message.height")),
        "cell 2 " + indexY + " 1 1,width 120:120:120");
    cp.add(_tfHeight,"cell 3 " + indexY + " 1 1,width 120:120:120");
    indexY++;

    // The three buttons take columns 0 to 2 of the last row, and column 3 stays empty.
    cp.add(_btOK,"cell 0 " + indexY + " 1 1,width 80:80:80,center");
    cp.add(_btApply,"cell 1 " + indexY + " 1 1,width 80:80:80,center");
    cp.add(_btClose,"cell 2 " + indexY + " 1 1,width 80:80:80,center");

    //---- Pack the multiple components in this dialog
    pack();
  }

  /**
   * Handles the ActionEvent.
   * @param e The ActionEvent.
   */
  @Override
  public void actionPerformed(ActionEvent e){
    Object source = e.getSource();

    if(source==_btOK){
      if(checkValues()){
        // The listener's returned array replaces the typed text, so the fields show the width and
        // height the listener actually used.
        int[] tmparray = _eventListener.setColorBarPositionAndSize(_barPosition,_barWidth,_barHeight);
        setValues(tmparray);
        setVisible(false);
      }else{
        //---- Show an error message
        showValueCheckFailMessage();
      }
    }else if(source==_btApply){
      if(checkValues()){
        int[] tmparray = _eventListener.setColorBarPositionAndSize(_barPosition,_barWidth,_barHeight);
        setValues(tmparray);
      }else{
        //---- Show an error message
        showValueCheckFailMessage();
      }
    }else if(source==_btClose){
      // Hides the dialog without applying anything, and settings already sent by Apply or a toggle
      // stay in effect.
      setVisible(false);
    }else if(source==_tbTop || source==_tbBottom || source==_tbLeft || source==_tbRight){
      // No error dialog is shown on this path, so invalid width or height text means the bar
      // simply keeps its previous settings.
      if(checkValues()){
        int[] tmparray = _eventListener.setColorBarPositionAndSize(_barPosition,_barWidth,_barHeight);
        setValues(tmparray);
      }
    }
  }

  /**
   * Checks the ColorBar position and size.
   * @return true if the values are valid; otherwise false.
   */
  private boolean checkValues(){
    // The flag becomes false when no side is selected or when either number fails to parse.
    boolean tmpflg = true;
    try{
      //---- Position codes: right 0, left 1, top 2, bottom 3
      if(_tbTop.isSelected())
        _barPosition = 2;
      else if(_tbBottom.isSelected())
        _barPosition = 3;
      else if(_tbLeft.isSelected())
        _barPosition = 1;
      else if(_tbRight.isSelected())
        _barPosition = 0;
      else
        tmpflg = false;

      // Integer.parseInt throws NumberFormatException on empty text, on text such as "30px", or on
      // values outside the int range. The catch below turns that into false.
      _barWidth = Integer.parseInt(_tfWidth.getText());
      _barHeight = Integer.parseInt(_tfHeight.getText());
    }catch(Exception e){
      tmpflg = false;
    }

    return tmpflg;
  }

  /**
   * Sets the specified values in the dialog.
   * @param array
   */
  private void setValues(int[] array){
    // Needs an array with at least two elements: index 0 is the width and index 1 the height, so
    // {40, 250} sets the fields to "40" and "250".
    _tfWidth.setText(""+array[0]);
    _tfHeight.setText(""+array[1]);
  }

  /**
   * Shows an error message dialog.
   */
  private void showValueCheckFailMessage(){
    // The keys are written out in full but share the dialog's LABEL_PREFIX.
    String message = _rm.getString("dialog.changeColorBarPositionAndSize.error.message");
    String title = _rm.getString("dialog.changeColorBarPositionAndSize.error.title");
    // The listener displays the error, so this dialog does not create a message box itself.
    _eventListener.showErrorMessageDialog(message,title);
  }
}
