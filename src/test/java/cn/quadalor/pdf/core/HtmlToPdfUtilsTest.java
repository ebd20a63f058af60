/*
 * Exercises template filling, HTML-to-PDF rendering, font choice, table-of-contents insertion and
 * PDF merging, checking each result by extracting text per page with PDFBox. The pages helpers
 * load a PDF, collect one trimmed string per page and then delete the file, so each generated PDF
 * can be read once. html builds small test documents in which every forced page break starts a new
 * page.
 */
package cn.quadalor.pdf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quadalor.pdf.PdfApplication;
import cn.quadalor.pdf.utils.PathFinder;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = PdfApplication.class)
public class HtmlToPdfUtilsTest {

    /**
     * Three headings, each on its own page, with bookmarks nesting 第一节 under 第一章; the bookmarks
     * feed the contents page.
     */
    static final String CHAPTERS = "<html><head><bookmarks><bookmark name=\"第一章\" href=\"#a\">"
            + "<bookmark name=\"第一节\" href=\"#b\"/></bookmark><bookmark name=\"第二章\" href=\"#c\"/></bookmarks></head>"
            + "<body style=\"font-family: cjk\"><h1 id=\"a\">正文一</h1><h2 id=\"b\" style=\"page-break-before: always\">正文二</h2>"
            + "<h1 id=\"c\" style=\"page-break-before: always\">正文三</h1></body></html>";

    @Autowired
    HtmlToPdfUtils utils;

    /**
     * 每页文本, 读完删除文件
     */
    public static List<String> pages(File pdf) throws IOException {
        return pages(pdf, new PDFTextStripper());
    }

    /**
     * One stripper is reused by moving its start and end page to each page in turn, so an
     * overriding subclass sees every page.
     */
    static List<String> pages(File pdf, PDFTextStripper stripper) throws IOException {
        List<String> result = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(pdf)) {
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                result.add(stripper.getText(document).trim());
            }
        }
        // The file is deleted only after the try block has closed the document.
        FileUtil.del(pdf);
        return result;
    }

    /**
     * Example: html("f", "A", "B") yields two paragraphs with the second forced onto a new page,
     * so the PDF has two pages.
     */
    static String html(String family, String... pages) {
        return "<html><body style=\"font-family: " + family + "\"><p>"
                + String.join("</p><p style=\"page-break-before: always\">", pages) + "</p></body></html>";
    }

    @Test
    void fillTemplateFromJson() {
        String json = "{\"titles\": [{\"titleName\": \"第一章\", \"titlePage\": 3, \"titleChildren\": []}]}";
        String html = utils.fillTemplate("template_index.html", json);
        assertTrue(html.contains("<span>第一章</span><span class=\"page\">3</span>"), html);
        // Filling from the JSON string and from the parsed JSONObject must give identical HTML.
        assertEquals(html, utils.fillTemplate("template_index.html", JSONObject.parseObject(json)));
    }

    @Test
    void unknownFamilyFallsBackToDefaultFont() throws Exception {
        // An unknown family with no font file still renders its text through the default font.
        assertEquals(List.of("默认字体"), pages(utils.htmlToPdf(html("nope", "默认字体"), "nope")));
    }

    @Test
    void givenFontFileByAbsolutePath() throws Exception {
        String path = new File("src/main/resources/fonts/SourceHanSansCN-Normal.ttf").getAbsolutePath();
        assertEquals(List.of("文件字体"), pages(utils.htmlToPdf(html("f", "文件字体"), "f", path)));
    }

    @Test
    void tableOfContentsInsertedAtIndex() throws Exception {
        File root = new File(PathFinder.getRootPath());
        // Counting root-folder entries proves exactly one new file is left there after rendering
        // with a contents page.
        int files = root.list().length;
        // Index 1 puts the contents page after the first body page, giving four pages.
        File pdf = utils.htmlToPdf(CHAPTERS, "cjk", "classpath:fonts/MiSans-Medium.ttf", 1);
        assertEquals(files + 1, root.list().length);
        Map<String, Float> wordX = new LinkedHashMap<>();
        // Records the x position of the first glyph of each text run, keyed by text in extraction
        // order; sorting by position orders runs by where they sit on the page.
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                wordX.put(text, positions.get(0).getX());
            }
        };
        stripper.setSortByPosition(true);
        assertEquals(4, pages(pdf, stripper).size());
        // 页码取自插入目录前的 pdf, 子标题缩进
        assertEquals(List.of("正文一", "目录", "第一章", "1", "第一节", "2", "第二章", "3", "正文二", "正文三"),
                new ArrayList<>(wordX.keySet()));
        // A larger x for the child title shows its indentation.
        assertTrue(wordX.get("第一节") > wordX.get("第一章"));
    }

    @Test
    void bookmarkTextIsEscapedInContents() throws Exception {
        // The bookmark name arrives as an HTML entity and must appear as a plain & on the contents
        // page, which index 0 places first.
        File pdf = utils.htmlToPdf(CHAPTERS.replace("第二章", "研发&amp;测试"), "cjk", "classpath:fonts/MiSans-Medium.ttf", 0);
        assertTrue(pages(pdf).get(0).contains("研发&测试"));
    }

    @Test
    void noBookmarksGivesEmptyContentsPage() throws Exception {
        // With no bookmarks, the contents page shows only its heading.
        File pdf = utils.htmlToPdf(html("cjk", "正文"), "cjk", "classpath:fonts/MiSans-Medium.ttf", 0);
        assertEquals(List.of("目录", "正文"), pages(pdf));
    }

    @Test
    void mergeKeepsOrderAndAppendsPastTheEnd() throws Exception {
        String font = "classpath:fonts/MiSans-Medium.ttf";
        File base = utils.htmlToPdf(html("f", "A1", "A2"), "f", font);
        File insert = utils.htmlToPdf(html("f", "B1", "B2"), "f", font);
        // Index 1 inserts after the first page of base, while an index past the end, such as 9,
        // appends.
        assertEquals(List.of("A1", "B1", "B2", "A2"), pages(utils.mergePdf(base, insert, 1)));
        assertEquals(List.of("A1", "A2", "B1", "B2"), pages(utils.mergePdf(base, insert, 9)));
        // Both merges reuse base and insert, so mergePdf leaves its inputs in place and they are
        // removed here; each merged result is deleted by pages.
        FileUtil.del(base);
        FileUtil.del(insert);
    }

}
