/*
 * Reads the first sheet of an .xls or .xlsx workbook into a JSONArray of rows, each row a
 * JSONArray of cell values, and can map those rows onto beans through the header row. It also
 * writes an ExcelBean as a single-sheet .xls workbook with a styled header row, and can stream it
 * as an HTTP download. On import, parse picks parseXLS or parseXLSX by file extension, and both
 * call getValue for each cell. On export, createExcel builds the shared title and body styles
 * once, then sends URL cells to setLink or insertImage, which use the pixel-to-sheet-unit
 * converters near the end.
 */
package com.crawler.excel;

import com.crawler.exception.ExcelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * excel导入导出工具
 */
public class ExcelUtil {

    /**
     * Only export uses it, to log an I/O failure before rethrowing it as an ExcelException.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(ExcelUtil.class);

    /**
     * 多部件文件数据转类映射列表
     * 
     * @param multipartFile 多部件文件
     * @param clazz 映射类
     * @param keyConfig 键配置（excel标题与类属性限定名配置映射）
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> parse(MultipartFile multipartFile, Class<T> clazz, Map<String, String> keyConfig) {
        // Gets one bean per row after the first; no rows are added when the sheet has only a
        // header row.
        List<T> list = new ArrayList<T>();
        try {
            // Rows that are entirely absent are already skipped, so index 0 is the first row that
            // exists on the sheet, and it serves as the header.
            JSONArray array = ExcelUtil.parse(multipartFile);
            JSONArray labels = array.getJSONArray(0);
            for (int i = 1; i < array.size(); i++) {
                JSONArray data = array.getJSONArray(i);
                JSONObject item = new JSONObject();
                for (int j = 0; j < data.size(); j++) {
                    // Values are paired with labels by sheet column; a column past the last
                    // header has an empty label.
                    String label = labels.optString(j);
                    // keyConfig maps header text to bean property names; columns whose header is
                    // not a key are dropped from the bean.
                    if (keyConfig.containsKey(label)) {
                        String key = keyConfig.get(label);
                        // getString turns the Boolean or numeric-string values from getValue into
                        // text, for example true becomes "true".
                        item.put(key, data.getString(j));
                    }
                }
                // json-lib instantiates clazz and copies matching properties from the object; the
                // cast is unchecked because toBean returns Object.
                list.add((T) JSONObject.toBean(item, clazz));
            }
        } catch (IllegalStateException | InvalidFormatException | IOException ex) {
            // IllegalStateException, format and I/O failures are all reported with one fixed
            // message; the cause is not attached.
            throw new ExcelException("Excel解析失败");
        }
        return list;
    }

    /**
     * 解析多部件文件
     * 
     * @param multipartFile
     * @return
     * @throws InvalidFormatException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static JSONArray parse(MultipartFile multipartFile)
            throws FileNotFoundException, IOException, InvalidFormatException {
        String name = multipartFile.getOriginalFilename();
        // The extension is the text after the last dot, so a name without a dot yields the whole
        // name and falls through to the error branch. For example, "Sales.XLSX" gives "XLSX",
        // which matches case-insensitively.
        String ext = name.substring(name.lastIndexOf(".") + 1);
        if ("xls".equalsIgnoreCase(ext)) {
            // The format is chosen only by extension; the stream's contents are not inspected
            // before POI reads them.
            return parseXLS(multipartFile.getInputStream());
        } else if ("xlsx".equalsIgnoreCase(ext)) {
            return parseXLSX(multipartFile.getInputStream());
        } else {
            throw new ExcelException("不是有效的excel文件");
        }
    }

    /**
     * 解析文件
     * 
     * @param file
     * @return
     * @throws InvalidFormatException
     * @throws IOException
     */
    public static JSONArray parse(File file) throws InvalidFormatException, IOException {
        String name = file.getName();
        // Same extension rule as the multipart variant, applied to the file's own name.
        String ext = name.substring(name.lastIndexOf(".") + 1);
        if ("xls".equalsIgnoreCase(ext)) {
            return parseXLS(file);
        } else if ("xlsx".equalsIgnoreCase(ext)) {
            return parseXLSX(file);
        } else {
            throw new ExcelException("不是有效的excel文件");
        }
    }

    /**
     * 解析.xls文件
     * 
     * @param file
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static JSONArray parseXLS(File file) throws FileNotFoundException, IOException {
        return parseXLS(new FileInputStream(file));
    }

    /**
     * 解析.xlsx文件
     * 
     * @param file
     * @return
     * @throws InvalidFormatException
     * @throws IOException
     */
    public static JSONArray parseXLSX(File file) throws InvalidFormatException, IOException {
        return parseXLSX(new FileInputStream(file));
    }

    /**
     * 解析输入流（.xls）
     * 
     * @param inputStream
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static JSONArray parseXLS(InputStream inputStream) throws FileNotFoundException, IOException {
        JSONArray array = new JSONArray();
        // Only sheet 0 is read; other sheets are ignored.
        POIFSFileSystem poifsFileSystem = new POIFSFileSystem(inputStream);
        HSSFWorkbook hssfWorkbook = new HSSFWorkbook(poifsFileSystem);
        HSSFSheet hssfSheet = hssfWorkbook.getSheetAt(0);
        // The first row number can be above 0 when the top rows are empty, and getRow returns null
        // for gaps, which the loop skips.
        int rowstart = hssfSheet.getFirstRowNum();
        int rowEnd = hssfSheet.getLastRowNum();
        for (int i = rowstart; i <= rowEnd; i++) {
            HSSFRow row = hssfSheet.getRow(i);
            if (null == row) {
                continue;
            }
            // POI returns -1 for a row with no cells, so the loop does not run and an empty
            // JSONArray is added for that row.
            int cellEnd = row.getLastCellNum();
            JSONArray jsonRow = new JSONArray();
            // POI's getLastCellNum is one past the last cell index. Missing cells from the first
            // column on become empty strings, so each value keeps its column.
            for (int k = 0; k < cellEnd; k++) {
                HSSFCell cell = row.getCell(k);
                jsonRow.add(null != cell ? getValue(cell) : "");
            }
            array.add(jsonRow);
        }
        // Every value has already been copied into the JSON rows, so closing the workbook does not
        // affect the result.
        hssfWorkbook.close();
        return array;
    }

    /**
     * 解析输入流（.xlsx）
     * 
     * @param inputStream
     * @throws InvalidFormatException
     * @throws IOException
     */
    public static JSONArray parseXLSX(InputStream inputStream) throws InvalidFormatException, IOException {
        JSONArray array = new JSONArray();
        // Same row and column walk as parseXLS, using the OOXML classes.
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
        XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);
        int rowstart = xssfSheet.getFirstRowNum();
        int rowEnd = xssfSheet.getLastRowNum();
        for (int i = rowstart; i <= rowEnd; i++) {
            XSSFRow row = xssfSheet.getRow(i);
            if (null == row) {
                continue;
            }
            int cellEnd = row.getLastCellNum();
            JSONArray jsonRow = new JSONArray();
            for (int k = 0; k < cellEnd; k++) {
                XSSFCell cell = row.getCell(k);
                jsonRow.add(null != cell ? getValue(cell) : "");
            }
            array.add(jsonRow);
        }
        xssfWorkbook.close();
        return array;
    }

    /**
     * 输出Excel到输出流
     * 
     * @param excelBean
     * @param response
     */
    public static void export(ExcelBean excelBean, HttpServletResponse response) {
        try {
            String filename = excelBean.getName();
            // Whitespace and semicolons are stripped, so "Sales Report.xls" becomes
            // "SalesReport.xls". The GBK bytes are then reinterpreted as ISO-8859-1, so the header
            // carries the raw GBK bytes.
            filename = new String(filename.replaceAll("\\s|;", "").getBytes("gbk"), "ISO8859-1");
            response.setContentType("application/octet-stream;charset=utf-8");
            response.setCharacterEncoding("utf-8");
            // This second setContentType call replaces the octet-stream type set two lines
            // earlier.
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-disposition", "attachment;filename=" + filename);
            OutputStream outputStream = response.getOutputStream();
            // The whole workbook is written before the flush and close below. An IOException from
            // any step is logged and wrapped.
            createExcel(excelBean, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ExcelException("导出excel失败");
        }
    }

    /**
     * 创建Excel
     * 
     * @param excelBean Excel数据处理对象
     * @param outputStream 字节输出流
     * @throws IOException
     */
    public static void createExcel(ExcelBean excelBean, OutputStream outputStream) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        // One sheet, named from the bean; row 0 is the header and data starts at row 1.
        HSSFSheet sheet = wb.createSheet(excelBean.getSheetName());
        HSSFRow row = sheet.createRow(0);
        // 表头单元格样式
        HSSFFont titleFont = wb.createFont();
        titleFont.setColor(IndexedColors.GREEN.getIndex());
        titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        // Font height goes through the same pixel converter as row heights: 14 gives round(14.9333
        // × 14) = 209.
        titleFont.setFontHeight(getRowHeight(14));
        HSSFCellStyle titleStyle = wb.createCellStyle();
        titleStyle.setFont(titleFont);
        // setTitleStyle adds centring and the solid fill to the same style object that already
        // carries the green bold font.
        setTitleStyle(wb, titleStyle);
        addBorder(titleStyle);
        // 一般单元格样式
        HSSFCellStyle cellStyle = wb.createCellStyle();
        setAlignCenter(cellStyle);
        setVerticalCenter(cellStyle);
        cellStyle.setWrapText(true);
        HSSFFont font = wb.createFont();
        font.setFontHeight(getRowHeight(14));
        cellStyle.setFont(font);
        // 设置表头标题
        ExcelTitle[] titles = excelBean.getTitles();
        for (int i = 0; i < titles.length; i++) {
            ExcelTitle title = titles[i];
            HSSFCell cell = row.createCell(i);
            cell.setCellValue(title.getValue());
            cell.setCellStyle(titleStyle);
            // A title's own positive width wins; otherwise the bean's default column width is
            // used. Both are pixel counts converted by getColWidth.
            int columnWidth = title.getWidth() > 0 ? title.getWidth() : excelBean.getColumnWidth();
            sheet.setColumnWidth(i, getColWidth(columnWidth));
        }
        // 写入内容
        int rowIndex = 1;
        int rowHeight = excelBean.getRowHeight();
        HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
        for (String[] data : excelBean.getDataList()) {
            row = sheet.createRow(rowIndex++);
            // A positive bean row height is set on the row through getRowHeight and is also the
            // height used to size embedded images.
            if (rowHeight > 0) {
                row.setHeight(getRowHeight(rowHeight));
            } else {
                rowHeight = 18;
            }
            for (int j = 0; j < data.length; j++) {
                String value = data[j];
                // Both null and the literal text "null" (any case) are written as an empty cell.
                if (value == null || "null".equalsIgnoreCase(value)) {
                    value = "";
                }
                HSSFCell cell = row.createCell(j);
                // An image URL becomes a picture drawn over the cell, and the cell itself gets no
                // value. Any other URL becomes a hyperlink formula, and plain text gets the shared
                // centred, wrapping style.
                if (isUrl(value)) {
                    if (isImage(value)) {
                        int columnWidth = titles[j].getWidth() > 0 ? titles[j].getWidth() : excelBean.getColumnWidth();
                        insertImage(wb, patriarch, value, rowHeight, columnWidth, (short) j, rowIndex);
                    } else {
                        setLink(wb, cell, value);
                    }
                } else {
                    cell.setCellValue(value);
                    cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
                    cell.setCellStyle(cellStyle);
                }
            }
        }
        // The workbook is closed after writing; the caller keeps ownership of the output stream.
        wb.write(outputStream);
        wb.close();
    }

    /**
     * 设置链接样式
     * 
     * @param wb
     * @param cell
     * @param value
     */
    public static void setLink(HSSFWorkbook wb, HSSFCell cell, String value) {
        /* 链接样式 */
        cell.setCellValue(value);
        // The formula replaces the value set just above, and the link shows the URL itself as its
        // text. From createExcel the value has passed isUrl, whose pattern admits no double quote,
        // so it sits inside the string literals as is.
        cell.setCellFormula("HYPERLINK(\"" + value + "\",\"" + value + "\")");
        // The first link cell adds the link style and font to the workbook; later ones reuse them.
        HSSFCellStyle linkStyle = null;
        // The search runs from the newest style backwards and stops at the first style whose font
        // is single-underlined and blue. Any such style is reused, including one not created here.
        for (int i = wb.getNumCellStyles() - 1; i >= 0 && linkStyle == null; i--) {
            HSSFFont font = wb.getCellStyleAt(i).getFont(wb);
            if (font.getUnderline() == HSSFFont.U_SINGLE && font.getColor() == IndexedColors.BLUE.getIndex()) {
                linkStyle = wb.getCellStyleAt(i);
            }
        }
        // Only when no match exists are a new style and font added, so repeated links do not add a
        // style per cell.
        if (linkStyle == null) {
            linkStyle = wb.createCellStyle();
            HSSFFont cellFont = wb.createFont();
            cellFont.setUnderline(HSSFFont.U_SINGLE);
            cellFont.setColor(IndexedColors.BLUE.getIndex());
            linkStyle.setFont(cellFont);
            linkStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        }
        cell.setCellStyle(linkStyle);
    }

    /**
     * 插入图片
     * 
     * @param wb
     * @param patriarch
     * @param value
     * @param rowHeight
     * @param columnWidth
     * @param col
     * @param rowIndex
     * @throws IOException
     */
    public static void insertImage(HSSFWorkbook wb, HSSFPatriarch patriarch, String value, int rowHeight,
            int columnWidth, short col, int rowIndex) throws IOException {
        ExcelImage excelImage = new ExcelImage(value);
        // ExcelBox takes the image's size, the row height, the column width in pixels and the
        // constant 10; its X1, Y1, X2 and Y2 become the anchor offsets below.
        ExcelBox excelBox = new ExcelBox(excelImage.getWidth(), excelImage.getHeight(), rowHeight, columnWidth, 10);
        HSSFClientAnchor anchor = new HSSFClientAnchor();
        // The offsets are scaled against the cell's size in sheet units rather than pixels.
        int cw = getColWidth(columnWidth);
        int rh = getRowHeight(rowHeight);
        int rowNum = rowIndex - 1;
        anchor.setDx1(getAnchorX(excelBox.getX1(), cw));
        anchor.setDy1(getAnchorY(excelBox.getY1(), rh));
        anchor.setDx2(getAnchorX(excelBox.getX2(), cw));
        anchor.setDy2(getAnchorY(excelBox.getY2(), rh));
        // Both corners are in the same column and row, so the picture lies entirely inside the one
        // data cell.
        anchor.setCol1(col);
        anchor.setRow1(rowNum);
        anchor.setCol2(col);
        anchor.setRow2(rowNum);
        anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
        // The image bytes are registered with the JPEG picture type whatever extension the URL
        // had.
        patriarch.createPicture(anchor, wb.addPicture(excelImage.getByteArray(), HSSFWorkbook.PICTURE_TYPE_JPEG));
    }

    /**
     * 设置标题样式<br>
     * 默认：水平居中、垂直居中、背景色为浅绿色
     * 
     * @param workbook
     * @param style
     */
    public static void setTitleStyle(HSSFWorkbook workbook, HSSFCellStyle style) {
        style.setAlignment(CellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        // set background color
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);
        HSSFPalette palette = workbook.getCustomPalette();
        // the RGB color of light green
        palette.setColorAtIndex(IndexedColors.LIGHT_GREEN.getIndex(), (byte) 226, (byte) 239, (byte) 218);
        style.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
    }

    /**
     * 添加四边框<br>
     * 边框类型：细
     * 
     * @param style
     */
    public static void addBorder(HSSFCellStyle style) {
        // Thin borders on all four sides; only the header style gets them in createExcel.
        style.setBorderBottom(CellStyle.BORDER_THIN);
        style.setBorderLeft(CellStyle.BORDER_THIN);
        style.setBorderTop(CellStyle.BORDER_THIN);
        style.setBorderRight(CellStyle.BORDER_THIN);
    }

    /**
     * 设置居中对齐
     * 
     * @param style
     */
    public static void setAlignCenter(HSSFCellStyle style) {
        style.setAlignment(CellStyle.ALIGN_CENTER);
    }

    /**
     * 设置居左对齐
     * 
     * @param style
     */
    public static void setAlignLeft(HSSFCellStyle style) {
        style.setAlignment(CellStyle.ALIGN_LEFT);
    }

    /**
     * 设置居右对齐
     * 
     * @param style
     */
    public static void setAlignRight(HSSFCellStyle style) {
        style.setAlignment(CellStyle.ALIGN_RIGHT);
    }

    /**
     * 设置上下居中
     * 
     * @param style
     */
    public static void setVerticalCenter(HSSFCellStyle style) {
        style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
    }

    /**
     * 设置上下居上
     * 
     * @param style
     */
    public static void setVerticalTop(HSSFCellStyle style) {
        style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
    }

    /**
     * 设置上下居下
     * 
     * @param style
     */
    public static void setVerticalBottom(HSSFCellStyle style) {
        style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
    }

    /**
     * 得到水平偏移量在一个单元格中的比例
     * 
     * @param px
     * @param colWidth
     * @return
     */
    public static int getAnchorX(int px, int colWidth) {
        // Result is round(37262.458 / colWidth × px). For example, a 100 px column (colWidth 3657)
        // with px 10 gives round(101.89) = 102.
        return (int) Math.round(37262.458471760794 * (1.0 / colWidth) * px);
    }

    /**
     * 得到垂直偏移量在一个单元格中的比例
     * 
     * @param px
     * @param rowHeight
     * @return
     */
    public static int getAnchorY(int px, int rowHeight) {
        // Result is round(3827.2425 / rowHeight × px). For example, a 14 px row (209) with px 10
        // gives round(183.12) = 183.
        return (int) Math.round(3827.2425249169437 * (1.0 / rowHeight) * px);
    }

    /**
     * 得到可变的行高
     * 
     * @param px
     * @return
     */
    public static short getRowHeight(int px) {
        // For example, 14 px gives 209 and 18 px gives 269. Inputs above 2194 exceed the short
        // range when cast and wrap to a wrong value.
        return (short) Math.round(14.933333333333334 * px);
    }

    /**
     * 得到可变的列宽
     * 
     * @param px
     * @return
     */
    public static int getColWidth(int px) {
        // For example, 100 px gives round(3657.0) = 3657.
        return (int) Math.round(36.57 * px);
    }

    /**
     * 检测是否为Url
     * 
     * @param string
     * @return
     */
    public static boolean isUrl(String string) {
        Pattern pattern = Pattern.compile(
                "^((http|https):\\/\\/([\\w\\-]+\\.)+[\\w\\-]+(\\/[\\w\\u4e00-\\u9fa5\\-\\.\\/?\\@\\%\\!\\&=\\+\\~\\:\\#\\;\\,]*)?)",
                Pattern.CASE_INSENSITIVE);
        return pattern.matcher(string).matches();
    }

    /**
     * 检测是否为图片
     * 
     * @param string
     * @return
     */
    public static boolean isImage(String string) {
        Pattern pattern = Pattern.compile("\\S+\\.(jpg|jpeg|png|gif|bmp)(\\?\\S+)?$", Pattern.CASE_INSENSITIVE);
        return isUrl(string) && pattern.matcher(string).matches();
    }

    /**
     * Returns a Boolean for boolean cells and a String for every other type, so callers see
     * numbers as text.
     */
    private static Object getValue(Cell cell) {
        Object obj = null;
        // For formula cells the cached result type is used, so the last calculated value is read
        // and nothing is re-evaluated.
        int cellType = cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (cellType) {
            case Cell.CELL_TYPE_BOOLEAN:
                obj = cell.getBooleanCellValue();
                break;
            case Cell.CELL_TYPE_NUMERIC:
                try {
                    // Dates come back as "yyyy-MM-dd HH:mm:ss". Other numbers keep up to ten
                    // decimals with no grouping or exponent: 3.7 gives "3.7".
                    if (DateUtil.isCellDateFormatted(cell)) {
                        obj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue());
                    } else {
                        obj = new DecimalFormat("#.##########").format(cell.getNumericCellValue());
                    }
                } catch (ExcelException ex) {
                    obj = cell.getNumericCellValue();
                }
                break;
            case Cell.CELL_TYPE_STRING:
                obj = cell.getStringCellValue();
                break;
            // Blank, error and any other cell types become an empty string, the same value used
            // for missing cells.
            default:
                obj = "";
        }
        return obj;
    }

}
