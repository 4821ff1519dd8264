/*
 * Checks ExcelUtil in both directions. Parse tests build workbooks in memory in both .xls and
 * .xlsx formats and read them back, either into beans via a header-to-property map or into a JSON
 * array of string rows. Export tests write ExcelBean data and reopen the result as an HSSF
 * workbook to inspect cells, formulas and the anchored picture. Each format test loops over two
 * file names and picks the POI class by whether the name ends in x. The picture test serves a PNG
 * from a local HTTP server so that image URLs in the data can be downloaded.
 */
package com.crawler.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crawler.exception.ExcelException;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

public class ExcelUtilTest {

    /**
     * JUnit gives each test a fresh directory and removes it afterwards; it holds the files that
     * parse(File) reads.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Target bean for parse. Both properties are String, so numeric cells must arrive as text,
     * e.g. the numeric age 22 is expected as "22".
     */
    public static class Person {
        private String name;
        private String age;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAge() {
            return age;
        }

        public void setAge(String age) {
            this.age = age;
        }
    }

    /**
     * Writes, then closes, the workbook; the bytes become upload or file contents, so the workbook
     * is not used again.
     */
    private static byte[] toBytes(Workbook wb) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        wb.close();
        return out.toByteArray();
    }

    /**
     * Maps header text to bean property; the third header written by workbook() has no entry, yet
     * both mapped values are still expected.
     */
    private static Map<String, String> keyConfig() {
        Map<String, String> keyConfig = new HashMap<String, String>();
        keyConfig.put("姓名", "name");
        keyConfig.put("年龄", "age");
        return keyConfig;
    }

    /**
     * Header plus two data rows with numeric ages 21 and 22, showing that parse renders whole
     * doubles without a fractional part.
     */
    private static byte[] workbook(boolean xlsx) throws Exception {
        Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        Sheet sheet = wb.createSheet();
        Row header = sheet.createRow(0);
        header.createCell(0).setCellValue("姓名");
        header.createCell(1).setCellValue("年龄");
        header.createCell(2).setCellValue("备注");
        for (int i = 1; i <= 2; i++) {
            Row row = sheet.createRow(i);
            row.createCell(0).setCellValue("用户" + i);
            row.createCell(1).setCellValue(20 + i);
            row.createCell(2).setCellValue("x");
        }
        return toBytes(wb);
    }

    @Test
    public void uploadIsParsedIntoBeans() throws Exception {
        Map<String, String> keyConfig = keyConfig();
        for (String name : new String[] {"people.xls", "people.xlsx"}) {
            // A name ending in x selects XSSF, e.g. people.xlsx; the content type is left null.
            MockMultipartFile file = new MockMultipartFile("file", name, null, workbook(name.endsWith("x")));
            List<Person> people = ExcelUtil.parse(file, Person.class, keyConfig);
            assertEquals(2, people.size());
            assertEquals("用户2", people.get(1).getName());
            assertEquals("22", people.get(1).getAge());
        }
        // An empty file named .csv must fail with ExcelException and exactly this message.
        try {
            ExcelUtil.parse(new MockMultipartFile("file", "people.csv", null, new byte[0]), Person.class, keyConfig);
            fail();
        } catch (ExcelException ex) {
            assertEquals("不是有效的excel文件", ex.getMessage());
        }
    }

    /**
     * Sparse sheet. Row 1 has no name cell, a fractional age and a date-styled cell. Row 2 has a
     * name and a value in column 3, past the three headers. Row 3 has a height but no cells.
     */
    private static byte[] gaps(boolean xlsx) throws Exception {
        Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        Sheet sheet = wb.createSheet();
        Row header = sheet.createRow(0);
        header.createCell(0).setCellValue("姓名");
        header.createCell(1).setCellValue("年龄");
        header.createCell(2).setCellValue("生日");
        Row row = sheet.createRow(1);
        row.createCell(1).setCellValue(30.5);
        CellStyle dateStyle = wb.createCellStyle();
        // Built-in data format 14 styles the numeric cell as a date; parse(file) must return it as
        // date-time text, not as a serial number.
        dateStyle.setDataFormat((short) 14);
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the time fields and milliseconds, so the cell holds midnight and
        // the expected text ends in 00:00:00.
        calendar.clear();
        calendar.set(2017, Calendar.JANUARY, 2);
        row.createCell(2).setCellValue(calendar);
        row.getCell(2).setCellStyle(dateStyle);
        row = sheet.createRow(2);
        row.createCell(0).setCellValue("用户2");
        row.createCell(3).setCellValue("多余");
        sheet.createRow(3).setHeight((short) 500);
        return toBytes(wb);
    }

    /**
     * Missing cells must not shift later values left. Row 1's age stays in the age column though
     * its name cell is absent, and row 2's absent age becomes an empty string rather than null.
     */
    @Test
    public void blankCellsKeepTheColumnsOfLaterValues() throws Exception {
        Map<String, String> keyConfig = keyConfig();
        for (String name : new String[] {"gaps.xls", "gaps.xlsx"}) {
            MockMultipartFile file = new MockMultipartFile("file", name, null, gaps(name.endsWith("x")));
            List<Person> people = ExcelUtil.parse(file, Person.class, keyConfig);
            // 30.5 keeps its fraction, unlike the whole numbers in workbook().
            assertEquals("30.5", people.get(0).getAge());
            assertEquals("用户2", people.get(1).getName());
            assertEquals("", people.get(1).getAge());
            // The raw parse(file) returns every row including the header, so index 1 is the first
            // data row and index 2 is its date column.
            assertEquals("2017-01-02 00:00:00", ExcelUtil.parse(file).getJSONArray(1).getString(2));
        }
    }

    @Test
    public void fileIsReadAsRows() throws Exception {
        for (String name : new String[] {"people.xls", "people.xlsx"}) {
            // parse(File) gets a real file on disk whose extension matches its format.
            File file = folder.newFile(name);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(workbook(name.endsWith("x")));
            }
            // The expected rows include the header, with numeric ages as whole-number strings.
            JSONArray rows = ExcelUtil.parse(file);
            assertEquals("[[\"姓名\",\"年龄\",\"备注\"],[\"用户1\",\"21\",\"x\"],[\"用户2\",\"22\",\"x\"]]", rows.toString());
        }
    }

    /**
     * Exports three columns: plain text, a page URL that must become a HYPERLINK formula, and an
     * image URL that must become a JPEG picture anchored in its cell. The second data row checks
     * that the literal text null is written as an empty cell and that ordinary text stays text.
     */
    @Test
    public void exportWritesTitlesDataLinksAndPictures() throws Exception {
        // A new TYPE_INT_RGB image is all black, 40 by 20; it is served as PNG so the JPEG
        // conversion on export can be checked.
        BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        final byte[] pictureBytes = png.toByteArray();
        // The URLs in the data carry no port, so the server must listen on the HTTP default port
        // 80; the handler returns the same PNG for every path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pictureBytes.length);
            exchange.getResponseBody().write(pictureBytes);
            exchange.close();
        });
        server.start();
        try {
            ExcelBean bean = new ExcelBean();
            bean.setName("report.xls");
            bean.setSheetName("报表");
            // The first title sets its own width of 100; the other two give 0 and fall back to the
            // bean's 120.
            bean.setTitles(new ExcelTitle[] {new ExcelTitle("名称", 100), new ExcelTitle("链接", 0), new ExcelTitle("图片", 0)});
            bean.setColumnWidth(120);
            bean.setRowHeight(60);
            bean.setDataList(Arrays.asList(
                    new String[] {"甲", "http://127.0.0.1/page", "http://127.0.0.1/a.png"},
                    new String[] {"null", "乙", "丙"}));
            MockHttpServletResponse response = new MockHttpServletResponse();
            ExcelUtil.export(bean, response);

            assertEquals("attachment;filename=report.xls", response.getHeader("Content-disposition"));
            HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()));
            HSSFSheet sheet = wb.getSheet("报表");
            assertEquals("图片", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("甲", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("HYPERLINK(\"http://127.0.0.1/page\",\"http://127.0.0.1/page\")",
                    sheet.getRow(1).getCell(1).getCellFormula());
            assertEquals("", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("丙", sheet.getRow(2).getCell(2).getStringCellValue());
            // Exactly one shape: the picture for the single image URL.
            List<HSSFShape> shapes = sheet.getDrawingPatriarch().getChildren();
            assertEquals(1, shapes.size());
            // Start and end both lie in row 1, column 2, so the picture sits inside that one cell.
            HSSFClientAnchor anchor = (HSSFClientAnchor) shapes.get(0).getAnchor();
            assertEquals(2, anchor.getCol1());
            assertEquals(2, anchor.getCol2());
            assertEquals(1, anchor.getRow1());
            assertEquals(1, anchor.getRow2());
            // HSSF anchor offsets run 0..1023 across a column and 0..255 down a row; positive
            // starts and ends below the maximum show the picture is inset from every edge.
            assertTrue(anchor.getDx1() > 0 && anchor.getDx1() < anchor.getDx2() && anchor.getDx2() < 1023);
            assertTrue(anchor.getDy1() > 0 && anchor.getDy1() < anchor.getDy2() && anchor.getDy2() < 255);
            // The served PNG must have been converted to JPEG before embedding.
            assertEquals(HSSFWorkbook.PICTURE_TYPE_JPEG, ((HSSFPicture) shapes.get(0)).getPictureData().getFormat());
            wb.close();
        } finally {
            // Stopping with zero delay frees port 80 even when an assertion failed.
            server.stop(0);
        }
    }

    /**
     * Writes 4100 hyperlink rows through createExcel to a plain stream. It then checks that the
     * last row, at index 4100 because row 0 holds the title, still carries its HYPERLINK formula.
     */
    @Test
    public void exportManyLinks() throws Exception {
        ExcelBean bean = new ExcelBean();
        bean.setSheetName("链接");
        bean.setTitles(new ExcelTitle[] {new ExcelTitle("链接", 100)});
        List<String[]> dataList = new ArrayList<String[]>();
        for (int i = 0; i < 4100; i++) {
            dataList.add(new String[] {"http://127.0.0.1/page" + i});
        }
        bean.setDataList(dataList);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExcelUtil.createExcel(bean, out);
        HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("HYPERLINK(\"http://127.0.0.1/page4099\",\"http://127.0.0.1/page4099\")",
                wb.getSheetAt(0).getRow(4100).getCell(0).getCellFormula());
        wb.close();
    }
}
