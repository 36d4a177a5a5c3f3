package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.fenmevel.filter.particleSurfaceExtractor.ParticleSurfaceExtractor;
import jp.fenmevel.java.filter.MeshDataProcessor.MeshDataProcessorMain;
import jp.fenmevel.java.geometry.geometryUtil.GeometryUtil;
import jp.fenmevel.java.io.modelFileManager.ModelFileManager;
import jp.fenmevel.java.viewer.particleViewer.image.ImageLoader;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;

/**
 * An "about" dialog.
 */
public class AboutDialog extends JDialog implements ActionListener{
  //---- Definition of constants
  private static final String UNDEFINED = "UNDEFINED";
  
  //---- Instance variables
  private ResourceManager _rm = ResourceManager.getInstance();
  private JButton _btOK;

  /**
   * Constructor
   * @param parent
   */
  public AboutDialog(JFrame parent) {
    // Passing true makes the dialog modal, so the parent frame gets no input until the dialog is
    // hidden.
    super(parent,true);
    buildUI();
  }

  /**
   * Builds the UI.
   */
  private void buildUI(){
    setResizable(false);
    // On a JDialog this call reaches the content pane, and buildUI later replaces that layout with
    // a BorderLayout, so the null layout has no effect on the final placement.
    setLayout(null);
    //---- Set the default close operation
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    //---- Get build numbers of ParticleSurfaceExtractor, MeshDataProcessor, GeometryUtil and ModelFileManager.
    String buildNoPSE = UNDEFINED;
    // Catching Throwable rather than Exception also covers class-loading errors such as
    // NoClassDefFoundError. If a library is absent or fails, its label shows UNDEFINED and the
    // dialog still opens.
    try{
      buildNoPSE = ParticleSurfaceExtractor.getBuildNumber();
    }catch (Throwable e) {
      //do nothing
    }
    String buildNoMDP = UNDEFINED;
    try{
      buildNoMDP = MeshDataProcessorMain.getBuildNumber();
    }catch (Throwable e) {
      //do nothing
    }
    String buildNoGU = UNDEFINED;
    try{
      buildNoGU = GeometryUtil.getBuildNumber();
    }catch (Throwable e) {
      //do nothing
    }
    String buildNoMFM = UNDEFINED;
    try{
      buildNoMFM = ModelFileManager.getBuildNumber();
    }catch (Throwable e) {
      //do nothing
    }

    //---- Create the OK button
    _btOK = new JButton(_rm.getString("button.ok"));
    // Gives the button a keyboard mnemonic on the letter O.
    _btOK.setMnemonic('O');
    _btOK.addActionListener(this);

    //---- Create an image panel
    ImageLoader imageLoader = new ImageLoader("duffyRectangle.gif");
    JLabel lbImage = new JLabel();
    // The loader was given one file name, so index 0 is its only image.
    lbImage.setIcon(new ImageIcon(imageLoader.getImage(0)));

    //---- Create labels
    JLabel lbProductName = new JLabel(_rm.getString("Product.name") + " " + _rm.getString("Product.version"));
    JLabel lbBuildNumber = new JLabel("Build No. " + _rm.getString("Product.buildNumber"));
    JLabel lbBuildNumberParticleSurfaceExtractor = new JLabel("Build No. of PSE library " + buildNoPSE);
    JLabel lbBuildNumberMeshDataProcessor = new JLabel("Build No. of MDP library " + buildNoMDP);
    JLabel lbBuildNumberGeometryUtil = new JLabel("Build No. of GU library " + buildNoGU);
    JLabel lbBuildNumberModelFileManager = new JLabel("Build No. of MFM library " + buildNoMFM);
    JLabel lbCopyRight = new JLabel(_rm.getString("Product.copyright"));
    JLabel lbCopyRightOwner = new JLabel(_rm.getString("Company.name"));
    JLabel lbURL = new JLabel(_rm.getString("Company.url"));

    //---- Set the style to labels
    lbProductName.setFont(new Font("Dialog",Font.BOLD,12));
    lbURL.setFont(new Font("Dialog",Font.BOLD,12));

    //---* Build panels
    Container cp = getContentPane();
    cp.setLayout(new BorderLayout());

    //-- Create a label panel
    JPanel plLabel = new JPanel();
    // The row count must match the nine labels below. With ten labels and nine rows, GridLayout
    // would compute (10+9-1)/9 = 2 columns and split the text into two columns.
    plLabel.setLayout(new GridLayout(9,1));
    plLabel.add(lbProductName);
    plLabel.add(lbBuildNumber);
    plLabel.add(lbBuildNumberParticleSurfaceExtractor);
    plLabel.add(lbBuildNumberMeshDataProcessor);
    plLabel.add(lbBuildNumberGeometryUtil);
    plLabel.add(lbBuildNumberModelFileManager);
    plLabel.add(lbCopyRight);
    plLabel.add(lbCopyRightOwner);
    plLabel.add(lbURL);

    //---- Create a button panel
    JPanel plButton = new JPanel();
    // The empty labels on either side keep the OK button in the middle third of the row.
    plButton.setLayout(new GridLayout(1,3));
    plButton.add(new JLabel());
    plButton.add(_btOK);
    plButton.add(new JLabel());

    //---- Add the panels into the dialog
    cp.add(plLabel, BorderLayout.CENTER);
    cp.add(lbImage, BorderLayout.WEST);
    cp.add(plButton,BorderLayout.SOUTH);

    // Sizes the dialog to its components' preferred sizes, and setResizable(false) keeps that size
    // fixed.
    pack();
  }

  /**
   * Handles the ActionEvent.
   * @param e The ActionEvent.
   */
  @Override
  public void actionPerformed(ActionEvent e){
    Object source = e.getSource();
    if(source== _btOK){
      // Hides the dialog instead of disposing it. DISPOSE_ON_CLOSE applies only when the window's
      // close control is used.
      setVisible(false);
    }
  }
}
