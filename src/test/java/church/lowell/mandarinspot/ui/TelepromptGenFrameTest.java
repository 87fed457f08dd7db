/*
 * Drives the real window through its Swing components, finding tabs, fields and buttons by their
 * visible text. Each test clears stored preferences and waits for a fresh frame from main. Helpers
 * work on the event thread through edt(). press waits for a button's handler, while click only
 * queues it, leaving the test thread free to answer a modal dialog through answer or waitFor.
 * Background builds and runs are awaited by polling the tab's log and labels until the expected
 * text appears and all buttons are enabled again. The portal is a server on localhost port 80;
 * stopPortal frees that port before each test and after all of them.
 */
package church.lowell.mandarinspot.ui;

import static church.lowell.mandarinspot.TestDocs.docx;
import static church.lowell.mandarinspot.TestDocs.pptx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's jobs, driven as a user does: fields filled, buttons pressed, dialogs answered. The
 * Windows programs it calls are the stand-ins in stubs/, first on the PATH the build gives the tests.
 */
class TelepromptGenFrameTest
{
    /**
     * field() matches labels with equals, so this text must match the window's exactly.
     */
    private static final String WEB_ROOT_LABEL = "Web root (portal's rsrc\\web):";
    private static final String OUTPUT_LABEL = "Output folder (under web root):";
    /**
     * The log line waitIdle expects once pages have been opened in the browser.
     */
    private static final String OPENED = "Opened teleprompter pages in your browser.";

    /**
     * An instance field, so every test gets a fresh folder holding its course, output and web-root
     * trees.
     */
    @TempDir
    File m_Dir;

    /**
     * Set by open() from the visible frames. Every helper reaches the window through it.
     */
    private TelepromptGenFrame m_Frame;

    @BeforeEach
    void open()
        throws Exception
    {
        // A portal left on port 80 would serve an earlier test's web root and suppress the
        // "starting it" message the run test expects.
        stopPortal();
        // Clearing the stored preferences keeps paths typed in an earlier test from being restored
        // into the new window.
        Preferences.userNodeForPackage( TelepromptGenFrame.class ).clear();
        // main returns before the window shows, so the loop polls all frames until a visible one
        // of this class exists.
        TelepromptGenFrame.main( new String[ 0 ] );
        waitFor( () ->
        {
            for( Frame frame : Frame.getFrames() )
            {
                if( frame instanceof TelepromptGenFrame && frame.isVisible() )
                {
                    // Frames from earlier tests were disposed and are no longer visible, so only
                    // this test's frame matches.
                    m_Frame = (TelepromptGenFrame)frame;
                }
            }
            return m_Frame != null;
        } );
    }

    @AfterEach
    void close()
        throws Exception
    {
        // The portal is left running here; the next open() or leaveNoPortal stops it.
        edt( () -> { m_Frame.dispose(); return null; } );
    }

    @AfterAll
    static void leaveNoPortal()
        throws Exception
    {
        // No server started by these tests is left listening on port 80 once they end.
        stopPortal();
    }

    // Single Lesson

    @Test
    void generateWritesThePagesAndTheSlides()
        throws Exception
    {
        Container single = tab( "Single Lesson" );
        File out = new File( m_Dir, "portal/rsrc/web/teleprompt/out" );

        // click rather than press because the handler shows a modal dialog, and press would block
        // the test thread waiting on it.
        click( button( single, "Generate" ) );
        // With all fields empty, the first message reports the three paths together.
        assertTrue( answer( "Cannot Generate" ).startsWith( "Please select the Word manuscript, PowerPoint file, and output folder." ) );

        // An existing file that is not a Word document, used to reach the validity check.
        File notes = new File( m_Dir, "notes.txt" );
        Files.writeString( notes.toPath(), "text" );
        type( single, "Word manuscript (.docx):", notes.getPath() );
        type( single, "PowerPoint slides (.pptx):", pptx( new File( m_Dir, "Lesson01_Hope_Slides.pptx" ), 3 ).getPath() );
        // The out folder does not exist yet; generating creates it, as the file checks below show.
        type( single, OUTPUT_LABEL, out.getPath() );
        click( button( single, "Generate" ) );
        assertTrue( answer( "Cannot Generate" ).startsWith( "The Word manuscript path is not a valid .docx file" ) );

        type( single, "Word manuscript (.docx):", docx( new File( m_Dir, "Lesson01_Hope.docx" ), "[Slide: 1]", "你好，世界。" ).getPath() );
        // press is enough now, because valid input starts the work in the background without a
        // dialog.
        press( button( single, "Generate" ) );
        waitIdle( single, "Done. Output written to " + out.getPath() );

        // Besides both annotation pages and the text copies, the stylesheets, scripts, config and
        // slideshow are written, plus one PNG per slide.
        for( String name : new String[] { "MandarinSpotAnnotation.html", "MandarinSpotAnnotation-Cant.html",
            "MandarinSpotAnnotation.txt", "Lesson01_Hope.txt", "mandarinspot.css", "mandarinspot-cant.css", "render.js",
            "render-cant.js", "config.js", "slideshow.html", "Slide1.png", "Slide2.png", "Slide3.png" } )
        {
            assertTrue( new File( out, name ).isFile(), name );
        }
        // A three-slide deck yields exactly Slide1 to Slide3.
        assertFalse( new File( out, "Slide4.png" ).exists() );
    }

    @Test
    void runOpensThePagesThroughThePortalAndRestartsItForAnotherWebRoot()
        throws Exception
    {
        Container single = tab( "Single Lesson" );
        // page() returns the folder, so first is ".../first/rsrc/web/teleprompt/out" and its
        // grandparent ".../first/rsrc/web" becomes the web root.
        File first = page( "first/rsrc/web/teleprompt/out", "MandarinSpotAnnotation.html", "first page" );
        page( "first/rsrc/web/teleprompt/out", "slideshow.html", "first slides" );

        type( single, WEB_ROOT_LABEL, first.getParentFile().getParent() );
        // m_Dir contains the web root rather than lying under it, so Run refuses it.
        type( single, OUTPUT_LABEL, m_Dir.getPath() );
        click( button( single, "Run Mandarin" ) );
        assertTrue( answer( "Cannot Run" ).startsWith( "The output folder must be located inside the web root" ) );

        type( single, OUTPUT_LABEL, first.getPath() );
        press( button( single, "Run Mandarin" ) );
        waitIdle( single, OPENED );
        // open() freed port 80, so this first run finds nothing there and starts the portal.
        assertTrue( text( single ).contains( "Portal not responding on localhost:80 -- starting it..." ) );
        // The URL is "/web/" followed by the output path below the web root. Fetching it proves
        // the portal serves this web root.
        assertEquals( "first page", get( opened( single, "out/MandarinSpotAnnotation.html" ) ) );
        assertEquals( "first slides", get( opened( single, "out/slideshow.html" ) ) );

        File second = page( "second/rsrc/web/teleprompt/out", "MandarinSpotAnnotation-Cant.html", "second page" );
        type( single, WEB_ROOT_LABEL, second.getParentFile().getParent() );
        type( single, OUTPUT_LABEL, second.getPath() );
        press( button( single, "Run Cantonese" ) );
        waitIdle( single, OPENED );
        // The portal is still running with the first web root, so pointing at a second one must
        // restart it rather than reuse it.
        assertTrue( text( single ).contains( "Web root changed since the portal was last started -- restarting it..." ) );
        // Served from the second tree, which shows the restart picked up the new web root.
        assertEquals( "second page", get( opened( single, "out/MandarinSpotAnnotation-Cant.html" ) ) );
    }

    @Test
    void outputBrowseStaysInsideTheWebRoot()
        throws Exception
    {
        Container single = tab( "Single Lesson" );
        File webRoot = new File( m_Dir, "portal/rsrc/web" );
        type( single, WEB_ROOT_LABEL, webRoot.getPath() );
        // The browse button for the output field is the first JButton after that field in
        // component order.
        click( after( single, field( single, OUTPUT_LABEL ), JButton.class ) );

        // The chooser sits inside a visible modal JDialog, where open() finds it.
        JFileChooser chooser = waitFor( () -> open( JFileChooser.class ) );
        // The chooser must start at the canonical web root and offer it as its only file-system
        // root, so browsing cannot leave it.
        File root = webRoot.getCanonicalFile();
        assertEquals( root, edt( chooser::getCurrentDirectory ) );
        assertArrayEquals( new File[] { root }, chooser.getFileSystemView().getRoots() );
        // Approving on the event thread closes the dialog. The field is updated afterwards, hence
        // the polling.
        edt( () -> { chooser.setSelectedFile( new File( root, "teleprompt" ) ); chooser.approveSelection(); return null; } );
        waitFor( () -> field( single, OUTPUT_LABEL ).getText().equals( new File( root, "teleprompt" ).getPath() ) );
    }

    // Lesson Builder

    @Test
    void buildNowBuildsEachChangedPairOnceAndSkipsTheRest()
        throws Exception
    {
        // Each lesson's output lands in out/<lesson name>.
        Container builder = builder( course() );
        // Only Lesson01_Hope and Eng_Lesson01_Hope have both a manuscript and slides with an
        // accepted name. The log lines below give the reasons for the other two.
        buildNow( builder, "Rebuilt 2 lesson(s)." );

        String log = text( builder );
        assertTrue( log.contains( "Skipped (missing Lesson02_Faith_Slides.pptx): Lesson02_Faith.docx" ), log );
        assertTrue( log.contains( "Skipped (unrecognized filename): Lesson3_Love.docx" ), log );
        assertTrue( log.contains( "Building Lesson01_Hope (Chinese)..." ) && log.contains( "Building Eng_Lesson01_Hope (English)..." ), log );
        File out = new File( m_Dir, "out" );
        for( String name : new String[] { "Lesson01_Hope/MandarinSpotAnnotation.html", "Lesson01_Hope/MandarinSpotAnnotation-Cant.html",
            "Lesson01_Hope/Slide2.png", "Eng_Lesson01_Hope/EnglishManuscript.html", "Eng_Lesson01_Hope/Slide1.png" } )
        {
            assertTrue( new File( out, name ).isFile(), name );
        }
        // A rejected lesson gets no output folder at all.
        assertFalse( new File( out, "Lesson3_Love" ).exists() );
        // The marker sits in the course folder, and its recorded time decides what counts as
        // changed at the next build.
        assertTrue( marker().isFile() );

        // Nothing changed after the marker, so the second build does no work.
        buildNow( builder, "No changes since last build." );
    }

    @Test
    void theLastBuildMarkerDecidesWhatIsRebuilt()
        throws Exception
    {
        File course = course();
        Container builder = builder( course );
        buildNow( builder, "Rebuilt 2 lesson(s)." );

        // Moving one file a minute past the marker makes only its lesson newer than the last
        // build.
        new File( course, "Eng_Lesson01_Hope.pptx" ).setLastModified( System.currentTimeMillis() + 60_000 );
        // The log keeps earlier builds' lines, so it is cleared before checking what this build
        // wrote.
        press( button( builder, "Clear Log" ) );
        buildNow( builder, "Rebuilt 1 lesson(s)." );
        assertTrue( text( builder ).contains( "Building Eng_Lesson01_Hope (English)..." ) );
        assertFalse( text( builder ).contains( "Building Lesson01_Hope (Chinese)..." ) );

        // A marker that cannot be read as a time counts as no previous build, so every lesson is
        // rebuilt.
        Files.writeString( marker().toPath(), "not a time" );
        press( button( builder, "Clear Log" ) );
        buildNow( builder, "Rebuilt 2 lesson(s)." );
    }

    @Test
    void aFailingLessonIsLoggedWhileTheOthersAreBuilt()
        throws Exception
    {
        File course = course();
        // Named like a lesson but not a Word file, so its build fails after it is recognized.
        Files.writeString( new File( course, "Lesson04_Broken.docx" ).toPath(), "not a Word file" );
        pptx( new File( course, "Lesson04_Broken_Slides.pptx" ), 1 );
        Container builder = builder( course );
        // Three lessons are attempted and two built; the failure does not stop the others.
        buildNow( builder, "Rebuilt 2 of 3; 1 failed -- see log, will retry next build." );

        assertTrue( text( builder ).contains( "Lesson04_Broken (Chinese): FAILED -- " ) );
        assertTrue( new File( m_Dir, "out/Lesson01_Hope/Slide2.png" ).isFile() );
        // A build with a failure writes no marker, so the next build retries everything still
        // changed.
        assertFalse( marker().exists() );
    }

    @Test
    void watchingBuildsAtOnceUntilUnticked()
        throws Exception
    {
        Container builder = builder( course() );
        // The check box and the interval field share a row. button() finds the box by its text,
        // and field() finds the text field after it.
        JCheckBox watch = button( builder, "Watch for changes, every" );
        // Ticking starts a build at once rather than after the first interval.
        press( watch );
        waitIdle( builder, "Rebuilt 2 lesson(s)." );
        assertTrue( text( builder ).contains( "for changes every 1 min." ) );
        // The interval field is locked while watching and unlocked once watching stops.
        assertFalse( field( builder, "Watch for changes, every" ).isEnabled() );

        // Unticking shows no dialog, so press is enough.
        press( watch );
        assertTrue( text( builder ).contains( "Watching stopped." ) );
        assertTrue( field( builder, "Watch for changes, every" ).isEnabled() );
    }

    @Test
    void watchIntervalMustBeAWholeNumberFromOne()
        throws Exception
    {
        Container builder = builder( course() );
        JCheckBox watch = button( builder, "Watch for changes, every" );
        for( String interval : new String[] { "0", "two" } )
        {
            // Both zero and a non-number are refused.
            type( builder, "Watch for changes, every", interval );
            // click, since a modal dialog follows. After OK the box must be unticked again.
            click( watch );
            assertEquals( "Please enter a whole number of minutes (1 or more).", answer( "Cannot Watch" ) );
            assertFalse( edt( watch::isSelected ) );
        }
    }

    @Test
    void selectFilesRebuildsExactlyTheTickedLessons()
        throws Exception
    {
        Container builder = builder( course() );
        // The dialog is modal, so click queues the press and the dialog is then found by its
        // title.
        click( button( builder, "Select Files to Rebuild..." ) );
        JDialog dialog = waitFor( () -> dialog( "Select Lessons to Rebuild" ) );
        List<JCheckBox> boxes = all( dialog, JCheckBox.class );
        // The last check box is the force option; the rest are one per recognized pair.
        JCheckBox force = boxes.remove( boxes.size() - 1 );
        assertEquals( 2, boxes.size() );
        // No build has run yet, so both pairs start ticked and labelled as modified.
        assertTrue( boxes.stream().allMatch( b -> b.isSelected() && b.getText().endsWith( "-- modified since last build" ) ) );

        press( button( dialog, "Select None" ) );
        click( button( dialog, "Rebuild" ) );
        assertEquals( "Select at least one lesson to rebuild.", answer( "Nothing Selected" ) );
        // The refusal leaves the dialog open for another choice.
        assertTrue( dialog.isVisible() );

        // Force ticks every lesson and locks the boxes. Pressing it again unlocks them so Select
        // None can clear them.
        press( force );
        assertTrue( boxes.stream().allMatch( b -> b.isSelected() && !b.isEnabled() ) );
        press( force );
        press( button( dialog, "Select None" ) );
        press( boxes.stream().filter( b -> b.getText().startsWith( "Eng_Lesson01_Hope (English)" ) ).findFirst().get() );
        click( button( dialog, "Rebuild" ) );
        waitIdle( builder, "Rebuilt 1 lesson(s)." );

        assertTrue( text( builder ).contains( "Rebuilding 1 manually selected lesson(s)." ) );
        assertTrue( new File( m_Dir, "out/Eng_Lesson01_Hope/EnglishManuscript.html" ).isFile() );
        // Unticked lessons are not built, and a manual rebuild leaves no marker.
        assertFalse( new File( m_Dir, "out/Lesson01_Hope" ).exists() );
        assertFalse( marker().exists() );

        // A watch tick starts a build while the dialog is open; the manuscript it reads is a pipe
        // that holds the build until the test opens it for writing.
        File held = new File( m_Dir, "course/Lesson05_Held.docx" );
        // A named pipe opened for reading blocks until a writer opens it, so the build that reads
        // this manuscript stalls there.
        assertEquals( 0, new ProcessBuilder( "mkfifo", held.getPath() ).start().waitFor() );
        pptx( new File( m_Dir, "course/Lesson05_Held_Slides.pptx" ), 1 );
        click( button( builder, "Select Files to Rebuild..." ) );
        JDialog open = waitFor( () -> dialog( "Select Lessons to Rebuild" ) );
        // Ticking watch starts a build at once, behind the dialog that is still open.
        press( button( builder, "Watch for changes, every" ) );
        // Waits until that build is stuck on the pipe.
        waitFor( () -> text( builder ).contains( "Building Lesson05_Held (Chinese)..." ) );
        click( button( open, "Rebuild" ) );
        // A rebuild from the dialog is refused while the watch build runs, and the dialog stays
        // open for later.
        assertEquals( "A build is already in progress.", answer( "Cannot Rebuild" ) );
        assertTrue( open.isVisible() );
        // Opening and closing the pipe for writing gives the reader an empty stream, so
        // Lesson05_Held fails and the build ends with one failure.
        new FileOutputStream( held ).close();
        waitIdle( builder, "Rebuilt 2 of 3; 1 failed" );
        // Stops watching so no later tick starts a build while the frame is disposed.
        press( button( builder, "Watch for changes, every" ) );
        press( button( open, "Cancel" ) );
    }

    @Test
    void clearLogEmptiesTheBuilderLog()
        throws Exception
    {
        Container builder = builder( course() );
        buildNow( builder, "Rebuilt 2 lesson(s)." );
        press( button( builder, "Clear Log" ) );
        // The builder tab's only text area is its log.
        assertEquals( "", edt( () -> all( builder, JTextArea.class ).get( 0 ).getText() ) );
    }

    // Lesson Player

    @Test
    void refreshListsTheLessonFoldersUnderTeleprompt()
        throws Exception
    {
        Container player = tab( "Lesson Player" );
        File webRoot = new File( m_Dir, "player/rsrc/web" );
        type( player, WEB_ROOT_LABEL, webRoot.getPath() );
        press( button( player, "Refresh Lessons" ) );
        // A missing teleprompt folder is shown in a status label. label() returns null until the
        // label appears, which waitFor treats as not yet.
        JLabel status = waitFor( () -> label( player, "No \"teleprompt\" folder under web root" ) );
        assertEquals( new Color( 153, 0, 0 ), status.getForeground() );

        lessons();
        // A folder without lesson pages is not listed as a lesson.
        new File( webRoot, "teleprompt/CourseA/Empty" ).mkdirs();
        // A page one level below a lesson folder does not make another lesson, so the count stays
        // at two.
        page( "player/rsrc/web/teleprompt/CourseA/Lesson01_Hope/Nested", "EnglishManuscript.html", "nested" );
        press( button( player, "Refresh Lessons" ) );
        assertTrue( text( player ).contains( "Found 2 lesson(s)." ) );
        JTree tree = all( player, JTree.class ).get( 0 );
        // Only the course and its two lessons appear, in name order; Empty and Nested are absent.
        assertEquals( List.of( "CourseA", "Eng_Lesson01_Hope", "Lesson01_Hope" ), edt( () -> rows( tree ) ) );
    }

    @Test
    void playShowsTheButtonsForThePagesThereAreAndOpensTheChosenOne()
        throws Exception
    {
        Container player = tab( "Lesson Player" );
        lessons();
        type( player, WEB_ROOT_LABEL, new File( m_Dir, "player/rsrc/web" ).getPath() );
        press( button( player, "Refresh Lessons" ) );
        JTree tree = all( player, JTree.class ).get( 0 );

        // A course row shows no play buttons.
        assertEquals( "", select( tree, player, "CourseA" ) );
        assertEquals( "Play English", select( tree, player, "Eng_Lesson01_Hope" ) );
        // Only the buttons for pages present in the selected folder are shown.
        assertEquals( "Play Mandarin Play Cantonese", select( tree, player, "Lesson01_Hope" ) );

        press( button( player, "Play Cantonese" ) );
        waitIdle( player, OPENED );
        assertEquals( "Cantonese page", get( opened( player, "CourseA/Lesson01_Hope/MandarinSpotAnnotation-Cant.html" ) ) );
        // Playing also opens the slideshow from the same lesson folder.
        assertEquals( "slides", get( opened( player, "CourseA/Lesson01_Hope/slideshow.html" ) ) );
    }

    // Input

    private static void buildNow( Container builder, String expected )
        throws Exception
    {
        // The build runs in the background; press returns once it has started.
        press( button( builder, "Build Now" ) );
        waitIdle( builder, expected );
    }

    /** A course folder: a Chinese and an English pair, a lesson without slides and an unrecognized name. */
    private File course()
        throws Exception
    {
        File course = new File( m_Dir, "course" );
        course.mkdirs();
        docx( new File( course, "Lesson01_Hope.docx" ), "[Slide: 1]", "你好。", "[Slide: 2]", "世界。" );
        // Chinese slides are named "<lesson>_Slides.pptx", while the English pair's slides take
        // the manuscript's base name.
        pptx( new File( course, "Lesson01_Hope_Slides.pptx" ), 2 );
        docx( new File( course, "Eng_Lesson01_Hope.docx" ), "[Slide: 1]", "Hello." );
        pptx( new File( course, "Eng_Lesson01_Hope.pptx" ), 1 );
        docx( new File( course, "Lesson02_Faith.docx" ), "信心。" );
        docx( new File( course, "Lesson3_Love.docx" ), "愛。" );
        pptx( new File( course, "Lesson3_Love.pptx" ), 1 );
        return course;
    }

    private File marker()
    {
        // Kept in the course folder itself, which tests check for and overwrite directly.
        return new File( m_Dir, "course/.telepromptbuild-lastrun" );
    }

    private Container builder( File course )
        throws Exception
    {
        Container builder = tab( "Lesson Builder" );
        type( builder, "Course source folder:", course.getPath() );
        // The output folder lies outside the course folder, so written lessons are never seen as
        // course files.
        type( builder, "Output directory:", new File( m_Dir, "out" ).getPath() );
        return builder;
    }

    /** Generated lessons under the player's web root: one Mandarin and Cantonese, one English. */
    private void lessons()
        throws Exception
    {
        String lesson = "player/rsrc/web/teleprompt/CourseA/Lesson01_Hope";
        page( lesson, "MandarinSpotAnnotation.html", "Mandarin page" );
        page( lesson, "MandarinSpotAnnotation-Cant.html", "Cantonese page" );
        page( lesson, "slideshow.html", "slides" );
        page( "player/rsrc/web/teleprompt/CourseA/Eng_Lesson01_Hope", "EnglishManuscript.html", "English page" );
    }

    /**
     * Returns the folder, not the file, so callers can derive the web root from it.
     */
    private File page( String folder, String name, String content )
        throws Exception
    {
        File dir = new File( m_Dir, folder );
        dir.mkdirs();
        Files.writeString( new File( dir, name ).toPath(), content );
        return dir;
    }

    // The window

    private Container tab( String title )
        throws Exception
    {
        // The frame holds one tabbed pane, and each tab is looked up by its title.
        JTabbedPane tabs = all( m_Frame.getContentPane(), JTabbedPane.class ).get( 0 );
        return edt( () -> (Container)tabs.getComponentAt( tabs.indexOfTab( title ) ) );
    }

    /**
     * Depth-first in component order, also descending into matching containers, so order follows
     * the window's layout.
     */
    private static <T extends Component> List<T> all( Container container, Class<T> type )
    {
        List<T> found = new ArrayList<>();
        for( Component child : container.getComponents() )
        {
            if( type.isInstance( child ) )
            {
                found.add( type.cast( child ) );
            }
            if( child instanceof Container )
            {
                found.addAll( all( (Container)child, type ) );
            }
        }
        return found;
    }

    private static <T extends Component> T after( Container container, Component anchor, Class<T> type )
    {
        List<Component> components = all( container, Component.class );
        // The search starts at the anchor itself. field() anchors are labels or buttons, so the
        // anchor is never the text field returned.
        return components.subList( components.indexOf( anchor ), components.size() ).stream()
            .filter( type::isInstance ).map( type::cast ).findFirst().get();
    }

    /** The text field on the row that the label or check box with this text starts. */
    private static JTextField field( Container container, String text )
    {
        // Either a label or a button's text can anchor the row, and the first match in component
        // order wins.
        Component anchor = all( container, Component.class ).stream()
            .filter( c -> c instanceof JLabel && text.equals( ((JLabel)c).getText() )
                || c instanceof AbstractButton && text.equals( ((AbstractButton)c).getText() ) )
            .findFirst().get();
        return after( container, anchor, JTextField.class );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends AbstractButton> T button( Container container, String text )
    {
        // The unchecked cast lets callers assign the result straight to JButton or JCheckBox.
        return (T)all( container, AbstractButton.class ).stream().filter( b -> text.equals( b.getText() ) ).findFirst().get();
    }

    private static JLabel label( Container container, String start )
    {
        // Null when absent, so waitFor can poll for the label.
        return all( container, JLabel.class ).stream().filter( l -> l.getText().startsWith( start ) ).findFirst().orElse( null );
    }

    private static String text( Container container )
        throws Exception
    {
        return edt( () ->
        {
            StringBuilder text = new StringBuilder();
            // Labels first, then text areas, one per line, so status text and log lines are
            // searched together.
            all( container, JLabel.class ).forEach( l -> text.append( l.getText() ).append( '\n' ) );
            all( container, JTextArea.class ).forEach( a -> text.append( a.getText() ).append( '\n' ) );
            return text.toString();
        } );
    }

    private static List<String> rows( JTree tree )
    {
        List<String> rows = new ArrayList<>();
        for( int i = 0; i < tree.getRowCount(); i++ )
        {
            // The last path component is the row's own node name.
            rows.add( tree.getPathForRow( i ).getLastPathComponent().toString() );
        }
        return rows;
    }

    /** Selects the tree row with this name and returns the play buttons then shown. */
    private static String select( JTree tree, Container player, String row )
        throws Exception
    {
        return edt( () ->
        {
            // Run on the event thread so the selection listener has updated the buttons before
            // they are read in the same call.
            tree.setSelectionRow( rows( tree ).indexOf( row ) );
            StringBuilder shown = new StringBuilder();
            // Only visible Play buttons, joined by single spaces, or an empty string when none
            // show.
            all( player, JButton.class ).stream().filter( b -> b.getText().startsWith( "Play" ) && b.isVisible() )
                .forEach( b -> shown.append( shown.length() > 0 ? " " : "" ).append( b.getText() ) );
            return shown.toString();
        } );
    }

    private static void type( Container container, String label, String text )
        throws Exception
    {
        edt( () -> { field( container, label ).setText( text ); return null; } );
    }

    /** Presses a button that opens no dialog, and returns once its handler has run. */
    private static void press( AbstractButton button )
        throws Exception
    {
        edt( () -> { button.doClick(); return null; } );
    }

    /** Presses a button whose handler may wait on a modal dialog. */
    private static void click( AbstractButton button )
    {
        // invokeLater returns at once, leaving the test thread free while the handler waits on its
        // dialog.
        SwingUtilities.invokeLater( button::doClick );
    }

    private static JDialog dialog( String title )
    {
        for( Window window : Window.getWindows() )
        {
            // Only visible dialogs count, so one already closed is skipped.
            if( window instanceof JDialog && window.isVisible() && title.equals( ((JDialog)window).getTitle() ) )
            {
                return (JDialog)window;
            }
        }
        return null;
    }

    private static <T extends Component> T open( Class<T> type )
    {
        for( Window window : Window.getWindows() )
        {
            if( window instanceof JDialog && window.isVisible() && !all( (JDialog)window, type ).isEmpty() )
            {
                return all( (JDialog)window, type ).get( 0 );
            }
        }
        return null;
    }

    /** Waits for the message dialog with this title, presses its OK, and returns its message. */
    private static String answer( String title )
        throws Exception
    {
        JDialog dialog = waitFor( () -> dialog( title ) );
        // The message is read on the event thread. The test then waits for the dialog to close, so
        // a later lookup cannot find it again.
        String message = edt( () -> String.valueOf( all( dialog, JOptionPane.class ).get( 0 ).getMessage() ) );
        press( button( dialog, "OK" ) );
        waitFor( () -> !dialog.isVisible() );
        return message;
    }

    /** Waits until the tab shows the text and its buttons are enabled again, the run being over. */
    private static void waitIdle( Container tab, String text )
        throws Exception
    {
        // Both conditions are needed: the text can appear before the run has re-enabled its
        // buttons.
        waitFor( () -> edt( () -> all( tab, JButton.class ).stream().allMatch( Component::isEnabled ) )
            && text( tab ).contains( text ) );
    }

    private static <T> T waitFor( Callable<T> condition )
        throws Exception
    {
        // Polls every 100 ms for at most two minutes.
        long deadline = System.currentTimeMillis() + 120_000;
        while( System.currentTimeMillis() < deadline )
        {
            T value = condition.call();
            // Null and false both mean not yet. Any other value ends the wait and is returned, so
            // the same helper waits for a component or for a condition.
            if( value != null && !Boolean.FALSE.equals( value ) )
            {
                return value;
            }
            Thread.sleep( 100 );
        }
        fail( "Timed out" );
        // Never reached, since fail throws.
        return null;
    }

    private static <T> T edt( Callable<T> call )
        throws Exception
    {
        // A list holds the result because the lambda can only write into an effectively final
        // holder.
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait( () ->
        {
            try
            {
                result.add( call.call() );
            }
            catch( Exception e )
            {
                // Wrapped so the checked exception can leave the Runnable; invokeAndWait then
                // rethrows it on the test thread inside an InvocationTargetException.
                throw new RuntimeException( e );
            }
        } );
        return result.get( 0 );
    }

    // The portal

    /** The address that the log says was opened for this page. */
    private static String opened( Container tab, String page )
        throws Exception
    {
        // The portal listens on port 80 and serves the web root under the "/web/" prefix.
        String url = "http://localhost:80/web/teleprompt/" + page;
        // The page must have been logged as opened; callers then fetch the URL to check what the
        // portal serves.
        assertTrue( text( tab ).contains( "Opening " + url + " in a new window" ), text( tab ) );
        return url;
    }

    private static String get( String url )
        throws Exception
    {
        try( InputStream in = new URL( url ).openStream() )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    private static void stopPortal()
        throws Exception
    {
        // ss lists the listening TCP sockets on port 80 with their owning processes and no header
        // line; the pid values are taken from its output.
        Process ss = new ProcessBuilder( "ss", "-ltnpH", "sport = :80" ).start();
        Matcher pid = Pattern.compile( "pid=(\\d+)" ).matcher( new String( ss.getInputStream().readAllBytes() ) );
        while( pid.find() )
        {
            // Each owner is killed hard. A pid that has already exited is skipped.
            ProcessHandle.of( Long.parseLong( pid.group( 1 ) ) ).ifPresent( ProcessHandle::destroyForcibly );
        }
        // Polls until a connection to port 80 is refused, so the next step starts with the port
        // free.
        waitFor( () ->
        {
            try( Socket socket = new Socket() )
            {
                socket.connect( new InetSocketAddress( "localhost", 80 ), 500 );
                // A connection means something still listens, so the wait goes on.
                return false;
            }
            catch( Exception closed )
            {
                return true;
            }
        } );
    }
}
