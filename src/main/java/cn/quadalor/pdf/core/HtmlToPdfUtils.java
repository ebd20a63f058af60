/*
 * Fills Thymeleaf templates with JSON data and renders HTML into PDF files with openhtmltopdf,
 * embedding one font registered under a chosen family name. When a directory index is requested,
 * the rendered PDF is reopened with PDFBox and its outline is turned into a nested PDFTitle list.
 * That list is rendered through template_index.html into a second PDF, whose pages are spliced
 * into the first at the requested index. Each output file gets a fresh path from
 * PathFinder.generateNewPdfFilePath, and intermediate files are deleted once merged.
 */
package cn.quadalor.pdf.core;

import cn.quadalor.pdf.config.FontLoader;
import cn.quadalor.pdf.model.PDFTitle;
import cn.quadalor.pdf.utils.PathFinder;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.XmlUtil;

import com.alibaba.fastjson.JSONObject;
import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

/**
 * <p>
 * HTML生成PDF文件Util
 * 处理步骤
 * s1.生成HTML
 * s2.生成PDF文件
 * s3.生成HTML目录
 * s4.生成PDF目录文件
 * s5.合并PDF和PDF目录生成新的PDF文件
 * </p>
 *
 */
@Configuration
@Component
@Slf4j
public class HtmlToPdfUtils {

    @Autowired
    FontLoader fontLoader;

    @Autowired
    private TemplateEngine templateEngine;

    /**
     * 根据模板填充数据返回完整html
     *
     * @param templateFileName templates 文件夹中完整文件名
     * @param jsonData         填充数据
     * @return 完整html
     */
    public String fillTemplate(String templateFileName, JSONObject jsonData) {
        final Context context = new Context();
        // Each top-level JSON key becomes a template variable of the same name, with nested values
        // passed unchanged.
        jsonData.forEach(context::setVariable);
        return templateEngine.process(templateFileName, context);
    }

    /**
     * 根据模板填充数据返回完整html
     *
     * @param templateFileName templates 文件夹中完整文件名
     * @param jsonStr          用于填入templateFileName的数据
     * @return 完整html
     */
    public String fillTemplate(String templateFileName, String jsonStr) {
        return fillTemplate(templateFileName, JSONObject.parseObject(jsonStr));
    }


    /**
     * 根据给入html生成 pdf 文件, 不插入目录;
     * 字体文件不存在时使用默认字体
     *
     * @param html       html文本
     * @param fontFamily 字体名字(不需要加后缀)
     * @return File
     */
    public File htmlToPdf(String html, String fontFamily) throws Exception {
        // If the family is unknown, the default file is still registered under the requested
        // family name, so CSS that names that family keeps resolving to it.
        String fontFilePath = fontLoader.getFontFilePath(fontFamily);
        if (fontFilePath == null) {
            log.error("字体文件不存在, fontFamily:{}, 系统尝试使用默认字体", fontFamily);
            fontFilePath = fontLoader.getDefaultFontFilePath();
        }
        return htmlToPdf(html, fontFamily, fontFilePath, -1);
    }

    /**
     * 根据给入html和指定字体文件生成 pdf 文件, 不插入目录
     *
     * @param html                 html文本
     * @param fontFamily           字体名字
     * @param fontFileAbsolutePath 字体文件路径
     * @return File
     */
    public File htmlToPdf(String html, String fontFamily, String fontFileAbsolutePath) throws IOException {
        return htmlToPdf(html, fontFamily, fontFileAbsolutePath, -1);
    }

    /**
     * @param indexOfDirectory 准备插入目录的页面索引, pdf 下标从 0 开始 如果插入 第三页 则填2; 小于0时不插入目录
     */
    public File htmlToPdf(String html, String fontFamily, String fontFileAbsolutePath, Integer indexOfDirectory)
            throws IOException {
        //生成pdf路径
        String newPdfAbsolutePath = PathFinder.generateNewPdfFilePath();
        File resultFile = FileUtil.file(newPdfAbsolutePath);
        // Removes any file already at the generated path before the new PDF is written.
        FileUtil.del(resultFile);
        //生成pdf文件
        try (BufferedOutputStream targetPdfStream = FileUtil.getOutputStream(newPdfAbsolutePath);
             InputStream font = ResourceUtil.getStream(fontFileAbsolutePath);) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.withHtmlContent(html, null);
            //设置字体
            builder.useFont(() -> {
                return font;
            }, fontFamily);
            //双向文本处理, 默认从左到右
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            builder.defaultTextDirection(BaseRendererBuilder.TextDirection.LTR);
            builder.toStream(targetPdfStream);
            builder.run();
        }
        //当此值>=0 主动生成目录, 得到生成基础pdf文件, 抽取标签内容生成目录文件
        if (indexOfDirectory >= 0) {
            List<PDFTitle> indexByPdfDocument = new ArrayList<>();
            // Without an outline the title list stays empty, and an index page is still rendered
            // and inserted.
            try (PDDocument document = Loader.loadPDF(new RandomAccessReadBufferedFile(newPdfAbsolutePath))) {
                //检查 pdf 是否有有效目录
                if (existsBookMark(document)) {
                    indexByPdfDocument = getTitles(document);
                }
            }
            //生成目录页并插入到 indexOfDirectory 位置
            Context context = new Context();
            context.setVariable("titles", indexByPdfDocument);
            String indexHtmlStr = templateEngine.process("template_index.html", context);
            // Passing -1 stops the index PDF from getting an index of its own. The INDEX_FONT file
            // is registered under the "cjk" family name for the index template.
            File indexFile = htmlToPdf(indexHtmlStr, "cjk", fontLoader.getFontFilePath(FontLoader.INDEX_FONT), -1);
            // The merged file becomes the result, and both the index PDF and the unmerged base PDF
            // are deleted.
            File mergedPdf = mergePdf(FileUtil.file(newPdfAbsolutePath), indexFile, indexOfDirectory);
            FileUtil.del(indexFile);
            FileUtil.del(resultFile);
            resultFile = mergedPdf;
        }
        return resultFile;
    }

    /**
     * 合并 pdf 文件根据插入目录顺序
     *
     * @param basePdf              主 pdf
     * @param insertPdf            待插入 pdf
     * @param insertToBasePdfIndex 待插入 pdf 插入位置,  0  1 2 3 4 ....
     * @return 合并后的新 pdf 文件
     */
    @SneakyThrows
    public File mergePdf(File basePdf, File insertPdf, int insertToBasePdfIndex) {
        //通过文件流来读取pdf文件
        try (PDDocument baseDocument = Loader.loadPDF(new RandomAccessReadBufferedFile(basePdf));
             PDDocument insertDocument = Loader.loadPDF(new RandomAccessReadBufferedFile(insertPdf))) {
            // Inserts the last page first, always at the same index, so the pages keep their
            // order. With pages A,B at index 1: B goes before old page 1, then A goes before B.
            // An index past the page count becomes the page count: B is appended, then A goes before B.
            int index = Math.min(insertToBasePdfIndex, baseDocument.getNumberOfPages());
            int count = insertDocument.getPages().getCount();
            for (; count > 0; count--) {
                insertPage(baseDocument, insertDocument.getPages().get(count - 1), index);
            }
            // The merged document is saved to a new path, leaving both inputs on disk for the
            // caller to remove. Saving inside the try keeps insertDocument open while its page
            // objects, added by reference, are written out.
            File newPdf = FileUtil.file(PathFinder.generateNewPdfFilePath());
            baseDocument.save(newPdf);
            return newPdf;
        }
    }

    /**
     * Appends when the index is at or past the current page count, and otherwise inserts before
     * the page at that index. For example, with 3 pages, index 3 appends and index 1 lands before
     * the second page.
     */
    private void insertPage(PDDocument baseDocument, PDPage newPage, int insertToBasePdfIndex) {
        if (baseDocument.getDocumentCatalog().getPages().getCount() <= insertToBasePdfIndex) {
            baseDocument.addPage(newPage);
            return;
        }
        PDPage afterPage = baseDocument.getPage(insertToBasePdfIndex);
        baseDocument.getDocumentCatalog().getPages().insertBefore(newPage, afterPage);
    }

    //判定 pdf 中是否有目录
    protected Boolean existsBookMark(PDDocument document) {
        PDDocumentOutline documentOutline = document.getDocumentCatalog().getDocumentOutline();
        if (documentOutline == null) {
            return false;
        }
        return true;
    }

    protected List<PDFTitle> getTitles(PDDocument document) {
        PDDocumentOutline documentOutline = document.getDocumentCatalog().getDocumentOutline();
        Iterator<PDOutlineItem> iterator = documentOutline.children().iterator();
        return getTitles(0, iterator);
    }

    /**
     * Walks the outline depth first, with each item's children read at titleLevel + 1. An
     * exhausted iterator returns the shared immutable empty list.
     */
    protected List<PDFTitle> getTitles(int titleLevel, Iterator<PDOutlineItem> iterator) {
        if (!iterator.hasNext()) {
            return Collections.EMPTY_LIST;
        }
        List<PDFTitle> result = new ArrayList<>();
        iterator.forEachRemaining(outlineItem -> {
            PDFTitle title = new PDFTitle();
            try {
                PDDestination destination = outlineItem.getDestination();
                // Only XYZ destinations yield a page number. Other destination types, or items
                // with no destination, leave titlePage unset. The 0-based page index becomes
                // 1-based, so the first page shows as 1.
                if (destination instanceof PDPageXYZDestination) {
                    PDPageXYZDestination pageDestination = (PDPageXYZDestination) destination;
                    title.setTitlePage(pageDestination.retrievePageNumber() + 1);
                }
            } catch (IOException e) {
                // The lambda cannot throw the checked IOException, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
            // 目录模板不转义标题名, 这里先转义书签文本
            title.setTitleName(XmlUtil.escape(outlineItem.getTitle()));
            if (titleLevel > 0) {
                //按层级缩进
                String indentedTitleName = "<span class=\"blank\"/>".repeat(titleLevel) + title.getTitleName();
                title.setTitleName(indentedTitleName);
            }
            title.setTitleChildren(getTitles(titleLevel + 1, outlineItem.children().iterator()));
            result.add(title);
        });
        return result;

    }

}
