/*
 * The template check of an uploaded workbook and the upload page event, as the start page calls
 * them through DispatchServiceHelper: a filled template passes with its counts, an edited one gets
 * the message of what is wrong with it, and an import plug-in replaces the uploaded file.
 */
package kd.hr.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.impt.example.DemoPagePlugin;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.TemplateCommands;
import kd.hr.impt.example.ValidateCommands;

/**
 * Each test validates a workbook through ValidateCommands against the entity list of a page and
 * reads the Result: success with a data map, or failure with a code and message.
 */
class TemplateCheckTest {

    /**
     * The entity list of the person start page, that is, the page an uploaded person file is
     * checked against.
     */
    private static final List<String> PERSON_PAGE = Collections.singletonList("demo_person");

    /**
     * Generated once for the class: it is the source that every filled workbook is made from and,
     * left unfilled, the empty-file case.
     */
    private static String template;

    @BeforeAll
    static void generateTemplate() throws Exception {
        // Template generation needs the request context, and this runs before the per-test context
        // is set.
        RequestContext.set(ExampleHost.demoContext());
        template = TemplateCommands.template("IMPT_DEMO_PERSON");
    }

    @BeforeEach
    void context() {
        RequestContext.set(ExampleHost.demoContext());
    }

    private static Map<String, String> person(String number) {
        return ImportBranchSupport.row("number=" + number, "name.zh_CN=Person " + number, "dept.number=D01");
    }

    private static File filled() throws Exception {
        return TestWorkbooks.fill(template, "Person", Arrays.asList(person("TC01"), person("TC02"), person("TC03")));
    }

    /** Sets a cell of the first sheet (a new cell: POI keeps the old text of an inline string). */
    private static File edit(File file, int rowIndex, int col, String text) throws Exception {
        try (InputStream in = new FileInputStream(file); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Row row = wb.getSheetAt(0).getRow(rowIndex);
            Cell cell = row.getCell(col);
            if (cell != null) {
                row.removeCell(cell);
            }
            // A null text leaves the cell removed, which is how a key or a template number is
            // deleted from the sheet.
            if (text != null) {
                row.createCell(col).setCellValue(text);
            }
            // The edited workbook overwrites the same file, so the returned File is the one passed
            // in.
            try (OutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        }
        return file;
    }

    private static int column(String key) throws Exception {
        // Row index 3 of the first sheet holds the field keys; the column whose key matches is
        // returned, and get throws when no column has that key.
        Map<Integer, String> keys = TestWorkbooks.read(template, 0).get(3);
        return keys.entrySet().stream().filter(e -> key.equals(e.getValue())).findFirst().get().getKey();
    }

    @Test
    @SuppressWarnings("unchecked")
    void filledTemplatePassesWithItsCounts() throws Exception {
        // Three filled rows checked against the person page.
        Result result = ValidateCommands.validate(filled().getPath(), PERSON_PAGE);

        assertTrue(result.isSuccess(), result.getMsg());
        Map<String, Object> data = (Map<String, Object>) result.getData();
        // totalrow counts only the 3 data rows, while sheetRowCountMap's 8 counts every used row
        // of the sheet: 5 header rows plus 3.
        assertEquals(3, data.get("totalrow"));
        // 2001 is the pk of the IMPT_DEMO_PERSON template, the same record the template list
        // selects to download it.
        assertEquals("2001", data.get("tplpkid"));
        assertEquals("new", data.get("optype"));
        assertEquals("demo_person", data.get("importEntityId"));
        assertEquals("{\"Person\":\"demo_person\"}", data.get("sheetEntityMap"));
        assertEquals("{\"Person\":8}", data.get("sheetRowCountMap"));
        assertEquals("[\"Person\"]", data.get("effectSheetNames"));
        // the read leaves POI's zip bomb check on for every workbook opened after it
        assertTrue(ZipSecureFile.getMinInflateRatio() > 0);
    }

    @Test
    void missingRequiredColumnIsNamed() throws Exception {
        // Removing the name.zh_CN key from the key row (row index 3) leaves a required field with
        // no column.
        File file = edit(filled(), 3, column("name.zh_CN"), null);

        Result result = ValidateCommands.validate(file.getPath(), PERSON_PAGE);

        assertFalse(result.isSuccess());
        // A failed check comes back with code 999.
        assertEquals("999", result.getCode());
        assertTrue(result.getMsg().contains("必填字段“name.zh_CN（Name）”"), result.getMsg());
    }

    @Test
    void unknownTemplateNumberIsReported() throws Exception {
        // Cell A1 (row 0, column 0) holds the template number; an unknown number fails the lookup.
        File file = edit(filled(), 0, 0, "TC_NO_SUCH_TEMPLATE");

        Result result = ValidateCommands.validate(file.getPath(), PERSON_PAGE);

        assertFalse(result.isSuccess());
        assertTrue(result.getMsg().startsWith("导入模板中缺失模板编码信息"), result.getMsg());
    }

    @Test
    void fileThatDoesNotFitThePageOrTheTemplateIsRejected() throws Exception {
        // A valid person workbook checked against the department page, not the person page.
        String other = ValidateCommands.validate(filled().getPath(), Collections.singletonList("demo_dept")).getMsg();
        assertTrue(other.startsWith("系统检测到上传文件不属于当前页面对应的导入模板"), other);

        // The disabled template's own file is passed unfilled, yet the message names the disabled
        // template and not an empty file, so that check comes first.
        String disabled = ValidateCommands.validate(TemplateCommands.template("IMPT_DEMO_PERSON_OFF"), PERSON_PAGE).getMsg();
        assertTrue(disabled.contains("“IMPT_DEMO_PERSON_OFF”对应的模板未启用"), disabled);

        // Row index 1 above the school column names the entity or entry the column belongs to;
        // writing jobentry there makes the message quote that code.
        String entry = ValidateCommands.validate(edit(filled(), 1, column("school"), "jobentry").getPath(), PERSON_PAGE).getMsg();
        assertTrue(entry.contains("实体或单据体编码“jobentry”"), entry);

        // The unfilled template has no data rows and is judged an empty file.
        String empty = ValidateCommands.validate(template, PERSON_PAGE).getMsg();
        assertTrue(empty.contains("判断为空文件"), empty);
    }

    @Test
    void oneSheetTemplateOfTwoEntitiesIsCheckedAcrossItsWidth() throws Exception {
        List<String> projectPage = Collections.singletonList("demo_project");
        // This template puts the project's and the task's columns on one sheet; unfilled it is
        // empty as well.
        String mess = TemplateCommands.template("IMPT_DEMO_PRJ_MESS");
        String empty = ValidateCommands.validate(mess, projectPage).getMsg();
        assertTrue(empty.contains("判断为空文件"), empty);

        // fillByEntity takes keys prefixed by entity id, so this single row fills the columns of
        // both entities.
        File file = TestWorkbooks.fillByEntity(mess, Collections.singletonList(ImportBranchSupport.row(
            "demo_project:number=TC21", "demo_project:name.zh_CN=App", "demo_task:number=TC21-1", "demo_task:name.zh_CN=Design")));
        // column 5 holds the task's name.zh_CN key
        String noTaskName = ValidateCommands.validate(edit(file, 3, 5, null).getPath(), projectPage).getMsg();
        // The task's missing required field is named as name, without the language suffix of its
        // key.
        assertTrue(noTaskName.contains("必填字段“name”"), noTaskName);
    }

    @Test
    void uploadPluginReplacesTheFile() throws Exception {
        // Spaces around the number, which the plug-in's copy of the file no longer has.
        Map<String, String> padded = person(" TC09 ");
        File file = TestWorkbooks.fill(template, "Person", Collections.singletonList(padded));

        // Runs the upload event with DemoPagePlugin, named by class, as the import plug-in; the
        // data of the result describes the new file.
        Result result = ValidateCommands.uploadEvent(file.getPath(), DemoPagePlugin.class.getName());

        assertTrue(result.isSuccess(), result.getMsg());
        @SuppressWarnings("unchecked")
        Map<String, String> newFile = (Map<String, String>) result.getData();
        // The replacement is fetched from its serverUrl to a local path so it can be read.
        String copy = ImportFileUtil.downloadFile(newFile.get("serverUrl"));
        // Row index 5 is the first data row; its number cell comes back trimmed.
        assertEquals("TC09", TestWorkbooks.read(copy, 0).get(5).get(column("number")));
    }
}
