/*
 * Tests ExtractText by building small Office files with Apache POI in a temporary folder and
 * checking the text it returns. Each builder writes through the shared write helper. The run
 * helper captures what main prints, and main's expected output joins paragraphs, cells and tabs
 * into one space-separated line. Called directly, file keeps line breaks and tabs, and returns an
 * empty string for the binary .xls workbook.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.management.UnixOperatingSystemMXBean;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractTextTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Runs ExtractText.main as a user would and returns what it printed.
    private String run(String... args) throws Exception {
        // Keeps the real stdout so the finally block can put it back even when main throws;
        // otherwise later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 mean every byte is in the buffer by the time it is decoded below
        // with the same charset.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            ExtractText.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Two paragraphs, the second holding a tab, so the tests can see how paragraph breaks and tabs
     * are rendered.
     */
    private File docx() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        doc.createParagraph().createRun().setText("Quarterly report");
        doc.createParagraph().createRun().setText("Sales\trose");
        return write("report.docx", doc::write);
    }

    private File xlsx() throws Exception {
        return write("prices.xlsx", workbook(new XSSFWorkbook())::write);
    }

    private File xls() throws Exception {
        // Same sheet contents as the .xlsx, so both formats can be held to the same expected main
        // output.
        return write("ledger.xls", workbook(new HSSFWorkbook())::write);
    }

    private File pptx() throws Exception {
        XMLSlideShow ppt = new XMLSlideShow();
        XSLFSlide slide = ppt.createSlide();
        slide.createTextBox().setText("Roadmap");
        ppt.getNotesSlide(slide).createTextBox().setText("Speak slowly");
        return write("roadmap.pptx", ppt::write);
    }

    /**
     * Builds sheet "Prices" with row 0 holding text "Apple" in the first cell and the number 1.25
     * in the second.
     */
    private Workbook workbook(Workbook workbook) {
        workbook.createSheet("Prices").createRow(0).createCell(0).setCellValue("Apple");
        workbook.getSheet("Prices").getRow(0).createCell(1).setCellValue(1.25);
        return workbook;
    }

    /**
     * Lets doc::write, ppt::write and msg::writeFilesystem share one signature that may throw any
     * checked exception.
     */
    private interface Writer {
        void write(OutputStream out) throws Exception;
    }

    private File write(String name, Writer writer) throws Exception {
        // The file lives in the rule's folder, which is removed after each test;
        // try-with-resources closes the stream before the path is handed to the extractor.
        File file = folder.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            writer.write(out);
        }
        return file;
    }

    @Test
    public void wordPrintsParagraphsOnOneLine() throws Exception {
        // Each paragraph break and the tab become one space, leaving a trailing space before the
        // final newline.
        assertEquals("Quarterly report Sales rose \n", run(docx().getPath()));
    }

    @Test
    public void excelPrintsSheetNamesAndCells() throws Exception {
        assertEquals("Prices Apple 1.25 \n", run(xlsx().getPath()));
        assertEquals("Prices Apple 1.25 \n", run(xls().getPath()));
    }

    @Test
    public void powerPointPrintsSlidesThenNotes() throws Exception {
        // A new notes slide also holds the notes master's placeholders (date, page number).
        assertTrue(run(pptx().getPath()).matches("Roadmap .*Speak slowly .*\n"));
        // Exercises the binary .ppt format with a single title and no notes.
        HSLFSlideShow ppt = new HSLFSlideShow();
        ppt.createSlide().addTitle().setText("Budget review");
        assertEquals("Budget review \n", run(write("budget.ppt", ppt::write).getPath()));
    }

    @Test
    public void outlookPrintsSubjectAndBody() throws Exception {
        POIFSFileSystem msg = new POIFSFileSystem();
        // Subject and body go into named streams as UTF-16LE bytes; the expected output labels the
        // subject and puts the body after it.
        msg.createDocument(utf16("Lunch on Friday"), "__substg1.0_0037001F");
        msg.createDocument(utf16("Meet at noon"), "__substg1.0_1000001F");
        assertEquals("Subject: Lunch on Friday Meet at noon \n", run(write("lunch.msg", msg::writeFilesystem).getPath()));
    }

    private InputStream utf16(String text) {
        // UTF_16LE writes no byte-order mark, so the stream holds only the characters' bytes.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_16LE));
    }

    @Test
    public void noArgumentReadsStandardInput() throws Exception {
        InputStream in = System.in;
        // With no arguments, main must read the document bytes from this stream.
        System.setIn(new FileInputStream(docx()));
        try {
            assertEquals("Quarterly report Sales rose \n", run());
        } finally {
            System.setIn(in);
        }
    }

    @Test
    public void plainTextOrMissingFileFails() throws Exception {
        File text = folder.newFile("plain.txt");
        Files.write(text.toPath(), "just text".getBytes(StandardCharsets.UTF_8));
        // Plain text is not an Office format and the missing path cannot be opened; either way
        // main must throw.
        assertThrows(RuntimeException.class, () -> run(text.getPath()));
        assertThrows(RuntimeException.class, () -> run(new File(folder.getRoot(), "missing.docx").getPath()));
    }

    @Test
    public void fileKeepsLineBreaksForOoxmlOnly() throws Exception {
        assertEquals("Quarterly report\nSales\trose\n", ExtractText.file(docx().getPath()));
        assertEquals("Prices\nApple\t1.25\n", ExtractText.file(xlsx().getPath()));
        // (?s) lets the dots span the extra lines from the notes placeholders.
        assertTrue(ExtractText.file(pptx().getPath()).matches("(?s)Roadmap\n.*\nSpeak slowly\n.*"));
        String xls = xls().getPath();
        assertEquals("", ExtractText.file(xls));
        // Each failed attempt closes the file it opened.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The first call above already ran once, so the count taken here is compared after a
        // second identical call.
        long open = os.getOpenFileDescriptorCount();
        ExtractText.file(xls);
        assertEquals(open, os.getOpenFileDescriptorCount());
    }
}
