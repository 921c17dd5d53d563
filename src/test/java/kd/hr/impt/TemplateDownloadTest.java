/*
 * The template download as the template list runs it (genPreView through DispatchServiceHelper) and
 * as the progress form runs it (TplDownLoadTask through the form's plug-in): the generated workbook,
 * the rows of picked persons, a custom template attachment, and a template without import fields.
 * Template copies made here take pks 2590-2599.
 */
package kd.hr.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormRuntime;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.TemplateCommands;

class TemplateDownloadTest {

    /**
     * RequestContext is held per thread, so the demo context is set again before every test rather
     * than once for the class.
     */
    @BeforeEach
    void context() {
        RequestContext.set(ExampleHost.demoContext());
    }

    @Test
    void generatedTemplateHasTheKeysRequiredMarksCommentsAndDropdowns() throws Exception {
        // template returns the local path of the generated workbook, which is opened once with POI
        // for styles, comments and validations, and read again through TestWorkbooks for plain
        // cell texts.
        String path = TemplateCommands.template("IMPT_DEMO_PERSON");

        try (InputStream in = new FileInputStream(path); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // Row 0 holds the template number and row 1 the entity row: the main entity is named
            // at column 0 and the entry entity at column 7, so columns 7 and 8 (school,
            // graduation) belong to the entry.
            assertEquals("IMPT_DEMO_PERSON", text(sheet, 0, 0));
            assertEquals("demo_person", text(sheet, 1, 0));
            assertEquals("entryentity", text(sheet, 1, 7));
            // Row 3 is the key row; read gives each row as a TreeMap, so the values come in column
            // order, nine keys from A to I.
            assertEquals(Arrays.asList("number", "name.zh_CN", "name.en_US", "birthday", "gender", "dept.number",
                "dept.name", "school", "graduation"), new ArrayList<>(TestWorkbooks.read(path, 0).get(3).values()));
            // Row 4 is the column-name row: a required column gets a leading "*" (Number) and an
            // optional one does not (Birthday).
            assertEquals("*Number", text(sheet, 4, 0));
            assertEquals("Birthday", text(sheet, 4, 3));
            // the template's show name of the department number column (hies_fieldshowname)
            assertEquals("Department code", text(sheet, 4, 5));
            // The date column carries its expected format in the cell comment of its name cell.
            assertTrue(sheet.getRow(4).getCell(3).getCellComment().getString().getString().contains("yyyy-MM-dd"));
            // Sheet 1 is the hidden sheet that the dropdown validations point at.
            assertTrue(wb.isSheetHidden(1));
            assertTrue(wb.getSheetName(1).endsWith("DDM"));
            // The gender column (4) is checked for its exact list of values.
            assertEquals(Arrays.asList("Male", "Female"), dropdown(wb, sheet, 4));
            // other tests may add departments to the shared store
            assertTrue(dropdown(wb, sheet, 5).containsAll(Arrays.asList("D01", "D02")));
            assertFalse(dropdown(wb, sheet, 5).contains("D03"));
            // The department name column (6) gets its own dropdown beside the number column (5).
            assertTrue(dropdown(wb, sheet, 6).containsAll(Arrays.asList("Sales", "Finance")));
            // The used range is A1:I5, which is nine columns and the five header rows; the
            // template holds no data rows, and the validations on row 5 do not widen it.
            assertEquals("A1:I5", sheet.getCTWorksheet().getDimension().getRef());
        }
    }

    @Test
    void pickedPersonsComeAsRowsUnderTheHeaderWithOnlyThePersonColumnsFilled() throws Exception {
        // The two person pks are passed as the picked persons, so the template comes with one
        // prefilled row for each.
        String path = TemplateCommands.template("IMPT_DEMO_EDU", new Object[] {40001L, 40003L});

        List<Map<Integer, String>> rows = TestWorkbooks.read(path, 0);
        assertEquals(Arrays.asList("person.number", "person.name", "school", "graduation"),
            new ArrayList<>(rows.get(3).values()));
        // Seven rows are expected: the five header rows (0-4), then P001 at row 5 and P003 at row
        // 6, in the order the pks were passed.
        assertEquals(7, rows.size());
        assertEquals("P001", rows.get(5).get(0));
        assertEquals("Alice Wang", rows.get(5).get(1));
        // The school cell of a person row exists but is empty, because only the person columns are
        // filled.
        assertEquals("", rows.get(5).get(2));
        assertEquals("P003", rows.get(6).get(0));
        // the person field asks for a sheet of all persons
        List<Map<Integer, String>> persons = TestWorkbooks.read(path, 2);
        assertTrue(persons.stream().anyMatch(row -> "P002".equals(row.get(0))));
    }

    @Test
    void customTemplateIsReturnedAsItIsAndGetsThePickedPersonsRows() throws Exception {
        // The template is loaded and given pk 2590 from the range set aside in the header, so the
        // custom attachment hangs on that pk and not on the shared template.
        DynamicObject tpl = TemplateCommands.loadTemplate("IMPT_DEMO_EDU");
        tpl.set("id", 2590L);
        // A freshly generated workbook is uploaded as the custom file, and its server url becomes
        // the attachment url.
        String custom = ImportFileUtil.uploadFile("custom.xlsx", TemplateCommands.template("IMPT_DEMO_EDU"))
            .get("serverUrl");
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", custom);
        AttachmentServiceHelper.upload("hies_diaetplconf", 2590L, "attpanelapcustomtpl",
            Collections.singletonList(attachment));

        // With no persons picked, genPreView hands back the custom file's url unchanged, with no
        // new workbook built.
        assertEquals(custom, TemplateCommands.genPreView(tpl, new HashMap<>()).getData());

        Map<String, Object> param = new HashMap<>();
        // The parameter is shaped entity number → field → set of person pks; here person 40002 is
        // picked for demo_personedu.
        param.put("selectedPersonMap", Collections.singletonMap("demo_personedu",
            Collections.singletonMap("person", Collections.singleton(40002L))));
        Result filled = TemplateCommands.genPreView(tpl, param);
        // With persons picked, the result data is a temp file url, which downloadTempFile turns
        // into a local path to read.
        List<Map<Integer, String>> rows = TestWorkbooks.read(ImportFileUtil.downloadTempFile((String) filled.getData()), 0);
        // Six rows means the custom file's five header rows plus the single row for P002 at row 5.
        assertEquals(6, rows.size());
        assertEquals("P002", rows.get(5).get(0));
        assertEquals("Bob Li", rows.get(5).get(1));
    }

    @Test
    void progressFormRunsTheBackgroundTaskAndHandsOverTheWorkbook() throws Exception {
        // templateTask runs the progress form with the template and a null parameter, so no
        // persons are picked.
        FormRuntime progress = TemplateCommands.templateTask(TemplateCommands.loadTemplate("IMPT_DEMO_PERSON"), null);

        // The form must have driven its progress bar to 100, closed itself and offered exactly the
        // url read below.
        assertEquals(100, ((ProgressBar) progress.getView().getControl("progressbarap")).getPercent());
        assertTrue(progress.getView().isClosed());
        String url = progress.getView().getDownloads().get(0);
        // The workbook is handed over as a temp file url under /tempfile/, and cell A1 of its
        // first sheet again holds the template number.
        assertTrue(url.startsWith("/tempfile/"), url);
        assertEquals("IMPT_DEMO_PERSON", TestWorkbooks.read(ImportFileUtil.downloadTempFile(url), 0).get(0).get(0));
    }

    @Test
    void anEntityWithoutImportFieldsGivesTheTemplateError() throws Exception {
        DynamicObject tpl = TemplateCommands.loadTemplate("IMPT_DEMO_EDU");
        // Pk 2591 keeps this changed copy apart from the shared template and from the custom
        // template test.
        tpl.set("id", 2591L);
        // Turning off isimport on every tree row leaves every entity without an import field.
        tpl.getDynamicObjectCollection("tpltreeentryentity").forEach(row -> row.set("isimport", false));

        Result result = TemplateCommands.genPreView(tpl, new HashMap<>());
        assertFalse(result.isSuccess());
        // The failure comes back as a Result with this message, not as a thrown exception.
        assertEquals("每个实体都必须至少配置一个导入字段。", result.getMsg());

        FormRuntime progress = TemplateCommands.templateTask(tpl, null);
        // The progress form shows the same message as its only error notification, offers no
        // download and stays open.
        assertEquals(Collections.singletonList(result.getMsg()), progress.getView().getErrorNotifications());
        assertTrue(progress.getView().getDownloads().isEmpty());
        assertFalse(progress.getView().isClosed());
    }

    private static String text(XSSFSheet sheet, int row, int col) {
        // DataFormatter gives the text as the cell displays it; the row must exist, since getRow
        // returns null for a row that was never written.
        return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(col));
    }

    /** The values of the list validation on the data cells of a column. */
    private static List<String> dropdown(XSSFWorkbook wb, XSSFSheet sheet, int col) {
        // The validation is found by the top-left cell of its first region, and its list is read
        // from the cells it references.
        for (XSSFDataValidation validation : sheet.getDataValidations()) {
            CellRangeAddress range = validation.getRegions().getCellRangeAddresses()[0];
            // Row 5 is the first data row, directly under the column-name row 4.
            if (range.getFirstColumn() == col && range.getFirstRow() == 5) {
                List<String> values = new ArrayList<>();
                // formula1 is parsed as a cell area, such as a range on the hidden sheet, and each
                // referenced cell's text is read from the sheet the reference names.
                for (CellReference ref : new AreaReference(validation.getValidationConstraint().getFormula1(),
                    wb.getSpreadsheetVersion()).getAllReferencedCells()) {
                    values.add(text(wb.getSheet(ref.getSheetName()), ref.getRow(), ref.getCol()));
                }
                return values;
            }
        }
        // A column with no validation starting at row 5 gives an empty list, so the equality and
        // containsAll checks above fail for it.
        return Collections.emptyList();
    }
}
