/*
 * Pulls plain text out of Office documents with Apache POI. The file method tries three OOXML
 * readers in turn (slides, then word-processing, then spreadsheet), ignores each failure and falls
 * through to the next. Each helper wraps the stream in a POI document model and closes the
 * extractor when it finishes. main instead lets ExtractorFactory choose an extractor from the
 * stream's content, appends that extractor's text according to its type, and collapses whitespace
 * before printing.
 */
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.POITextExtractor;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.hdgf.extractor.VisioTextExtractor;
import org.apache.poi.hpbf.extractor.PublisherTextExtractor;
import org.apache.poi.hslf.extractor.PowerPointExtractor;
import org.apache.poi.hsmf.extractor.OutlookTextExtactor;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hwpf.extractor.Word6Extractor;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xslf.extractor.XSLFPowerPointExtractor;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

class ExtractText {
    // Tries pptx, then docx, then xlsx; returns "" if none of them can read the file.
    public static String file(String path) {
        // Each attempt opens the path again because a failed parse may already have read from the
        // earlier stream. Try-with-resources closes every stream, including one whose parse threw.
        try (InputStream in = new FileInputStream(path)) {
            return ExtractText.pptx(in);
        } catch (Exception e) {
        }
        try (InputStream in = new FileInputStream(path)) {
            return ExtractText.docx(in);
        } catch (Exception e) {
        }
        try (InputStream in = new FileInputStream(path)) {
            return ExtractText.xlsx(in);
        } catch (Exception e) {
        }
        // This is also reached when the path cannot be opened, because the FileInputStream
        // constructor's exception is caught too.
        return "";
    }

    public static String pptx(final InputStream inputStream) throws Exception {
        try (XSLFPowerPointExtractor extractor = new XSLFPowerPointExtractor(new XMLSlideShow(inputStream))) {
            // Turning both flags on makes getText return slide text and notes text together.
            extractor.setSlidesByDefault(true);
            extractor.setNotesByDefault(true);
            return extractor.getText();
        }
    }

    public static String docx(final InputStream inputStream) throws Exception {
        try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(inputStream))) {
            return extractor.getText();
        }
    }

    public static String xlsx(final InputStream inputStream) throws Exception {
        try (XSSFExcelExtractor extractor = new XSSFExcelExtractor(new XSSFWorkbook(inputStream))) {
            return extractor.getText();
        }
    }

    // Reads the file named by the first argument, or stdin, and prints its text on one line.
    public static void main(final String[] args) {
        try {
            InputStream in = args.length < 1 ? System.in : new FileInputStream(args[0]);
            StringBuffer buffer = new StringBuffer();
            // The factory chooses the extractor by inspecting the stream's content, so a missing
            // or misleading file name does not affect the choice.
            POITextExtractor extractor = ExtractorFactory.createExtractor(in);
            // An extractor type missing from this chain leaves the buffer empty, so only a blank
            // line is printed.
            if (extractor instanceof ExcelExtractor) {
                buffer.append(((ExcelExtractor) extractor).getText());
            } else if (extractor instanceof XSSFExcelExtractor) {
                buffer.append(((XSSFExcelExtractor) extractor).getText());
            } else if (extractor instanceof Word6Extractor) {
                buffer.append(((Word6Extractor) extractor).getText());
            } else if (extractor instanceof WordExtractor) {
                buffer.append(((WordExtractor) extractor).getText());
            } else if (extractor instanceof XWPFWordExtractor) {
                buffer.append(((XWPFWordExtractor) extractor).getText());
            } else if (extractor instanceof PowerPointExtractor) {
                PowerPointExtractor pptExtractor = (PowerPointExtractor) extractor;
                // The binary slide extractor returns notes through a separate getNotes call, which
                // is appended after the slide text. The XSLF branch below gets the same result
                // through its flags.
                buffer.append(pptExtractor.getText());
                buffer.append(pptExtractor.getNotes());
            } else if (extractor instanceof XSLFPowerPointExtractor) {
                XSLFPowerPointExtractor pptxExtractor = (XSLFPowerPointExtractor) extractor;
                pptxExtractor.setSlidesByDefault(true);
                pptxExtractor.setNotesByDefault(true);
                buffer.append(pptxExtractor.getText());
            } else if (extractor instanceof VisioTextExtractor) {
                buffer.append(((VisioTextExtractor) extractor).getText());
            } else if (extractor instanceof PublisherTextExtractor) {
                buffer.append(((PublisherTextExtractor) extractor).getText());
            } else if (extractor instanceof OutlookTextExtactor) {
                buffer.append(((OutlookTextExtactor) extractor).getText());
            }
            // Every run of newlines, tabs, carriage returns and spaces becomes a single space, so
            // the output is one line. For example, "a\n\tb  c\r\n" prints as "a b c ".
            System.out.println(buffer.toString().replaceAll("[\n\t\r ]+", " "));
        } catch (Exception e) {
            // Checked failures from opening or parsing are rethrown unchecked, so a bad input ends
            // main with an exception.
            throw new RuntimeException(e);
        }
    }
}
