/*
 * Builds a three-tab Swing window that turns lesson source files into web pages and opens them
 * through a local portal. The single lesson tab checks a manuscript, a slide deck and an output
 * folder, then runs a GenerateWorker off the event thread, which calls the manuscript generator
 * and a slide export script in turn. Its Run buttons, and the player tab's Play buttons, pass a
 * folder's web-relative path to a RunWorker. That worker makes sure something listens on port 80,
 * restarting the portal when the web root changed, and then opens pages in a browser. The lesson
 * builder tab pairs .docx and .pptx files in a flat course folder and rebuilds stale or
 * hand-picked pairs in a CourseRebuildWorker, either on demand or from a Swing timer; one
 * in-progress flag and a timestamp marker file tie these paths together. Paths typed into the
 * fields are remembered in user Preferences between sessions.
 */
package church.lowell.mandarinspot.ui;

import church.lowell.mandarinspot.MandarinSpotManuscriptDriverGenerator;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Swing front end for {@link MandarinSpotManuscriptDriverGenerator}, with three tabs:
 * a single lesson tab (a .docx manuscript and a .pptx slide deck generated into an
 * output folder, which can then be run in the local portal), a lesson builder tab that
 * rebuilds the lesson pairs of a whole course source folder whose source files have
 * changed since the last build, and a lesson player tab that opens generated lessons
 * in the browser.
 */
public class TelepromptGenFrame
    extends JFrame
{
    /**
     * Used only when neither the system property nor the rsrc/ lookup in resolveExportSlidesScript
     * finds an existing script file.
     */
    private static final String DEFAULT_EXPORTSLIDES_PATH =
        "c:\\devsrc\\rsrc\\church\\lowell\\mandarinspot\\ExportSlides.ps1";

    /**
     * Returned by resolveDefaultWebRoot when the running code's location can't be turned into a
     * folder.
     */
    private static final String LEGACY_DEFAULT_WEB_ROOT =
        "C:\\Program Files\\ExampleVendor\\portaldesk\\rsrc\\web";

    /**
     * Both the port probed by isPortalRunning and the port written into every URL that
     * buildTelepromptUrl makes; findPidListeningOnPort also matches listeners on it.
     */
    private static final int PORTAL_PORT = 80;
    /**
     * Upper bound for waitForPortal, which probes about once a second, so a slow portal gets
     * roughly twenty probes before the run is reported as failed.
     */
    private static final int PORTAL_START_TIMEOUT_SECONDS = 20;
    /**
     * Upper bound for waitForPortalStop, which probes every half second.
     */
    private static final int PORTAL_STOP_TIMEOUT_SECONDS = 10;

    /** Web root the portal on {@value #PORTAL_PORT} was last started with (by this app). */
    private static final String PORTAL_ACTIVE_WEBROOT_PREF = "portalActiveWebRoot";

    /**
     * Hidden marker file in the course source folder recording when the most recent
     * fully successful scheduled rebuild started. The next run rebuilds only lesson pairs
     * whose source (.docx/.pptx) files are newer than this timestamp.
     */
    private static final String COURSE_REBUILD_MARKER_FILENAME = ".telepromptbuild-lastrun";

    /** English manuscripts carry an "English_" or "Eng_" prefix before "Lesson<NN>_". */
    private static final Pattern ENGLISH_DOCX_PATTERN =
        Pattern.compile("(?i)^(?:English|Eng)_Lesson\\d{2}_.+\\.docx$");

    /** Chinese manuscripts carry a plain "Lesson<NN>_" prefix. */
    private static final Pattern CHINESE_DOCX_PATTERN = Pattern.compile("(?i)^Lesson\\d{2}_.+\\.docx$");

    /**
     * Subfolder of the web root that holds the default output folder and that the player tab scans
     * for lessons.
     */
    private static final String TELEPROMPT_SUBFOLDER_NAME = "teleprompt";

    /**
     * A folder holding any of the first three names counts as a lesson in collectLessonFolders,
     * and each Run or Play button opens one of them followed by the slideshow page from the same
     * folder.
     */
    private static final String MANDARIN_ANNOTATION_FILENAME = "MandarinSpotAnnotation.html";
    private static final String CANTONESE_ANNOTATION_FILENAME = "MandarinSpotAnnotation-Cant.html";
    private static final String ENGLISH_MANUSCRIPT_FILENAME = "EnglishManuscript.html";
    private static final String SLIDESHOW_FILENAME = "slideshow.html";

    /**
     * Per-user store for the remembered paths and the active portal web root; the keys read in the
     * tab builders must match the keys written by the handlers, for example "webRootPath", which
     * is shared by two tabs.
     */
    private final Preferences m_Prefs = Preferences.userNodeForPackage( TelepromptGenFrame.class );

    /**
     * Single lesson tab widgets; the three buttons are disabled together while a GenerateWorker or
     * a RunWorker started from this tab is running, and re-enabled when it finishes.
     */
    private JTextField m_DocxField;
    private JTextField m_PptxField;
    private JTextField m_OutputField;
    private JTextField m_WebRootField;
    private JButton    m_GenerateButton;
    private JButton    m_RunMandarinButton;
    private JButton    m_RunCantoneseButton;
    private JTextArea  m_LogArea;
    private JLabel     m_StatusLabel;

    /**
     * Lesson builder tab widgets; the build and select buttons are disabled while
     * m_CourseRebuildInProgress is set.
     */
    private JTextField m_CourseSourceField;
    private JTextField m_CourseOutputField;
    private JButton    m_SelectFilesButton;
    private JButton    m_CourseBuildButton;
    private JButton    m_CourseClearButton;
    private JCheckBox  m_CourseWatchCheckBox;
    private JTextField m_CourseWatchIntervalField;
    private JTextArea  m_CourseLogArea;
    private JLabel     m_CourseStatusLabel;
    /**
     * Non-null only while watching is on; a new timer is created each time watching is switched on
     * and cleared when it is switched off, so the window-closing handler stops whichever timer is
     * live.
     */
    private Timer      m_WatchTimer;

    /** True while a rebuild worker is active, so the watch timer doesn't stack rebuilds. */
    private boolean m_CourseRebuildInProgress;

    /**
     * Lesson player tab widgets and selection state.
     */
    private JTextField m_PlayerWebRootField;
    private JButton    m_RefreshLessonsButton;
    private DefaultTreeModel m_LessonTreeModel;
    private JTree            m_LessonTree;
    /**
     * Set by the tree selection listener and cleared on each refresh; onPlayLesson does nothing
     * while it is null.
     */
    private LessonFolder     m_SelectedLessonFolder;
    private JButton    m_PlayMandarinButton;
    private JButton    m_PlayCantoneseButton;
    private JButton    m_PlayEnglishButton;
    private JTextArea  m_PlayerLogArea;
    private JLabel     m_PlayerStatusLabel;
    /**
     * Blocks a second Play click while a player RunWorker is running; the worker's done handler
     * resets it.
     */
    private boolean    m_PlayerRunInProgress;

    public static void main( String[] args )
    {
        try
        {
            // Fall back to the default Swing look-and-feel silently if this fails.
            UIManager.setLookAndFeel( new FlatLightLaf() );
        }
        catch( Exception ex )
        {
        }

        // The frame is built and shown on the event dispatch thread, where Swing components must
        // be created and touched.
        SwingUtilities.invokeLater( () -> new TelepromptGenFrame().setVisible( true ) );
    }

    public TelepromptGenFrame()
    {
        super( "Teleprompt Generator" );
        // Builds all three tabs before pack(), so the packed size is based on their preferred
        // sizes; the tab builders also assign every widget field that the handlers use.
        buildUI();
        // The window listener below gets windowClosing before the frame applies this close
        // operation, so the watch timer is stopped just before the JVM exits.
        setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosing( WindowEvent e )
            {
                if( m_WatchTimer != null )
                {
                    m_WatchTimer.stop();
                }
            }
        } );

        pack();
        // Set after pack, so the window opens at its packed size but can't be shrunk below
        // 640x420.
        setMinimumSize( new Dimension( 640, 420 ) );
        // A null component centres the window on the screen.
        setLocationRelativeTo( null );
    }

    private void buildUI()
    {
        // Tab order here sets the order of the tabs; each builder returns its panel and fills in
        // its own member fields as a side effect.
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab( "Single Lesson", buildSingleLessonTab() );
        tabbedPane.addTab( "Lesson Builder", buildCourseAutoRebuildTab() );
        tabbedPane.addTab( "Lesson Player", buildLessonPlayerTab() );

        setLayout( new BorderLayout() );
        add( tabbedPane, BorderLayout.CENTER );
    }

    private JPanel buildSingleLessonTab()
    {
        JPanel form = new JPanel( new GridBagLayout() );

        form.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        GridBagConstraints gbc = new GridBagConstraints();

        // One constraints object is shared by every add on this form and changed in place, so
        // gridx, gridy, gridwidth and weightx are set again before each component is added.
        gbc.insets = new Insets( 4, 4, 4, 4 );
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Each field starts from its remembered value, or from an empty string or a computed
        // default when nothing is stored; the default output folder is the default web root plus
        // teleprompt\out.
        m_DocxField = new JTextField( m_Prefs.get( "docxPath", "" ) );
        m_PptxField = new JTextField( m_Prefs.get( "pptxPath", "" ) );
        m_OutputField = new JTextField( m_Prefs.get( "outputPath", resolveDefaultOutputFolder() ) );
        // Uses the same "webRootPath" key as the player tab, so both tabs start with the same
        // remembered web root.
        m_WebRootField = new JTextField( m_Prefs.get( "webRootPath", resolveDefaultWebRoot() ) );

        // Rows 0 to 3 each put a label in column 0, the field in column 1 and a Browse button in
        // column 2.
        addRow( form, gbc, 0, "Word manuscript (.docx):", m_DocxField,
            e -> browseForFile( m_DocxField, "Word Document (*.docx)", "docx" ) );
        addRow( form, gbc, 1, "PowerPoint slides (.pptx):", m_PptxField,
            e -> browseForFile( m_PptxField, "PowerPoint Presentation (*.pptx)", "pptx" ) );
        // The output folder browser reads this web root field to decide where it may navigate, so
        // the web root row comes first.
        addRow( form, gbc, 2, "Web root (portal's rsrc\\web):", m_WebRootField,
            e -> browseForWebRoot( m_WebRootField ) );
        addRow( form, gbc, 3, "Output folder (under web root):", m_OutputField,
            e -> browseForOutputFolder() );

        m_GenerateButton = new JButton( "Generate" );
        m_GenerateButton.addActionListener( e -> onGenerate() );

        m_RunMandarinButton = new JButton( "Run Mandarin" );
        // Each Run button passes its annotation page and the slideshow page; RunWorker opens them
        // in that order.
        m_RunMandarinButton.addActionListener( e -> onRun( MANDARIN_ANNOTATION_FILENAME, SLIDESHOW_FILENAME ) );

        m_RunCantoneseButton = new JButton( "Run Cantonese" );
        m_RunCantoneseButton.addActionListener( e -> onRun( CANTONESE_ANNOTATION_FILENAME, SLIDESHOW_FILENAME ) );

        JPanel buttonRow = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttonRow.add( m_GenerateButton );
        buttonRow.add( m_RunMandarinButton );
        buttonRow.add( m_RunCantoneseButton );

        // The button row and the status label below it span all three grid columns, under the four
        // path rows.
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 3;
        form.add( buttonRow, gbc );

        // A single space gives the label a text height before any status has been shown.
        m_StatusLabel = new JLabel( " " );
        gbc.gridy = 5;
        form.add( m_StatusLabel, gbc );

        m_LogArea = new JTextArea();
        m_LogArea.setEditable( false );
        m_LogArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );

        JScrollPane logScroll = new JScrollPane( m_LogArea );
        logScroll.setBorder( BorderFactory.createTitledBorder( "Log" ) );

        // The form sits in NORTH at its preferred height, and the log scroll pane in CENTER takes
        // all remaining space.
        JPanel root = new JPanel( new BorderLayout() );
        root.add( form, BorderLayout.NORTH );
        root.add( logScroll, BorderLayout.CENTER );
        return root;
    }

    private JPanel buildCourseAutoRebuildTab()
    {
        JPanel form = new JPanel( new GridBagLayout() );

        form.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.insets = new Insets( 4, 4, 4, 4 );
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Builder paths use their own preference keys, separate from the single lesson tab's
        // output folder.
        m_CourseSourceField = new JTextField( m_Prefs.get( "courseSourcePath", "" ) );
        m_CourseOutputField = new JTextField( m_Prefs.get( "courseOutputPath", "" ) );

        addRow( form, gbc, 0, "Course source folder:", m_CourseSourceField,
            e -> browseForDirectory( m_CourseSourceField ) );
        addRow( form, gbc, 1, "Output directory:", m_CourseOutputField,
            e -> browseForDirectory( m_CourseOutputField ) );

        m_SelectFilesButton = new JButton( "Select Files to Rebuild..." );
        m_SelectFilesButton.addActionListener( e -> onSelectFilesToRebuild() );

        m_CourseBuildButton = new JButton( "Build Now" );
        m_CourseBuildButton.addActionListener( e -> onCourseBuild() );

        m_CourseWatchCheckBox = new JCheckBox( "Watch for changes, every" );
        m_CourseWatchCheckBox.addActionListener( e -> onCourseWatchToggled() );

        // Interval in whole minutes, defaulting to 1; it is parsed only when watching is switched
        // on.
        m_CourseWatchIntervalField = new JTextField( "1", 3 );

        JPanel watchRow = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        watchRow.add( m_CourseWatchCheckBox );
        watchRow.add( m_CourseWatchIntervalField );
        watchRow.add( new JLabel( "min(s)" ) );

        JPanel buttonRow = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttonRow.add( m_SelectFilesButton );
        buttonRow.add( m_CourseBuildButton );

        // Watch controls go on the left and the build buttons on the right of one row spanning the
        // grid.
        JPanel actionRow = new JPanel( new BorderLayout() );
        actionRow.add( watchRow, BorderLayout.WEST );
        actionRow.add( buttonRow, BorderLayout.EAST );

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 3;
        form.add( actionRow, gbc );

        m_CourseStatusLabel = new JLabel( " " );
        gbc.gridy = 3;
        form.add( m_CourseStatusLabel, gbc );

        m_CourseLogArea = new JTextArea();
        m_CourseLogArea.setEditable( false );
        m_CourseLogArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );

        JScrollPane logScroll = new JScrollPane( m_CourseLogArea );
        logScroll.setBorder( BorderFactory.createTitledBorder( "Log" ) );

        m_CourseClearButton = new JButton( "Clear Log" );
        // Clears only the text of the builder log; a running build keeps appending to it.
        m_CourseClearButton.addActionListener( e -> m_CourseLogArea.setText( "" ) );

        JPanel clearRow = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        clearRow.add( m_CourseClearButton );

        JPanel logPanel = new JPanel( new BorderLayout() );
        logPanel.add( clearRow, BorderLayout.NORTH );
        logPanel.add( logScroll, BorderLayout.CENTER );

        JPanel root = new JPanel( new BorderLayout() );
        root.add( form, BorderLayout.NORTH );
        root.add( logPanel, BorderLayout.CENTER );
        return root;
    }

    private JPanel buildLessonPlayerTab()
    {
        JPanel form = new JPanel( new GridBagLayout() );
        form.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets( 4, 4, 4, 4 );
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Reads the same "webRootPath" preference as the single lesson tab's web root field.
        m_PlayerWebRootField = new JTextField( m_Prefs.get( "webRootPath", resolveDefaultWebRoot() ) );
        addRow( form, gbc, 0, "Web root (portal's rsrc\\web):", m_PlayerWebRootField,
            e -> browseForWebRoot( m_PlayerWebRootField ) );

        m_RefreshLessonsButton = new JButton( "Refresh Lessons" );
        m_RefreshLessonsButton.addActionListener( e -> onRefreshLessons() );

        JPanel refreshRow = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        refreshRow.add( m_RefreshLessonsButton );

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 3;
        form.add( refreshRow, gbc );

        // The root node is only a placeholder; it is hidden, so top-level folders appear as roots,
        // and onRefreshLessons replaces it with a new root each time.
        m_LessonTreeModel = new DefaultTreeModel( new DefaultMutableTreeNode( "Lessons" ) );
        m_LessonTree = new JTree( m_LessonTreeModel );
        m_LessonTree.setRootVisible( false );
        m_LessonTree.setShowsRootHandles( true );
        // Single selection keeps m_SelectedLessonFolder tied to exactly one node.
        m_LessonTree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        // Fires on every selection change, including the clearing that happens when the model root
        // is replaced.
        m_LessonTree.addTreeSelectionListener( e -> onLessonSelectionChanged() );

        JScrollPane treeScroll = new JScrollPane( m_LessonTree );
        treeScroll.setBorder( BorderFactory.createTitledBorder( "Lessons (grouped by folder, under teleprompt\\...)" ) );

        m_PlayMandarinButton = new JButton( "Play Mandarin" );
        m_PlayMandarinButton.addActionListener( e -> onPlayLesson( MANDARIN_ANNOTATION_FILENAME ) );

        m_PlayCantoneseButton = new JButton( "Play Cantonese" );
        m_PlayCantoneseButton.addActionListener( e -> onPlayLesson( CANTONESE_ANNOTATION_FILENAME ) );

        m_PlayEnglishButton = new JButton( "Play English" );
        m_PlayEnglishButton.addActionListener( e -> onPlayLesson( ENGLISH_MANUSCRIPT_FILENAME ) );

        // There is no lesson selected until the teleprompt folder is scanned, so all three
        // buttons start hidden -- they each appear only if and when a matching file exists.
        setPlayButtonsAvailable( false, false, false );

        JPanel playRow = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        playRow.add( m_PlayMandarinButton );
        playRow.add( m_PlayCantoneseButton );
        playRow.add( m_PlayEnglishButton );

        m_PlayerStatusLabel = new JLabel( " " );

        m_PlayerLogArea = new JTextArea();
        m_PlayerLogArea.setEditable( false );
        m_PlayerLogArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );

        JScrollPane logScroll = new JScrollPane( m_PlayerLogArea );
        logScroll.setBorder( BorderFactory.createTitledBorder( "Log" ) );

        JPanel playPane = new JPanel( new BorderLayout( 0, 4 ) );
        JPanel statusPanel = new JPanel( new BorderLayout() );
        statusPanel.add( playRow, BorderLayout.NORTH );
        statusPanel.add( m_PlayerStatusLabel, BorderLayout.SOUTH );
        playPane.add( statusPanel, BorderLayout.NORTH );
        playPane.add( logScroll, BorderLayout.CENTER );
        // A preferred height of 200 gives the lower half of the split its starting height; the
        // resize weight of 0.5 then splits any extra height evenly between tree and log.
        playPane.setPreferredSize( new Dimension( 0, 200 ) );

        JSplitPane split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, treeScroll, playPane );
        split.setResizeWeight( 0.5 );

        JPanel root = new JPanel( new BorderLayout() );
        root.add( form, BorderLayout.NORTH );
        root.add( split, BorderLayout.CENTER );
        return root;
    }

    private void addRow( JPanel form, GridBagConstraints gbc, int row, String labelText,
        JTextField field, ActionListener browseAction )
    {
        // gridwidth is set back to 1 because the caller may have left it at 3 after adding a
        // spanning row with the same constraints.
        gbc.gridy = row;
        gbc.gridwidth = 1;

        gbc.gridx = 0;
        gbc.weightx = 0;
        form.add( new JLabel( labelText ), gbc );

        gbc.gridx = 1;
        // Only the field column gets a weight, so extra width goes to the text field while the
        // label and button keep their natural widths.
        gbc.weightx = 1;
        form.add( field, gbc );

        gbc.gridx = 2;
        gbc.weightx = 0;
        JButton browse = new JButton( "Browse..." );
        browse.addActionListener( browseAction );
        form.add( browse, gbc );
    }

    private void browseForFile( JTextField target, String description, String extension )
    {
        JFileChooser chooser = new JFileChooser();

        // Starts the chooser in the folder of the current path when there is one; a bare file name
        // has no parent, so the chooser then keeps its own starting folder.
        if( !target.getText().isEmpty() )
        {
            File current = new File( target.getText() );

            if( current.getParentFile() != null )
            {
                chooser.setCurrentDirectory( current.getParentFile() );
            }
        }

        // The filter only limits what the dialog lists; validateInputs checks the chosen path and
        // extension again before generating.
        chooser.setFileFilter( new FileNameExtensionFilter( description, extension ) );

        if( chooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
        {
            // Cancelling the dialog leaves the field unchanged.
            target.setText( chooser.getSelectedFile().getAbsolutePath() );
        }
    }

    private void browseForDirectory( JTextField target )
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

        // The typed path is used as the start folder only when it is an existing directory.
        if( !target.getText().trim().isEmpty() )
        {
            File current = new File( target.getText().trim() );
            if( current.isDirectory() )
            {
                chooser.setCurrentDirectory( current );
            }
        }

        if( chooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
        {
            target.setText( chooser.getSelectedFile().getAbsolutePath() );
        }
    }

    /**
     * Browses to select the portal's docroot. The folder is created first if it
     * doesn't exist.
     */
    private void browseForWebRoot( JTextField target )
    {
        String currentText = target.getText().trim();
        // An empty field falls back to the default web root, and that folder is created before the
        // chooser opens so the dialog can start inside it.
        File current = new File( currentText.isEmpty() ? resolveDefaultWebRoot() : currentText );
        ensureDirectoryExists( current );

        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        chooser.setCurrentDirectory( current );

        if( chooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
        {
            target.setText( chooser.getSelectedFile().getAbsolutePath() );
        }
    }

    /**
     * Restricted to the web root so a teleprompt folder can't be placed outside
     * what the portal serves. The web root is created first if it doesn't exist.
     */
    private void browseForOutputFolder()
    {
        String webRootText = m_WebRootField.getText().trim();
        // Reads the single lesson tab's web root field, not the player tab's, because this chooser
        // serves the single lesson output field.
        File webRoot = new File( webRootText.isEmpty() ? resolveDefaultWebRoot() : webRootText );

        // Browsing is refused when the web root can't be made, because the restricted view below
        // needs an existing root.
        if( !ensureDirectoryExists( webRoot ) )
        {
            JOptionPane.showMessageDialog( this,
                "The web root does not exist and could not be created:\n" + webRoot,
                "Cannot Browse",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        // The custom FileSystemView makes the web root the only root, home and default folder,
        // which keeps the dialog's navigation inside it.
        JFileChooser chooser = new JFileChooser( webRoot, restrictedToRoot( webRoot ) );
        chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

        String currentOutputText = m_OutputField.getText().trim();
        if( !currentOutputText.isEmpty() )
        {
            File currentOutput = new File( currentOutputText );

            // The chooser starts in the current output folder only if that folder exists and its
            // path, ignoring case, begins with the web root path and a separator. Otherwise it
            // starts at the web root.
            if( (currentOutput.getPath() + File.separator).toLowerCase().startsWith( (webRoot.getPath() + File.separator).toLowerCase() )
                && currentOutput.isDirectory() )
            {
                chooser.setCurrentDirectory( currentOutput );
            }
        }

        if( chooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
        {
            // Only the path is stored; onRun checks again, through computeRelativeWebPath, that it
            // lies inside the web root.
            m_OutputField.setText( chooser.getSelectedFile().getAbsolutePath() );
        }
    }

    /** Creates the given folder (including parents) if it isn't there already. Returns true if it now exists. */
    private boolean ensureDirectoryExists( File folder )
    {
        // isDirectory short-circuits, so mkdirs runs only when the folder is missing; mkdirs
        // returns false when creation fails or a plain file already has that name.
        return folder.isDirectory() || folder.mkdirs();
    }

    private static FileSystemView restrictedToRoot( final File root )
    {
        // The canonical form resolves links and ".." segments so that isRoot compares against one
        // spelling of the root; if resolving throws, the absolute path is used instead.
        File resolvedRoot;
        try
        {
            resolvedRoot = root.getCanonicalFile();
        }
        catch( Exception ex )
        {
            resolvedRoot = root.getAbsoluteFile();
        }

        // The anonymous view below needs an effectively final variable to capture.
        final File fixedRoot = resolvedRoot;

        // Only these five methods are overridden; every other FileSystemView call keeps the base
        // behaviour.
        return new FileSystemView()
        {
            @Override
            public File getDefaultDirectory()
            {
                return fixedRoot;
            }

            @Override
            public File getHomeDirectory()
            {
                return fixedRoot;
            }

            @Override
            public File[] getRoots()
            {
                // With one root, the chooser's list of roots offers only the web root.
                return new File[] { fixedRoot };
            }

            @Override
            public boolean isRoot( File f )
            {
                // Only the resolved web root counts as a root, so the chooser treats it as the top
                // of the folder tree.
                return fixedRoot.equals( f );
            }

            @Override
            public File createNewFolder( File containingDir )
                throws IOException
            {
                // Creates a folder literally named "New Folder" in the current folder; if one
                // already exists, mkdir returns false and the IOException below is thrown.
                File newFolder = new File( containingDir, "New Folder" );
                if( !newFolder.mkdir() )
                {
                    throw new IOException( "Failed to create " + newFolder );
                }
                return newFolder;
            }
        };
    }

    private void onGenerate()
    {
        String docxPath = m_DocxField.getText().trim();
        String pptxPath = m_PptxField.getText().trim();
        String outputPath = m_OutputField.getText().trim();

        // validateInputs returns the first problem it finds, or null, and creates a missing output
        // folder as a side effect.
        String validationError = validateInputs( docxPath, pptxPath, outputPath );

        if( validationError != null )
        {
            JOptionPane.showMessageDialog( this, validationError, "Cannot Generate",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        // Paths are saved only after validation passes, so rejected values are not remembered.
        m_Prefs.put( "docxPath", docxPath );
        m_Prefs.put( "pptxPath", pptxPath );
        m_Prefs.put( "outputPath", outputPath );

        // The log is cleared for each run, and all three buttons stay disabled until
        // GenerateWorker.done turns them back on.
        m_LogArea.setText( "" );
        m_StatusLabel.setText( "Generating..." );
        m_StatusLabel.setForeground( Color.BLACK );
        m_GenerateButton.setEnabled( false );
        m_RunMandarinButton.setEnabled( false );
        m_RunCantoneseButton.setEnabled( false );

        // The generator and the slide export script run on a SwingWorker thread, leaving the event
        // thread free to show log lines as they arrive.
        GenerateWorker worker = new GenerateWorker( docxPath, pptxPath, outputPath );
        worker.execute();
    }

    /**
     * The file names are passed unchanged to RunWorker, which opens them in the order given.
     */
    private void onRun( String... fileNames )
    {
        String outputPath = m_OutputField.getText().trim();
        String webRootPath = m_WebRootField.getText().trim();

        // Both fields are required; the web root may then be created, while the output folder must
        // already be inside it.
        if( outputPath.isEmpty() || webRootPath.isEmpty() )
        {
            JOptionPane.showMessageDialog( this,
                "Please select the output folder and web root.",
                "Cannot Run",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        File webRoot = new File( webRootPath );

        if( !webRoot.exists() && !webRoot.mkdirs() )
        {
            JOptionPane.showMessageDialog( this,
                "The web root does not exist and could not be created:\n" + webRootPath,
                "Cannot Run",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        String relativeWebPath;
        try
        {
            // Any exception, including a failure to resolve a canonical path, is reported as the
            // output folder being outside the web root.
            relativeWebPath = computeRelativeWebPath( new File( outputPath ), webRoot );
        }
        catch( Exception e )
        {
            JOptionPane.showMessageDialog( this,
                "The output folder must be located inside the web root for the portal to serve it.\n\n" +
                    "Output folder: " + outputPath + "\nWeb root: " + webRootPath,
                "Cannot Run",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        // The web root is remembered only after the output folder has been shown to lie inside it.
        m_Prefs.put( "webRootPath", webRootPath );

        m_LogArea.setText( "" );
        m_StatusLabel.setText( "Running..." );
        m_StatusLabel.setForeground( Color.BLACK );
        m_GenerateButton.setEnabled( false );
        m_RunMandarinButton.setEnabled( false );
        m_RunCantoneseButton.setEnabled( false );

        // appendLog sends the worker's lines to this tab's log, and the lambda runs from
        // RunWorker.done on the event thread to turn the buttons back on and colour the status
        // dark green or dark red.
        RunWorker worker = new RunWorker( webRoot, relativeWebPath, this::appendLog, failed ->
        {
            m_GenerateButton.setEnabled( true );
            m_RunMandarinButton.setEnabled( true );
            m_RunCantoneseButton.setEnabled( true );

            if( failed )
            {
                m_StatusLabel.setForeground( new Color( 153, 0, 0 ) );
                m_StatusLabel.setText( "Run failed. See log for details." );
            }
            else
            {
                m_StatusLabel.setForeground( new Color( 0, 102, 0 ) );
                m_StatusLabel.setText( "Opened teleprompter pages in your browser." );
            }
        }, fileNames );

        worker.execute();
    }

    /** Returns the path of {@code folder} relative to {@code webRoot}, using '/' separators. */
    private String computeRelativeWebPath( File folder, File webRoot )
        throws Exception
    {
        // Both paths are made canonical, so ".." segments, links or different letter case in the
        // typed paths don't affect the prefix test. The test itself also ignores case, and the
        // prefix must end at a separator, so C:\p\rsrc\web2 is not inside C:\p\rsrc\web.
        String folderPath = folder.getCanonicalFile().getPath();
        // The web root goes through the same canonical resolution as the folder, so both sides of
        // the prefix test use one form.
        String webRootPath = webRoot.getCanonicalFile().getPath();
        // A canonical drive root such as C:\ already ends in a separator, so one is added only
        // when missing.
        String webRootPrefix = webRootPath.endsWith( File.separator ) ? webRootPath : webRootPath + File.separator;

        // For example, folder C:\p\rsrc\web\teleprompt\out against root C:\p\rsrc\web tests
        // "c:\p\rsrc\web\teleprompt\out\" against prefix "c:\p\rsrc\web\" and passes; a folder
        // equal to the root also passes, because the folder gets the same trailing separator.
        if( !(folderPath + File.separator).toLowerCase().startsWith( webRootPrefix.toLowerCase() ) )
        {
            throw new Exception( "Output folder is not inside the web root" );
        }

        // Continuing the example, cutting off the root's length leaves "\teleprompt\out", which
        // becomes "/teleprompt/out"; the loop below then leaves "teleprompt/out".
        String relativePath = folderPath.substring( webRootPath.length() ).replace( '\\', '/' );

        // Strips every leading slash, since with a root like C:\ the cut may or may not leave one.
        while( relativePath.startsWith( "/" ) )
        {
            relativePath = relativePath.substring( 1 );
        }

        return relativePath;
    }

    private String validateInputs( String docxPath, String pptxPath, String outputPath )
    {
        // Checks run in order and the first failure is returned, so the message names only one
        // problem at a time.
        if( docxPath.isEmpty() || pptxPath.isEmpty() || outputPath.isEmpty() )
        {
            return "Please select the Word manuscript, PowerPoint file, and output folder.";
        }

        // The path must name an existing regular file and end in .docx, ignoring case.
        if( !new File( docxPath ).isFile() || !docxPath.toLowerCase().endsWith( ".docx" ) )
        {
            return "The Word manuscript path is not a valid .docx file:\n" + docxPath;
        }

        if( !new File( pptxPath ).isFile() || !pptxPath.toLowerCase().endsWith( ".pptx" ) )
        {
            return "The PowerPoint path is not a valid .pptx file:\n" + pptxPath;
        }

        File outputDir = new File( outputPath );

        // A missing output folder is created here, during validation, even though generation has
        // not started.
        if( !outputDir.exists() && !outputDir.mkdirs() )
        {
            return "The output folder does not exist and could not be created:\n" + outputPath;
        }

        // Null tells onGenerate that every check passed.
        return null;
    }

    /**
     * Resolves the default portal web root for this machine: the {@code rsrc/web}
     * folder beside the running jar (or inside the classes folder when not running
     * from a jar), falling back to a fixed install path if that can't be determined.
     */
    private static String resolveDefaultWebRoot()
    {
        try
        {
            // Going through toURI decodes escaped characters such as %20 in the location, so the
            // File holds a real path.
            File codeSource = new File( TelepromptGenFrame.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI() );

            // getCodeSource() points at the jar file itself when running from a jar,
            // or at the classes directory otherwise.
            File applicationRoot = codeSource.isFile() ? codeSource.getParentFile() : codeSource;

            // The jar's path has no parent component in this case, so there is no folder to put
            // rsrc\web in.
            if( applicationRoot == null )
            {
                return LEGACY_DEFAULT_WEB_ROOT;
            }

            // For example, a jar at D:\app\tool.jar gives D:\app\rsrc\web, and a classes folder at
            // D:\app\classes gives D:\app\classes\rsrc\web.
            return new File( applicationRoot, "rsrc" + File.separator + "web" ).getAbsolutePath();
        }
        catch( Exception ex )
        {
            // Any failure, such as a null code source or a location that is not a file URI, gives
            // the fixed path.
            return LEGACY_DEFAULT_WEB_ROOT;
        }
    }

    private static String resolveDefaultOutputFolder()
    {
        // For example, D:\app\rsrc\web becomes D:\app\rsrc\web\teleprompt\out.
        return resolveDefaultWebRoot() + File.separator + TELEPROMPT_SUBFOLDER_NAME + File.separator + "out";
    }

    /**
     * Resolves the path to ExportSlides.ps1: the "mandarinspot.exportslides.path" system
     * property if it names an existing file, otherwise the script under rsrc/ beside the
     * running code or one level above it. Falls back to a hardcoded development path only
     * as a last resort.
     */
    private String resolveExportSlidesScript()
    {
        // The property wins only when it names an existing file; otherwise it is ignored without a
        // message.
        String override = System.getProperty( "mandarinspot.exportslides.path" );
        if( override != null && new File( override ).isFile() )
        {
            return override;
        }

        try
        {
            File codeSource = new File( TelepromptGenFrame.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI() );
            File applicationRoot = codeSource.isFile() ? codeSource.getParentFile() : codeSource;

            // The jar's own folder is tried first; when running from a classes folder,
            // rsrc/ lives one level up, so the parent is tried as a fallback.
            File[] candidateRoots = { applicationRoot, applicationRoot == null ? null : applicationRoot.getParentFile() };
            for( File candidateRoot : candidateRoots )
            {
                if( candidateRoot == null )
                {
                    continue;
                }
                // The relative path is built with '/' separators, which java.io.File also accepts
                // on Windows.
                File candidate = new File( candidateRoot, "rsrc/church/lowell/mandarinspot/ExportSlides.ps1" );
                if( candidate.isFile() )
                {
                    return candidate.getAbsolutePath();
                }
            }
        }
        catch( Exception ex )
        {
        }

        return DEFAULT_EXPORTSLIDES_PATH;
    }

    /**
     * Finds the runportal.bat bundled with this app, or null if there is none. Same
     * layout-fallback logic as {@link #resolveExportSlidesScript()}.
     */
    private File resolveBundledRunPortalScript()
    {
        try
        {
            // Same two candidate folders as resolveExportSlidesScript, looking for runportal.bat
            // directly inside each.
            File codeSource = new File( TelepromptGenFrame.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI() );
            File applicationRoot = codeSource.isFile() ? codeSource.getParentFile() : codeSource;

            File[] candidateRoots = { applicationRoot, applicationRoot == null ? null : applicationRoot.getParentFile() };
            for( File candidateRoot : candidateRoots )
            {
                if( candidateRoot == null )
                {
                    continue;
                }
                File candidate = new File( candidateRoot, "runportal.bat" );
                if( candidate.isFile() )
                {
                    return candidate;
                }
            }
        }
        catch( Exception ex )
        {
        }

        // A null result makes startPortal throw with a message telling the user to start the
        // portal themselves.
        return null;
    }

    private void appendLog( String text )
    {
        // Called only on the event thread, from worker process() methods and done handlers; moving
        // the caret to the end keeps the newest line scrolled into view.
        m_LogArea.append( text );
        m_LogArea.append( "\n" );
        m_LogArea.setCaretPosition( m_LogArea.getDocument().getLength() );
    }

    /** Appends a line to the Lesson Builder tab's own log area. */
    private void appendCourseLog( String text )
    {
        // Same pattern as appendLog, writing to the builder log so course builds don't mix with
        // single lesson output.
        m_CourseLogArea.append( text );
        m_CourseLogArea.append( "\n" );
        m_CourseLogArea.setCaretPosition( m_CourseLogArea.getDocument().getLength() );
    }

    /**
     * Runs ExportSlides.ps1 to render slides for one lesson -- shared by the single-lesson
     * Generate worker and the course rebuild worker. Throws on failure; the caller decides
     * whether that aborts a single-lesson generate, or just logs and moves on to the next
     * lesson in a course rebuild. Returns normally on success.
     */
    private void runExportSlides( String pptxPath, String outputPath, Consumer<String> logSink )
        throws Exception
    {
        // The script path is resolved on every call, so a script added or moved between builds is
        // picked up without restarting.
        String scriptPath = resolveExportSlidesScript();

        // The Bypass execution policy applies only to this one process, which lets the local
        // script run; the deck path and the output path become the script's two positional
        // arguments.
        ProcessBuilder pb = new ProcessBuilder( "powershell.exe",
            "-ExecutionPolicy", "Bypass",
            "-File", scriptPath,
            pptxPath,
            outputPath );

        // Merging stderr into stdout lets one reader drain both streams, so error output reaches
        // the log and can't block the script on a full pipe.
        pb.redirectErrorStream( true );

        Process process = pb.start();

        // The output is read to the end before waitFor, so lines reach the log while the script
        // runs.
        try( BufferedReader reader = new BufferedReader(
            new InputStreamReader( process.getInputStream() ) ) )
        {
            String line;
            while( (line = reader.readLine()) != null )
            {
                logSink.accept( line );
            }
        }

        int exitCode = process.waitFor();

        // A non-zero exit becomes an exception: GenerateWorker stops at this stage, while
        // CourseRebuildWorker counts the pair as failed and moves on.
        if( exitCode != 0 )
        {
            throw new RuntimeException( "ExportSlides.ps1 exited with code " + exitCode +
                " (is PowerPoint installed, and closed on any other running instance?)" );
        }
    }

    /**
     * The source folder must already exist, but a missing output folder is created here as a side
     * effect.
     */
    private String validateCourseInputs( String sourcePath, String outputPath )
    {
        if( sourcePath.isEmpty() || outputPath.isEmpty() )
        {
            return "Please select the course source folder and output directory.";
        }

        if( !new File( sourcePath ).isDirectory() )
        {
            return "The course source folder does not exist:\n" + sourcePath;
        }

        if( !ensureDirectoryExists( new File( outputPath ) ) )
        {
            return "The output directory does not exist and could not be created:\n" + outputPath;
        }

        return null;
    }

    private void onCourseBuild()
    {
        // Returns without a message; the build button is disabled during builds, so this mainly
        // covers a click racing a watch-started build.
        if( m_CourseRebuildInProgress )
        {
            return;
        }

        String sourcePath = m_CourseSourceField.getText().trim();
        String outputPath = m_CourseOutputField.getText().trim();

        String validationError = validateCourseInputs( sourcePath, outputPath );
        if( validationError != null )
        {
            JOptionPane.showMessageDialog( this, validationError, "Cannot Build",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        m_Prefs.put( "courseSourcePath", sourcePath );
        m_Prefs.put( "courseOutputPath", outputPath );

        // This is the scheduled-mode worker: only stale pairs are rebuilt, and the marker is
        // updated only when none of them fails.
        startCourseRebuild( new File( sourcePath ), new File( outputPath ) );
    }

    private void onCourseWatchToggled()
    {
        // Every failure path below unticks the box, so the box is ticked only while a timer is
        // running.
        if( m_CourseWatchCheckBox.isSelected() )
        {
            String sourcePath = m_CourseSourceField.getText().trim();
            String outputPath = m_CourseOutputField.getText().trim();

            String validationError = validateCourseInputs( sourcePath, outputPath );
            if( validationError != null )
            {
                JOptionPane.showMessageDialog( this, validationError, "Cannot Watch",
                    JOptionPane.ERROR_MESSAGE );
                m_CourseWatchCheckBox.setSelected( false );
                return;
            }

            int minutes;
            try
            {
                // For example, "5" gives 5 minutes; "0" or "-2" are turned into a
                // NumberFormatException to share the message below, and "1.5" fails to parse.
                minutes = Integer.parseInt( m_CourseWatchIntervalField.getText().trim() );
                if( minutes < 1 )
                {
                    throw new NumberFormatException();
                }
            }
            catch( NumberFormatException e )
            {
                JOptionPane.showMessageDialog( this, "Please enter a whole number of minutes (1 or more).",
                    "Cannot Watch", JOptionPane.ERROR_MESSAGE );
                m_CourseWatchCheckBox.setSelected( false );
                return;
            }

            // Paths are remembered only after both the folders and the interval are accepted.
            m_Prefs.put( "courseSourcePath", sourcePath );
            m_Prefs.put( "courseOutputPath", outputPath );

            appendCourseLog( "Watching " + sourcePath + " for changes every " + minutes + " min." );

            // The interval field is locked while watching because the timer's delay is fixed when
            // it is created.
            m_CourseWatchIntervalField.setEnabled( false );

            // The interval becomes milliseconds, for example 5 minutes gives 300000; the timer
            // fires on the event thread.
            m_WatchTimer = new Timer( minutes * 60 * 1000, e -> onWatchTick() );
            // An initial delay of 0 makes the first check happen right away instead of after one
            // full interval.
            m_WatchTimer.setInitialDelay( 0 );
            m_WatchTimer.start();
        }
        else
        {
            if( m_WatchTimer != null )
            {
                m_WatchTimer.stop();
                // Dropping the reference lets the next enable build a new timer with whatever
                // interval is then typed.
                m_WatchTimer = null;
            }

            m_CourseWatchIntervalField.setEnabled( true );
            appendCourseLog( "Watching stopped." + (m_CourseRebuildInProgress ? " (current build will finish)" : "") );
        }
    }

    private void onWatchTick()
    {
        // Skips this tick while any build is running, so ticks never start a second worker.
        if( m_CourseRebuildInProgress )
        {
            return;
        }

        String sourcePath = m_CourseSourceField.getText().trim();
        String outputPath = m_CourseOutputField.getText().trim();

        // Re-validated every tick; an invalid setup just skips this tick silently.
        String validationError = validateCourseInputs( sourcePath, outputPath );
        if( validationError != null )
        {
            return;
        }

        File sourceFolder = new File( sourcePath );
        // A missing or unreadable marker reads as 0, which makes every pair with a real
        // modification time stale.
        long lastRunMillis = readLastRunTimestamp( sourceFolder );
        // This scan discards skip messages, so idle ticks don't fill the log; the worker scans
        // again with logging once a build starts.
        List<LessonPair> stale = filterStalePairs( scanCourseFolder( sourceFolder, line -> {} ), lastRunMillis );

        // With nothing stale, the tick ends without logging anything.
        if( stale.isEmpty() )
        {
            return;
        }

        startCourseRebuild( sourceFolder, new File( outputPath ) );
    }

    private void startCourseRebuild( File sourceFolder, File outputFolder )
    {
        // The flag is set on the event thread before the worker starts, so onCourseBuild,
        // onWatchTick and the selection dialog see it at once; CourseRebuildWorker.done clears it.
        m_CourseRebuildInProgress = true;
        m_CourseBuildButton.setEnabled( false );
        m_SelectFilesButton.setEnabled( false );
        m_CourseStatusLabel.setText( "Building..." );
        m_CourseStatusLabel.setForeground( Color.BLACK );

        CourseRebuildWorker worker = new CourseRebuildWorker( sourceFolder, outputFolder );
        worker.execute();
    }

    /**
     * Opens a checkbox dialog listing every recognized lesson pair in the course source
     * folder, lets the user tick which ones to rebuild (pre-checking only ones modified
     * since the last successful run), and rebuilds exactly the ticked pairs -- a "force"
     * path that, unlike the scheduled watch, doesn't skip lessons already up to date.
     */
    private void onSelectFilesToRebuild()
    {
        if( m_CourseRebuildInProgress )
        {
            JOptionPane.showMessageDialog( this, "A build is already in progress.",
                "Cannot Rebuild", JOptionPane.ERROR_MESSAGE );
            return;
        }

        String sourcePath = m_CourseSourceField.getText().trim();
        String outputPath = m_CourseOutputField.getText().trim();

        String validationError = validateCourseInputs( sourcePath, outputPath );
        if( validationError != null )
        {
            JOptionPane.showMessageDialog( this, validationError, "Cannot Rebuild",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        m_Prefs.put( "courseSourcePath", sourcePath );
        m_Prefs.put( "courseOutputPath", outputPath );

        File sourceFolder = new File( sourcePath );
        // Skip messages are discarded here; unrecognized files simply don't appear in the dialog.
        List<LessonPair> pairs = scanCourseFolder( sourceFolder, line -> {} );

        if( pairs.isEmpty() )
        {
            JOptionPane.showMessageDialog( this,
                "No recognized lesson pairs found in:\n" + sourcePath,
                "Nothing to Rebuild", JOptionPane.INFORMATION_MESSAGE );
            return;
        }

        // Read once when the dialog opens, so the pre-checked state reflects the marker at that
        // moment.
        long lastRunMillis = readLastRunTimestamp( sourceFolder );

        JDialog dialog = new JDialog( this, "Select Lessons to Rebuild", true );
        JPanel content = new JPanel( new BorderLayout( 0, 8 ) );
        content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        JPanel list = new JPanel();
        list.setLayout( new BoxLayout( list, BoxLayout.Y_AXIS ) );

        // Each pair gets its own checkbox, pre-checked only when modified since the last
        // successful run; the force toggle below checks and locks every box.
        List<JCheckBox> checkBoxes = new ArrayList<>();
        for( LessonPair pair : pairs )
        {
            // Same rule as filterStalePairs: for example, with a marker of 1000, a docx at 900 and
            // a pptx at 1500, the newest time 1500 is greater than 1000, so the box starts ticked.
            long newestMtime = Math.max( pair.docx.lastModified(), pair.pptx.lastModified() );
            boolean stale = newestMtime > lastRunMillis;

            // For example, "Lesson03_Greetings (Chinese) -- modified since last build".
            String label = pair.targetFolderName + " (" + (pair.isEnglish ? "English" : "Chinese") + ")"
                + (stale ? " -- modified since last build" : "");

            JCheckBox checkBox = new JCheckBox( label );
            checkBox.setSelected( stale );
            checkBoxes.add( checkBox );
            list.add( checkBox );
        }

        JScrollPane scrollPane = new JScrollPane( list );
        scrollPane.setPreferredSize( new Dimension( 440, 260 ) );
        content.add( scrollPane, BorderLayout.CENTER );

        JButton selectAllButton = new JButton( "Select All" );
        JButton selectNoneButton = new JButton( "Select None" );
        JPanel leftButtons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        leftButtons.add( selectAllButton );
        leftButtons.add( selectNoneButton );

        JCheckBox forceCheckBox = new JCheckBox( "Force rebuild all listed lessons (ignore last-build timestamps)" );
        // Turning force on ticks and locks every box and disables Select All/None; turning it off
        // unticks every box rather than restoring the earlier choices.
        forceCheckBox.addActionListener( e ->
        {
            boolean force = forceCheckBox.isSelected();
            for( JCheckBox checkBox : checkBoxes )
            {
                checkBox.setSelected( force );
                checkBox.setEnabled( !force );
            }
            selectAllButton.setEnabled( !force );
            selectNoneButton.setEnabled( !force );
        } );

        selectAllButton.addActionListener( e -> checkBoxes.forEach( c -> c.setSelected( true ) ) );
        selectNoneButton.addActionListener( e -> checkBoxes.forEach( c -> c.setSelected( false ) ) );

        JPanel topRow = new JPanel( new BorderLayout() );
        topRow.add( leftButtons, BorderLayout.WEST );
        topRow.add( forceCheckBox, BorderLayout.EAST );
        content.add( topRow, BorderLayout.NORTH );

        JButton rebuildButton = new JButton( "Rebuild" );
        JButton cancelButton = new JButton( "Cancel" );
        JPanel bottomButtons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        bottomButtons.add( cancelButton );
        bottomButtons.add( rebuildButton );
        content.add( bottomButtons, BorderLayout.SOUTH );

        cancelButton.addActionListener( e -> dialog.dispose() );
        rebuildButton.addActionListener( e ->
        {
            List<LessonPair> selected = new ArrayList<>();
            // Index i in checkBoxes matches index i in pairs because both lists were filled in the
            // same loop.
            for( int i = 0; i < pairs.size(); i++ )
            {
                if( checkBoxes.get( i ).isSelected() )
                {
                    selected.add( pairs.get( i ) );
                }
            }

            // An empty selection keeps the dialog open with a warning instead of starting an empty
            // build.
            if( selected.isEmpty() )
            {
                JOptionPane.showMessageDialog( dialog, "Select at least one lesson to rebuild.",
                    "Nothing Selected", JOptionPane.WARNING_MESSAGE );
                return;
            }

            // A watch tick can start a build while this dialog is open. Rebuild is then refused
            // and the dialog stays open.
            if( m_CourseRebuildInProgress )
            {
                JOptionPane.showMessageDialog( dialog, "A build is already in progress.",
                    "Cannot Rebuild", JOptionPane.ERROR_MESSAGE );
                return;
            }

            dialog.dispose();
            // The explicit worker rebuilds exactly these pairs and does not touch the last-run
            // marker.
            startExplicitCourseRebuild( sourceFolder, new File( outputPath ), selected );
        } );

        dialog.setContentPane( content );
        dialog.pack();
        dialog.setLocationRelativeTo( this );
        // A modal dialog blocks here until a button disposes it, while the watch timer can still
        // fire in the meantime.
        dialog.setVisible( true );
    }

    /** See {@link #startCourseRebuild(File, File)} -- variant targeting an explicit, user
     *  chosen list of lesson pairs, reporting to the same builder log and status widgets. */
    private void startExplicitCourseRebuild( File sourceFolder, File outputFolder, List<LessonPair> pairs )
    {
        // Same start-up steps as startCourseRebuild, including setting the in-progress flag before
        // the worker starts.
        m_CourseRebuildInProgress = true;
        m_CourseBuildButton.setEnabled( false );
        m_SelectFilesButton.setEnabled( false );
        m_CourseStatusLabel.setText( "Building..." );
        m_CourseStatusLabel.setForeground( Color.BLACK );

        CourseRebuildWorker worker = new CourseRebuildWorker( sourceFolder, outputFolder, pairs );
        worker.execute();
    }

    /**
     * Scans the course source folder -- which itself directly contains the .docx/.pptx
     * pairs (flat, no per-lesson subfolders) -- for every .docx whose filename matches
     * {@link #ENGLISH_DOCX_PATTERN} (English) or {@link #CHINESE_DOCX_PATTERN} (Chinese).
     * Each matching manuscript is paired with a .pptx in the same folder named after it
     * with "_Slides" inserted before the extension (e.g. "English_Lesson01_<name>.docx"
     * pairs with "English_Lesson01_<name>_Slides.pptx"), or else with a plain same-name
     * .pptx. Files that match neither pattern, or have no matching pptx, are logged and
     * skipped.
     */
    private List<LessonPair> scanCourseFolder( File sourceFolder, Consumer<String> logSink )
    {
        List<LessonPair> pairs = new ArrayList<>();

        // Only the folder itself is listed, not subfolders, and the .docx test ignores case;
        // listFiles returns null when the folder can't be read, which yields an empty list.
        File[] candidates = sourceFolder.listFiles( ( dir, name ) -> name.toLowerCase().endsWith( ".docx" ) );

        if( candidates == null )
        {
            return pairs;
        }

        for( File docx : candidates )
        {
            String docxName = docx.getName();

            boolean isEnglish;
            // Names need exactly two digits followed by an underscore after "Lesson", so
            // "Lesson7_x.docx" and "Lesson123_x.docx" are both skipped, as is any name with extra
            // characters before the prefix, such as one starting with "~$".
            if( ENGLISH_DOCX_PATTERN.matcher( docxName ).matches() )
            {
                isEnglish = true;
            }
            else if( CHINESE_DOCX_PATTERN.matcher( docxName ).matches() )
            {
                isEnglish = false;
            }
            else
            {
                logSink.accept( "Skipped (unrecognized filename): " + docxName );
                continue;
            }

            // For example, "Lesson03_Greetings.docx" gives the base "Lesson03_Greetings", and
            // "Lesson03_Greetings_Slides.pptx" is looked for first.
            String baseName = docxName.substring( 0, docxName.length() - ".docx".length() );
            // The output subfolder takes the manuscript's base name, so English and Chinese
            // manuscripts of the same lesson land in different folders.
            String targetFolderName = baseName;
            File pptx = new File( sourceFolder, baseName + "_Slides.pptx" );

            if( !pptx.isFile() )
            {
                // Fall back to a plain same-name .pptx.
                File fallback = new File( sourceFolder, baseName + ".pptx" );
                if( fallback.isFile() )
                {
                    pptx = fallback;
                }
                else
                {
                    // The message names the _Slides file even though the plain same-name file was
                    // also tried.
                    logSink.accept( "Skipped (missing " + pptx.getName() + "): " + docxName );
                    continue;
                }
            }

            // Pairs follow the order that listFiles returns, which the File API does not guarantee
            // to be sorted.
            pairs.add( new LessonPair( docx, pptx, isEnglish, targetFolderName ) );
        }

        return pairs;
    }

    /** Keeps only lesson pairs where either the manuscript or the pptx was modified since the last build. */
    private List<LessonPair> filterStalePairs( List<LessonPair> pairs, long lastRunMillis )
    {
        List<LessonPair> stale = new ArrayList<>();
        for( LessonPair pair : pairs )
        {
            // The comparison is strict, so a file stamped in the same millisecond as the marker is
            // not stale; File.lastModified returns 0 for a missing file, so a deleted file alone
            // never makes a pair stale.
            long newestMtime = Math.max( pair.docx.lastModified(), pair.pptx.lastModified() );
            if( newestMtime > lastRunMillis )
            {
                stale.add( pair );
            }
        }
        return stale;
    }

    private File courseRebuildMarkerFile( File sourceFolder )
    {
        return new File( sourceFolder, COURSE_REBUILD_MARKER_FILENAME );
    }

    private long readLastRunTimestamp( File sourceFolder )
    {
        // Any failure, such as a missing marker or non-numeric content, gives 0, which marks every
        // pair stale on the next scheduled run.
        try
        {
            File marker = courseRebuildMarkerFile( sourceFolder );
            // The marker holds decimal milliseconds; trimming accepts a trailing newline or
            // spaces.
            return Long.parseLong( new String( Files.readAllBytes( marker.toPath() ), StandardCharsets.UTF_8 ).trim() );
        }
        catch( Exception ex )
        {
            return 0L;
        }
    }

    private void writeLastRunTimestamp( File sourceFolder, long millis )
    {
        try
        {
            File marker = courseRebuildMarkerFile( sourceFolder );
            // Files.write with no options creates the file or truncates it, so the marker holds
            // only the newest timestamp.
            Files.write( marker.toPath(), Long.toString( millis ).getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( Exception ex )
        {
            // Best effort only -- a lost marker just means the next build does a bit more work.
        }
    }

    private static class LessonPair
    {
        /**
         * Built only by scanCourseFolder; docx and pptx are existing files at scan time, and
         * targetFolderName is the manuscript's base name used as the output subfolder.
         */
        final File    docx;
        final File    pptx;
        final boolean isEnglish;
        final String  targetFolderName;

        LessonPair( File docx, File pptx, boolean isEnglish, String targetFolderName )
        {
            this.docx = docx;
            this.pptx = pptx;
            this.isEnglish = isEnglish;
            this.targetFolderName = targetFolderName;
        }
    }

    private void appendPlayerLog( String text )
    {
        // Player tab counterpart of appendLog, used by the player's RunWorker.
        m_PlayerLogArea.append( text );
        m_PlayerLogArea.append( "\n" );
        m_PlayerLogArea.setCaretPosition( m_PlayerLogArea.getDocument().getLength() );
    }

    private void onRefreshLessons()
    {
        // Scanning runs on the event thread, so a very deep teleprompt tree holds up the window
        // until it finishes.
        String webRootPath = m_PlayerWebRootField.getText().trim();

        if( webRootPath.isEmpty() )
        {
            JOptionPane.showMessageDialog( this, "Please select the web root.", "Cannot Refresh",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        m_Prefs.put( "webRootPath", webRootPath );

        // Lessons are looked up only under web root\teleprompt, not elsewhere in the web root.
        File telepromptDir = new File( webRootPath, TELEPROMPT_SUBFOLDER_NAME );

        // The selection is cleared and the buttons hidden before the tree is replaced, so a
        // LessonFolder from the old tree can't be played.
        m_SelectedLessonFolder = null;
        setPlayButtonsAvailable( false, false, false );

        DefaultMutableTreeNode newRoot = new DefaultMutableTreeNode( "Lessons" );

        if( !telepromptDir.isDirectory() )
        {
            // An empty root still replaces the old tree, so stale lessons vanish even when the
            // folder is missing.
            m_LessonTreeModel.setRoot( newRoot );
            m_PlayerStatusLabel.setForeground( new Color( 153, 0, 0 ) );
            m_PlayerStatusLabel.setText( "No \"" + TELEPROMPT_SUBFOLDER_NAME + "\" folder under web root: " + telepromptDir );
            return;
        }

        List<LessonFolder> lessons = scanLessonFolders( telepromptDir );

        for( LessonFolder lesson : lessons )
        {
            addLessonToTree( newRoot, lesson );
        }

        m_LessonTreeModel.setRoot( newRoot );
        // Expanding after setRoot shows every folder level at once.
        expandAllRows( m_LessonTree );

        m_PlayerStatusLabel.setForeground( new Color( 0, 102, 0 ) );
        m_PlayerStatusLabel.setText( "Found " + lessons.size() + " lesson(s)." );
    }

    private void addLessonToTree( DefaultMutableTreeNode root, LessonFolder lesson )
    {
        // For example, "courseA/unit1/Lesson03" creates or reuses folder nodes courseA and unit1
        // and adds the lesson leaf under unit1; an empty relativePath splits into one segment, so
        // its leaf goes straight under the root.
        String[] segments = lesson.relativePath.split( "/" );
        DefaultMutableTreeNode parent = root;

        for( int i = 0; i < segments.length - 1; i++ )
        {
            parent = findOrCreateChildFolder( parent, segments[ i ] );
        }

        parent.add( new DefaultMutableTreeNode( lesson ) );
    }

    private DefaultMutableTreeNode findOrCreateChildFolder( DefaultMutableTreeNode parent, String name )
    {
        for( Enumeration<?> children = parent.children(); children.hasMoreElements(); )
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();

            // Only String nodes are matched, so lesson leaves, which hold LessonFolder objects,
            // are never reused as folders; matching ignores case, so the first spelling seen
            // becomes the label.
            if( child.getUserObject() instanceof String && ((String)child.getUserObject()).equalsIgnoreCase( name ) )
            {
                return child;
            }
        }

        DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode( name );
        parent.add( folderNode );
        return folderNode;
    }

    private void expandAllRows( JTree tree )
    {
        // getRowCount is read again on every pass, because expanding a row adds its children as
        // new rows, which the loop then reaches and expands too.
        for( int i = 0; i < tree.getRowCount(); i++ )
        {
            tree.expandRow( i );
        }
    }

    /** Walks {@code root} recursively, collecting every folder that directly contains at least one known annotation file. */
    private List<LessonFolder> scanLessonFolders( File root )
    {
        List<LessonFolder> result = new ArrayList<>();
        collectLessonFolders( root, root, result );
        // Sorting by relative path, ignoring case, fixes the order in which folder and lesson
        // nodes are added to the tree.
        result.sort( Comparator.comparing( lf -> lf.relativePath, String.CASE_INSENSITIVE_ORDER ) );
        return result;
    }

    private void collectLessonFolders( File root, File folder, List<LessonFolder> result )
    {
        // All three names are checked in this folder only; the result decides both whether it is a
        // lesson and which Play buttons it offers.
        boolean hasMandarin = new File( folder, MANDARIN_ANNOTATION_FILENAME ).isFile();
        boolean hasCantonese = new File( folder, CANTONESE_ANNOTATION_FILENAME ).isFile();
        boolean hasEnglish = new File( folder, ENGLISH_MANUSCRIPT_FILENAME ).isFile();

        if( hasMandarin || hasCantonese || hasEnglish )
        {
            // For example, root C:\w\teleprompt and folder C:\w\teleprompt\A\L1 give "\A\L1", then
            // "/A/L1", and the loop below leaves "A/L1".
            String relative = folder.getAbsolutePath().substring( root.getAbsolutePath().length() )
                .replace( '\\', '/' );

            while( relative.startsWith( "/" ) )
            {
                relative = relative.substring( 1 );
            }

            result.add( new LessonFolder( folder, relative, hasMandarin, hasCantonese, hasEnglish ) );
            // Recursion stops at a lesson folder, so folders nested inside a lesson are never
            // listed.
            return;
        }

        // listFiles returns null when the folder can't be read; that branch is then skipped.
        File[] subFolders = folder.listFiles( File::isDirectory );

        if( subFolders == null )
        {
            return;
        }

        for( File sub : subFolders )
        {
            collectLessonFolders( root, sub, result );
        }
    }

    private void onLessonSelectionChanged()
    {
        // Null when the selection is cleared, for example after the model root is replaced.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)m_LessonTree.getLastSelectedPathComponent();
        Object userObject = node == null ? null : node.getUserObject();

        // Folder nodes hold plain strings, so selecting a folder clears the lesson and hides all
        // three buttons.
        if( userObject instanceof LessonFolder )
        {
            m_SelectedLessonFolder = (LessonFolder)userObject;
            setPlayButtonsAvailable( m_SelectedLessonFolder.hasMandarin, m_SelectedLessonFolder.hasCantonese,
                m_SelectedLessonFolder.hasEnglish );
        }
        else
        {
            m_SelectedLessonFolder = null;
            setPlayButtonsAvailable( false, false, false );
        }
    }

    private void setPlayButtonsAvailable( boolean mandarin, boolean cantonese, boolean english )
    {
        // Visibility shows which files exist, while the enabled state is used separately to block
        // clicks during a run.
        m_PlayMandarinButton.setVisible( mandarin );
        m_PlayCantoneseButton.setVisible( cantonese );
        m_PlayEnglishButton.setVisible( english );
    }

    private void onPlayLesson( String primaryFileName )
    {
        if( m_PlayerRunInProgress )
        {
            return;
        }

        // The selection is read once here; changing it during the run doesn't change what this run
        // opens.
        LessonFolder lesson = m_SelectedLessonFolder;

        if( lesson == null )
        {
            return;
        }

        String webRootPath = m_PlayerWebRootField.getText().trim();

        if( webRootPath.isEmpty() )
        {
            JOptionPane.showMessageDialog( this, "Please select the web root.", "Cannot Run",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        File webRoot = new File( webRootPath );

        String relativeWebPath;
        try
        {
            // Unlike onRun, the web root is not created here; a lesson found under one web root
            // fails this check if the field has since been changed to another.
            relativeWebPath = computeRelativeWebPath( lesson.dir, webRoot );
        }
        catch( Exception e )
        {
            JOptionPane.showMessageDialog( this,
                "The lesson folder must be located inside the web root for the portal to serve it.\n\n" +
                    "Lesson folder: " + lesson.dir + "\nWeb root: " + webRootPath,
                "Cannot Run",
                JOptionPane.ERROR_MESSAGE );
            return;
        }

        m_Prefs.put( "webRootPath", webRootPath );

        m_PlayerLogArea.setText( "" );
        m_PlayerStatusLabel.setText( "Running..." );
        m_PlayerStatusLabel.setForeground( Color.BLACK );

        // The flag and disabled buttons stay set until the worker's done handler runs on the event
        // thread.
        m_PlayerRunInProgress = true;
        m_PlayMandarinButton.setEnabled( false );
        m_PlayCantoneseButton.setEnabled( false );
        m_PlayEnglishButton.setEnabled( false );

        // Opens the chosen annotation or manuscript page first, then the slideshow page from the
        // same lesson folder.
        RunWorker worker = new RunWorker( webRoot, relativeWebPath, this::appendPlayerLog, failed ->
        {
            m_PlayerRunInProgress = false;
            m_PlayMandarinButton.setEnabled( true );
            m_PlayCantoneseButton.setEnabled( true );
            m_PlayEnglishButton.setEnabled( true );

            if( failed )
            {
                m_PlayerStatusLabel.setForeground( new Color( 153, 0, 0 ) );
                m_PlayerStatusLabel.setText( "Run failed. See log for details." );
            }
            else
            {
                m_PlayerStatusLabel.setForeground( new Color( 0, 102, 0 ) );
                m_PlayerStatusLabel.setText( "Opened teleprompter pages in your browser." );
            }
        }, primaryFileName, SLIDESHOW_FILENAME );

        worker.execute();
    }

    /** A folder under the teleprompt tree that directly holds lesson files; {@link #toString()} shows just its name for the tree's leaf nodes. */
    private static class LessonFolder
    {
        /**
         * dir is the lesson folder itself, and relativePath is relative to the teleprompt folder
         * using '/' separators; onPlayLesson computes the web path separately from dir.
         */
        final File    dir;
        final String  relativePath;
        /**
         * The flags are set at scan time and are not checked again when a lesson is played.
         */
        final boolean hasMandarin;
        final boolean hasCantonese;
        final boolean hasEnglish;

        LessonFolder( File dir, String relativePath, boolean hasMandarin, boolean hasCantonese, boolean hasEnglish )
        {
            this.dir = dir;
            this.relativePath = relativePath;
            this.hasMandarin = hasMandarin;
            this.hasCantonese = hasCantonese;
            this.hasEnglish = hasEnglish;
        }

        @Override
        public String toString()
        {
            // JTree shows a node's user object through toString, so leaves show just the folder
            // name while parent nodes show the path above it.
            return dir.getName();
        }
    }

    /**
     * Generates one lesson: annotation from the manuscript, then slide export. Stage
     * progress is published to the log area; the stage that failed (if any) is kept in
     * {@link #m_FailedStage} and reported to the status label in done(). Errors are
     * caught and logged rather than rethrown.
     */
    private class GenerateWorker
        extends SwingWorker<Void, String>
    {
        private final String m_DocxPath;
        private final String m_PptxPath;
        private final String m_OutputPath;
        /**
         * Set to the current stage's name before that stage starts and cleared only after both
         * stages succeed; done() runs after doInBackground returns and reads it.
         */
        private String       m_FailedStage;

        GenerateWorker( String docxPath, String pptxPath, String outputPath )
        {
            m_DocxPath = docxPath;
            m_PptxPath = pptxPath;
            m_OutputPath = outputPath;
        }

        @Override
        protected Void doInBackground()
        {
            try
            {
                // Setting the name before the stage means an exception inside it leaves this name
                // for the error line and for done().
                m_FailedStage = "manuscript annotation (Word doc)";
                publish( "Stage 1/2: generating Mandarin/Cantonese annotations from "
                    + new File( m_DocxPath ).getName() + "..." );
                // Calls generate, the same call CourseRebuildWorker uses for non-English pairs; no
                // English manuscript path is offered in this tab.
                new MandarinSpotManuscriptDriverGenerator().generate( m_DocxPath, m_OutputPath );
                publish( "Stage 1/2 complete." );

                m_FailedStage = "slide export (PowerPoint, requires PowerPoint installed)";
                publish( "Stage 2/2: exporting slides from " + new File( m_PptxPath ).getName() + "..." );
                // Each line of script output goes through publish, so it reaches the log in
                // batches on the event thread.
                runExportSlides( m_PptxPath, m_OutputPath, line -> publish( line ) );
                publish( "Stage 2/2 complete." );

                m_FailedStage = null;
                publish( "Done. Output written to " + m_OutputPath );
            }
            catch( Exception e )
            {
                // A null exception message shows as "null" in this line.
                publish( "ERROR during " + m_FailedStage + ": " + e.getMessage() );
            }

            // Exceptions are logged, not thrown, so done() relies only on m_FailedStage and never
            // calls get().
            return null;
        }

        @Override
        protected void process( List<String> chunks )
        {
            // Runs on the event thread with whatever lines were published since the previous call.
            for( String chunk : chunks )
            {
                appendLog( chunk );
            }
        }

        @Override
        protected void done()
        {
            // Turns the Run buttons back on as well as Generate, since onGenerate disabled all
            // three.
            m_GenerateButton.setEnabled( true );
            m_RunMandarinButton.setEnabled( true );
            m_RunCantoneseButton.setEnabled( true );

            if( m_FailedStage != null )
            {
                m_StatusLabel.setForeground( new Color( 153, 0, 0 ) );
                m_StatusLabel.setText( "Failed during " + m_FailedStage + ". See log for details." );
            }
            else
            {
                m_StatusLabel.setForeground( new Color( 0, 102, 0 ) );
                m_StatusLabel.setText( "Done. Output written to " + m_OutputPath );
            }
        }
    }

    /** Worker that opens the given page(s) in the browser once the portal is up, starting it first if necessary. */
    private class RunWorker
        extends SwingWorker<Void, String>
    {
        private final File          m_WebRoot;
        private final String        m_RelativeWebPath;
        /**
         * Opened in the given order, each as a separate browser launch.
         */
        private final String[]      m_FileNames;
        private final Consumer<String> m_LogSink;
        /**
         * Receives m_Failed on the event thread from done().
         */
        private final Consumer<Boolean> m_DoneHandler;
        /**
         * Set to true by every failure path below and read only by done().
         */
        private boolean             m_Failed;

        RunWorker( File webRoot, String relativeWebPath, Consumer<String> logSink,
            Consumer<Boolean> doneHandler, String... fileNames )
        {
            m_WebRoot = webRoot;
            m_RelativeWebPath = relativeWebPath;
            m_LogSink = logSink;
            m_DoneHandler = doneHandler;
            m_FileNames = fileNames;
        }

        @Override
        protected Void doInBackground()
        {
            try
            {
                // The canonical form makes different spellings of the same folder compare equal,
                // and the comparison below also ignores case.
                String requestedRoot = canonicalPathOrAbsolute( m_WebRoot );
                // Null when this app has never recorded a portal start; a running portal is then
                // reused whatever its web root.
                String activeRoot = m_Prefs.get( PORTAL_ACTIVE_WEBROOT_PREF, null );
                boolean running = isPortalRunning();

                // Restarts only when something is listening and the recorded web root differs from
                // the one requested.
                if( running && activeRoot != null && !activeRoot.equalsIgnoreCase( requestedRoot ) )
                {
                    publish( "Web root changed since the portal was last started -- restarting it..." );
                    // stopPortal ends whichever process listens on the port, not necessarily one
                    // started by this app.
                    stopPortal();

                    publish( "Waiting for the portal to stop..." );
                    if( !waitForPortalStop() )
                    {
                        m_Failed = true;
                        publish( "ERROR: could not stop the running portal on localhost:" + PORTAL_PORT + "." );
                        return null;
                    }

                    // Marked as not running so the start path below runs with the new web root.
                    running = false;
                }

                if( running )
                {
                    publish( "Portal already running on localhost:" + PORTAL_PORT + "." );
                }
                else
                {
                    publish( "Portal not responding on localhost:" + PORTAL_PORT + " -- starting it..." );
                    // startPortal returns once the launcher has been spawned; readiness is found
                    // by polling the port.
                    startPortal();

                    publish( "Waiting for portal to come up (up to " + PORTAL_START_TIMEOUT_SECONDS + "s)..." );
                    if( !waitForPortal() )
                    {
                        m_Failed = true;
                        publish( "ERROR: portal did not come up on localhost:" + PORTAL_PORT
                            + " within " + PORTAL_START_TIMEOUT_SECONDS + "s." );
                        return null;
                    }

                    publish( "Portal is up." );
                }

                // Recorded whenever the portal is up, whether it was started here or found already
                // running.
                m_Prefs.put( PORTAL_ACTIVE_WEBROOT_PREF, requestedRoot );

                // Launch the default browser executable directly with its new-window flag
                // rather than Desktop.browse(), which has no way to force a new window -- but
                // only for browsers known to have such a flag; anything else falls back to
                // Desktop.browse().
                String defaultBrowserExe = getDefaultBrowserExecutable();
                // A flag is found only for executables listed in newWindowFlagFor; any other
                // browser, or a failed lookup, leaves it null.
                String newWindowFlag = defaultBrowserExe == null ? null : newWindowFlagFor( defaultBrowserExe );

                for( String fileName : m_FileNames )
                {
                    String url = buildTelepromptUrl( m_RelativeWebPath, fileName );
                    publish( "Opening " + url + " in a new window" );

                    if( newWindowFlag != null )
                    {
                        // The browser is started and not waited on, so the loop moves straight to
                        // the next page.
                        new ProcessBuilder( defaultBrowserExe, newWindowFlag, url ).start();
                    }
                    else
                    {
                        // Desktop.browse hands the URL to the system's default handler, which
                        // decides how to show it.
                        Desktop.getDesktop().browse( new URI( url ) );
                    }
                }
            }
            catch( Exception e )
            {
                m_Failed = true;
                publish( "ERROR: " + e.getMessage() );
            }

            return null;
        }

        private String buildTelepromptUrl( String relativeWebPath, String fileName )
            throws Exception
        {
            // Built via URI so that spaces and other special characters in folder
            // names get %-escaped.
            String uriPath = "/web/" + relativeWebPath + "/" + fileName;
            // With the multi-argument URI constructor, a folder named "Lesson 3" appears as
            // "Lesson%203" in the URL.
            URI uri = new URI( "http", null, "localhost", PORTAL_PORT, uriPath, null, null );
            return uri.toString();
        }

        /**
         * Reads the default-browser executable from the registry, so it can be
         * launched directly with an explicit "new window" command-line flag (see
         * newWindowFlagFor()) instead of going through Desktop.browse(). Returns
         * null on any failure.
         */
        private String getDefaultBrowserExecutable()
        {
            try
            {
                // The ProgId is the current user's chosen handler for http links.
                String progId = queryRegistryValue(
                    "HKCU\\Software\\Microsoft\\Windows\\Shell\\Associations\\UrlAssociations\\http\\UserChoice",
                    "ProgId" );
                if( progId == null )
                {
                    return null;
                }

                // The default value of the handler's open command, typically an executable path
                // followed by arguments.
                String command = queryRegistryDefaultValue(
                    "HKCR\\" + progId + "\\shell\\open\\command" );
                if( command == null )
                {
                    return null;
                }

                String exePath;
                // A quoted command such as "C:\x\b.exe" -- "%1" yields C:\x\b.exe, while an
                // unquoted C:\x\b.exe %1 yields the text before the first space.
                if( command.startsWith( "\"" ) )
                {
                    int endQuote = command.indexOf( '"', 1 );
                    exePath = endQuote > 0 ? command.substring( 1, endQuote ) : command;
                }
                else
                {
                    int firstSpace = command.indexOf( ' ' );
                    exePath = firstSpace > 0 ? command.substring( 0, firstSpace ) : command;
                }

                // Returned only if the parsed path is an existing file, so a misparsed command
                // falls back to Desktop.browse.
                return new File( exePath ).isFile() ? exePath : null;
            }
            catch( Exception ex )
            {
                return null;
            }
        }

        /** Only for browsers whose new-window flag is known -- null means "fall back to Desktop.browse()". */
        private String newWindowFlagFor( String browserExePath )
        {
            // Only the lowercased file name is matched, so the install folder doesn't matter.
            String name = new File( browserExePath ).getName().toLowerCase();

            switch( name )
            {
                case "chrome.exe":
                case "msedge.exe":
                case "brave.exe":
                case "vivaldi.exe":
                case "opera.exe":
                    return "--new-window";

                case "firefox.exe":
                    return "-new-window";

                default:
                    return null;
            }
        }

        private String queryRegistryValue( String key, String valueName )
            throws Exception
        {
            // /v names the value to read, and the same name is the label runRegQuery looks for in
            // the output.
            return runRegQuery( new String[] { "reg", "query", key, "/v", valueName }, valueName );
        }

        private String queryRegistryDefaultValue( String key )
            throws Exception
        {
            // /ve reads the key's default value, which reg query prints under the "(Default)"
            // label.
            return runRegQuery( new String[] { "reg", "query", key, "/ve" }, "(Default)" );
        }

        private String runRegQuery( String[] args, String valueLabel )
            throws Exception
        {
            // Standard output is read to the end before waitFor; the exit code is not checked, so
            // a missing key just yields no matching line and null.
            Process process = new ProcessBuilder( args ).start();

            String output;
            try( BufferedReader reader = new BufferedReader( new InputStreamReader( process.getInputStream() ) ) )
            {
                StringBuilder buf = new StringBuilder();
                String line;
                while( (line = reader.readLine()) != null )
                {
                    buf.append( line ).append( '\n' );
                }
                output = buf.toString();
            }

            process.waitFor();

            // "reg query" output columns (name, type, value) are separated by runs of
            // spaces, so this splits on 2-or-more spaces and takes the last column as
            // the value.
            for( String line : output.split( "\n" ) )
            {
                String trimmed = line.trim();
                if( trimmed.startsWith( valueLabel ) )
                {
                    String[] cols = trimmed.split( "\\s{2,}" );
                    // For example, "ProgId    REG_SZ    SomeId" splits into three columns and the
                    // last, "SomeId", is returned; lines with fewer columns are passed over.
                    if( cols.length >= 3 )
                    {
                        return cols[ cols.length - 1 ].trim();
                    }
                }
            }

            return null;
        }

        /**
         * Launches the portal by delegating to the bundled runportal.bat via a detached
         * {@code cmd /c start}, passing the portal root, the deployspot root and the
         * java.exe of the running JVM as arguments.
         */
        private void startPortal()
            throws Exception
        {
            // m_WebRoot is expected to be the portal root's rsrc/web folder, so two
            // getParentFile() hops get back to the portal root itself.
            File portalRoot = m_WebRoot.getParentFile() == null ? null : m_WebRoot.getParentFile().getParentFile();
            // For example, web root C:\p\rsrc\web gives portal root C:\p; a web root with fewer
            // than two parent folders gives null and this error.
            if( portalRoot == null )
            {
                throw new Exception( "Cannot determine portal root from web root: " + m_WebRoot );
            }

            // The deployspot root sits beside the portal root, in the same parent folder.
            File deployspotRoot = new File( portalRoot.getParentFile(), "deployspot" );

            // Throws here when no bundled script is found, so startPortal needs the bundled
            // runportal.bat to launch anything.
            File runPortalBat = resolveBundledRunPortalScript();
            if( runPortalBat == null )
            {
                throw new Exception( "runportal.bat is not bundled with this app -- rebuild via buildtelepromptapp.bat, "
                    + "or start the portal yourself." );
            }

            // Passes the running JVM's own java.exe, found under java.home, as the script's third
            // argument.
            File javaExe = new File( new File( System.getProperty( "java.home" ) ), "bin\\java.exe" );

            // start treats its first quoted argument as the window title, so the empty title keeps
            // the batch file's path from being taken as one; cmd returns at once while the script
            // runs in its own window.
            ProcessBuilder pb = new ProcessBuilder( "cmd", "/c", "start", "",
                runPortalBat.getAbsolutePath(),
                portalRoot.getAbsolutePath(),
                deployspotRoot.getAbsolutePath(),
                javaExe.getAbsolutePath() );
            // The batch file runs with its own folder as the working directory.
            pb.directory( runPortalBat.getParentFile() );
            pb.start();
        }

        private boolean waitForPortal()
            throws InterruptedException
        {
            // Each pass can take up to the 800 ms connect timeout plus a one second sleep, so the
            // deadline is checked only between probes.
            long deadline = System.currentTimeMillis() + PORTAL_START_TIMEOUT_SECONDS * 1000L;

            while( System.currentTimeMillis() < deadline )
            {
                if( isPortalRunning() )
                {
                    return true;
                }

                Thread.sleep( 1000 );
            }

            // One last probe after the deadline, so a portal that came up during the final sleep
            // still counts as up.
            return isPortalRunning();
        }

        private boolean isPortalRunning()
        {
            try( Socket socket = new Socket() )
            {
                // Any accepted connection within 800 ms counts as running; the check does not
                // confirm that the listener is the portal.
                socket.connect( new InetSocketAddress( "localhost", PORTAL_PORT ), 800 );
                return true;
            }
            catch( Exception ex )
            {
                return false;
            }
        }

        private String canonicalPathOrAbsolute( File file )
        {
            try
            {
                // Used to record and compare web roots; if the canonical form can't be resolved,
                // the absolute path is used.
                return file.getCanonicalPath();
            }
            catch( Exception ex )
            {
                return file.getAbsolutePath();
            }
        }

        /**
         * Uses netstat to find, then taskkill to stop, whichever process is
         * listening on {@link #PORTAL_PORT} -- works regardless of how the
         * portal was originally started (by this app or by hand), since it keys
         * off the port itself rather than any launch-time handle.
         */
        private void stopPortal()
            throws Exception
        {
            String pid = findPidListeningOnPort( PORTAL_PORT );
            if( pid == null )
            {
                // No listener found means there is nothing to stop; waitForPortalStop then
                // confirms the port is free.
                return;
            }

            // /F forces the process to end; waitFor waits only for taskkill itself, not for the
            // port to close, which is why waitForPortalStop follows.
            new ProcessBuilder( "taskkill", "/F", "/PID", pid ).start().waitFor();
        }

        private String findPidListeningOnPort( int port )
            throws Exception
        {
            // Lists TCP endpoints with the owning process ID in the last column: protocol, local
            // address, foreign address, state and PID.
            Process process = new ProcessBuilder( "netstat", "-ano", "-p", "TCP" ).start();

            String pid = null;
            String portSuffix = ":" + port;

            try( BufferedReader reader = new BufferedReader( new InputStreamReader( process.getInputStream() ) ) )
            {
                String line;
                while( (line = reader.readLine()) != null )
                {
                    String trimmed = line.trim();

                    // Header and blank lines don't start with "TCP" and are skipped.
                    if( !trimmed.startsWith( "TCP" ) )
                    {
                        continue;
                    }

                    String[] cols = trimmed.split( "\\s+" );

                    if( cols.length >= 5
                        && cols[ 1 ].endsWith( portSuffix )
                        && "LISTENING".equalsIgnoreCase( cols[ 3 ] ) )
                    {
                        pid = cols[ 4 ];
                        // Only the first matching line is used, even when several listeners on the
                        // port are listed.
                        break;
                    }
                }
            }

            process.waitFor();
            return pid;
        }

        private boolean waitForPortalStop()
            throws InterruptedException
        {
            // Polls every half second, so a ten second limit allows about twenty probes.
            long deadline = System.currentTimeMillis() + PORTAL_STOP_TIMEOUT_SECONDS * 1000L;

            while( System.currentTimeMillis() < deadline )
            {
                if( !isPortalRunning() )
                {
                    return true;
                }

                Thread.sleep( 500 );
            }

            // One last probe after the deadline, matching waitForPortal.
            return !isPortalRunning();
        }

        @Override
        protected void process( List<String> chunks )
        {
            for( String chunk : chunks )
            {
                // Runs on the event thread and forwards each line to the caller's log method, so
                // the same worker serves both tabs.
                m_LogSink.accept( chunk );
            }
        }

        @Override
        protected void done()
        {
            // The handler always gets the final failed flag once doInBackground has returned.
            m_DoneHandler.accept( m_Failed );
        }

    }

    /**
     * Rebuilds lesson pairs for one course source folder. Normally scheduled: only lessons
     * whose source files changed since the last successful run. When constructed with an
     * explicit {@code explicitPairs} list instead, rebuilds exactly those pairs regardless of
     * modification time, and skips the timestamp update.
     */
    private class CourseRebuildWorker
        extends SwingWorker<Void, String>
    {
        private final File        m_SourceFolder;
        private final File        m_OutputFolder;
        /**
         * Null selects scheduled mode, which scans and filters by the marker; a list selects
         * explicit mode, which rebuilds that list as given.
         */
        private final List<LessonPair> m_ExplicitPairs;

        CourseRebuildWorker( File sourceFolder, File outputFolder )
        {
            this( sourceFolder, outputFolder, null );
        }

        CourseRebuildWorker( File sourceFolder, File outputFolder, List<LessonPair> explicitPairs )
        {
            m_SourceFolder = sourceFolder;
            m_OutputFolder = outputFolder;
            m_ExplicitPairs = explicitPairs;
        }

        @Override
        protected Void doInBackground()
        {
            // Taken before scanning, so files edited while the build runs are newer than the
            // stored marker and get picked up by the next scheduled run.
            long runStartMillis = System.currentTimeMillis();
            String courseName = m_SourceFolder.getName();
            publish( "Course: " + courseName );

            List<LessonPair> toBuild;

            if( m_ExplicitPairs != null )
            {
                toBuild = m_ExplicitPairs;
                publish( "Rebuilding " + toBuild.size() + " manually selected lesson(s)." );
            }
            else
            {
                long lastRunMillis = readLastRunTimestamp( m_SourceFolder );
                // Skip messages from this scan go to the builder log through publish.
                List<LessonPair> allPairs = scanCourseFolder( m_SourceFolder, this::publish );
                toBuild = filterStalePairs( allPairs, lastRunMillis );

                if( toBuild.isEmpty() )
                {
                    // Returns before the success branch, so the marker is not rewritten when
                    // nothing changed.
                    publish( "No changes since last build." );
                    return null;
                }
            }

            int succeeded = 0;
            int failed = 0;

            for( LessonPair pair : toBuild )
            {
                String label = pair.targetFolderName + " (" + (pair.isEnglish ? "English" : "Chinese") + ")";

                try
                {
                    publish( "Building " + label + "..." );

                    // For example, output D:\out and pair Lesson03_X give D:\out\Lesson03_X\,
                    // passed with its trailing separator to both the generator and the script.
                    File targetDir = new File( m_OutputFolder, pair.targetFolderName );
                    String outputDir = targetDir.getAbsolutePath() + File.separator;

                    MandarinSpotManuscriptDriverGenerator generator = new MandarinSpotManuscriptDriverGenerator();
                    // English pairs use generateEnglish and all other pairs use generate; the
                    // slide export step is the same for both.
                    if( pair.isEnglish )
                    {
                        generator.generateEnglish( pair.docx.getAbsolutePath(), outputDir );
                    }
                    else
                    {
                        generator.generate( pair.docx.getAbsolutePath(), outputDir );
                    }

                    // Runs only after the manuscript step succeeds; if that step throws, the
                    // pair's slides are not exported.
                    runExportSlides( pair.pptx.getAbsolutePath(), outputDir, this::publish );

                    publish( label + ": done." );
                    succeeded++;
                }
                catch( Exception e )
                {
                    publish( label + ": FAILED -- " + describeRebuildFailure( e ) );
                    // A failed pair is counted and the loop continues with the next one, so one
                    // bad lesson doesn't stop the course.
                    failed++;
                }
            }

            // Only scheduled runs move the marker; explicit runs leave it, so their lessons still
            // count as stale if they were stale before.
            boolean trackLastRun = m_ExplicitPairs == null;

            if( failed == 0 )
            {
                if( trackLastRun )
                {
                    // Only updated on full success, so a partially-failed run (e.g. a docx
                    // that was locked because it's open in Word) isn't mistaken for having
                    // been rebuilt -- the next scheduled run retries the changed pairs.
                    writeLastRunTimestamp( m_SourceFolder, runStartMillis );
                }
                publish( "Rebuilt " + succeeded + " lesson(s)." );
            }
            else
            {
                // For example, five pairs with one failure log "Rebuilt 4 of 5; 1 failed -- see
                // log, will retry next build." in scheduled mode.
                publish( "Rebuilt " + succeeded + " of " + toBuild.size() + "; " + failed +
                    " failed -- see log" + (trackLastRun ? ", will retry next build." : ".") );
            }

            return null;
        }

        @Override
        protected void process( List<String> chunks )
        {
            for( String chunk : chunks )
            {
                appendCourseLog( chunk );
            }
        }

        @Override
        protected void done()
        {
            // Runs on the event thread and clears the flag that blocks other builds; the status
            // shows "Idle." even after failures, which appear only in the log.
            m_CourseRebuildInProgress = false;
            m_CourseBuildButton.setEnabled( true );
            m_SelectFilesButton.setEnabled( true );
            m_CourseStatusLabel.setForeground( new Color( 0, 102, 0 ) );
            m_CourseStatusLabel.setText( "Idle." );
        }

        private String describeRebuildFailure( Exception e )
        {
            // A null message falls back to toString, which at least names the exception class.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();

            if( isFileLockError( e ) )
            {
                // The hint is added only when some message in the cause chain contains the lock
                // wording.
                message += " (the file may be open in Word/PowerPoint or still syncing in OneDrive -- "
                    + "close it and this lesson will be retried on the next build)";
            }

            return message;
        }

        /** Walks the cause chain rather than relying on the outermost message alone, since the "being used by another process" text may be nested inside a wrapper exception. */
        private boolean isFileLockError( Throwable t )
        {
            // Follows getCause until it returns null, checking each message in the chain.
            Throwable current = t;

            while( current != null )
            {
                String msg = current.getMessage();

                if( msg != null && msg.toLowerCase().contains( "being used by another process" ) )
                {
                    return true;
                }

                current = current.getCause();
            }

            return false;
        }

    }
}
