package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import jp.fenmevel.java.viewer.particleViewer.control.View2DEventListener;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * A dialog for choosing color.
 */
public class ChooseColorDialog extends JDialog implements ActionListener{
  //---- Definition of constants
  public static final String LABEL_PRE = "dialog.colorChooser.";

  //---- Instance variables
  private Logger _logger = Logger.getLogger(this.getClass().getName());
  private ResourceManager _rm;
  private View2DEventListener _eventListener;
  private String _target;
  
  private JButton _btOK,_btApply,_btDefault,_btClose,_btCancel;

  private JColorChooser _colorChooser;
  private Color _colorInitial;
  private Color _colorDefault;

  /**
   * Constructor.
   * @param parent
   * @param eventListener
   */
  public ChooseColorDialog(JFrame parent,View2DEventListener eventListener){
    // Modal: showing the dialog blocks the caller until it is hidden.
    super(parent,true);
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
    //---- Set the default close operation
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    //---- Initialize buttons
    //---- Create buttons
    _btOK = new JButton(_rm.getString("button.ok"));
    _btApply = new JButton(_rm.getString("button.apply"));
    _btDefault = new JButton(_rm.getString("button.default"));
    _btClose = new JButton(_rm.getString("button.close"));
    _btCancel = new JButton(_rm.getString("button.cancel"));

    //---- Register listeners
    _btOK.addActionListener(this);
    _btApply.addActionListener(this);
    _btDefault.addActionListener(this);
    _btClose.addActionListener(this);
    _btCancel.addActionListener(this);

    //---- Create a button panel
    JPanel plButton = new JPanel();
    plButton.setLayout(new GridLayout(1,5));
    plButton.add(_btOK);
    plButton.add(_btApply);
    plButton.add(_btDefault);
    plButton.add(_btClose);
    plButton.add(_btCancel);

    //---- Add the panel into the dialog
    Container cp = getContentPane();
    cp.setLayout(new BorderLayout());
    // The centre area is left empty here and filled by init with the color chooser.
    cp.add(plButton,"South");

    //---- Pack the multiple components in this dialog
    pack();
  }

  /**
   * Initializes the dialog.
   * @param target
   * @param colorInitial
   * @param colorDefault
   */
  public void init(String target,Color colorInitial,Color colorDefault){
    // Call this before each showing. The target picks the title key, for example
    // "dialog.colorChooser." + target + ".title", and is passed to the listener with every color.
    _colorInitial = colorInitial;
    _colorDefault = colorDefault;
    _target = target;

    setTitle(_rm.getString(LABEL_PRE + _target + ".title"));

    // Removes the previous chooser so repeated calls don't stack choosers. Each call starts from a
    // fresh chooser.
    if(_colorChooser!=null)
      getContentPane().remove(_colorChooser);

    //---- Create a JColorChooser
    _colorChooser = new JColorChooser();

    //---- Add the JColorChooser into the dialog
    getContentPane().add(_colorChooser,BorderLayout.CENTER);

    // With a null initial color, the chooser keeps its own default color and Cancel reverts
    // nothing.
    if(_colorInitial!=null)
      _colorChooser.setColor(_colorInitial);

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
      // OK applies the chosen color and then hides the dialog.
      apply();
      setVisible(false);
    }else if(source==_btApply){
      apply();
    }else if(source==_btDefault){
      if(_colorDefault!=null)
        _colorChooser.setColor(_colorDefault);
      // Default is sent to the listener immediately, without waiting for OK.
      apply(_colorDefault);
    }else if(source==_btClose){
      // Close hides without reverting, so colors already applied stay.
      setVisible(false);
    }else if(source==_btCancel){
      //---- Revert the color
      if(_colorInitial!=null)
        apply(_colorInitial);
      
      // Cancel undoes anything applied through Apply or Default by re-sending the initial color.
      setVisible(false);
    }
  }

  /**
   * Applies the current color.
   */
  private void apply(){
    Color color = _colorChooser.getColor();
    if(color!=null)
      apply(color);
  }

  /**
   * Applies the specified color.
   */
  private void apply(Color color){
    // Every color change goes through the listener and is keyed by the target set in init.
    _eventListener.setColor(_target,color);
  }
}
