package cn.quadalor.pdf.model;

import java.util.List;

import lombok.Data;

/**
 * <p>
 * PDF 目录标题
 * </p>
 *
 */
@Data
public class PDFTitle {

    /**
     * 标题名字, 子标题带缩进标签
     */
    private String titleName;

    /**
     * 标题所在页码, 从 1 开始
     */
    private Integer titlePage;

    /**
     * 子标题
     */
    private List<PDFTitle> titleChildren;

}
