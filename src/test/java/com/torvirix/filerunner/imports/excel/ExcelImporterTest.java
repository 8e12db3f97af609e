/*
 * Writes a small workbook as .xlsx and as .xls with the same code, then imports it into PostgreSQL
 * and compares the created columns and the stored rows. The sheet has a title row above the
 * header, a missing cell and date-formatted cells. The settings are the ones a preview would
 * leave: a column renamed, one left out and a date column typed DATETIME.
 */
package com.torvirix.filerunner.imports.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.filerunner.imports.core.ColumnSelected;
import com.torvirix.filerunner.imports.core.FileImporterModel;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.RecordingStatus;
import com.torvirix.filerunner.sql.ServerDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Importing a sheet of an .xlsx (streamed) and an .xls file into PostgreSQL with the columns,
 * names and types a preview leaves in the settings.
 */
class ExcelImporterTest {

	@TempDir
	static File folder;

	@ParameterizedTest(name = "{0}")
	@ValueSource(strings = { "xlsx", "xls" })
	void importsChosenColumnsWithTheirTypes(String extension) throws Exception {
		File file = new File(folder, "people." + extension);
		// XSSFWorkbook writes the .xlsx format and HSSFWorkbook the .xls format; both sit behind
		// the Workbook interface, so the rest is shared.
		try (Workbook wb = extension.equals("xlsx") ? new XSSFWorkbook() : new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			CellStyle dateStyle = wb.createCellStyle();
			// Without a date format a date cell holds only a number, so this style is what marks
			// the "born" cells as dates.
			dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
			Sheet sheet = wb.createSheet("people");
			// Row 0 holds only a title; setSkipBeforeHeader(1) below makes row 1 the header.
			sheet.createRow(0).createCell(0).setCellValue("A title row to skip");
			Row header = sheet.createRow(1);
			String[] names = { "name", "age", "note", "born" };
			for (int i = 0; i < names.length; i++) {
				header.createCell(i).setCellValue(names[i]);
			}
			// Each entry is name, age, note and birth date; Bo's note is null.
			Object[][] data = { { "Ann", 41, "x", LocalDate.of(1983, 5, 2) }, { "Bo", 7, null, LocalDate.of(2017, 12, 24) } };
			for (int r = 0; r < data.length; r++) {
				Row row = sheet.createRow(r + 2);
				row.createCell(0).setCellValue((String) data[r][0]);
				row.createCell(1).setCellValue((Integer) data[r][1]);
				// A null note means no cell at all is created, so the importer must cope with a
				// gap in a row.
				if (data[r][2] != null) {
					row.createCell(2).setCellValue((String) data[r][2]);
				}
				// Midnight in the system zone, so the stored timestamp reads back as 00:00:00.
				row.createCell(3).setCellValue(Date.from(((LocalDate) data[r][3]).atStartOfDay(ZoneId.systemDefault()).toInstant()));
				row.getCell(3).setCellStyle(dateStyle);
			}
			wb.write(out);
		}
		Database db = LocalServers.postgres();
		String table = "excel_import_" + extension;
		LocalServers.execute(db, LocalServers.DATABASE, "DROP TABLE IF EXISTS " + table);
		FileImporterModel model = new FileImporterModel();
		model.setTableName(table);
		// As the preview leaves them: detected types, "age" renamed and "note" left out.
		ExcelImportSettings settings = new ExcelImportSettings();
		settings.setSkipBeforeHeader(1);
		// The names here, not the header's, name the table columns: "age" is stored as "years".
		settings.setDbColumns(new ArrayList<>(List.of(new Column("name", ColumnType.TEXT), new Column("years", ColumnType.INT),
				new Column("note", ColumnType.TEXT), new Column("born", ColumnType.DATETIME))));
		ColumnSelected selected = new ColumnSelected(4);
		selected.setSelected(3, false);
		settings.setColumnSelected(selected);

		ImportResult result = new ExcelImporter(model, List.of(new ServerDatabase(db, LocalServers.DATABASE))).execute(new RecordingStatus(), settings,
				file);

		assertTrue(result.isSuccessful(), result.getFailureReason());
		assertEquals(2, result.getRowsImported());
		// The table gets an integer row_id first, then the selected columns; "note" is absent and
		// DATETIME becomes timestamp without time zone.
		assertEquals(List.of("row_id|integer", "name|text", "years|integer", "born|timestamp without time zone"),
				RecordingStatus.rows(db, LocalServers.DATABASE, "SELECT column_name, data_type FROM information_schema.columns WHERE table_name = '"
						+ table + "' ORDER BY ordinal_position"));
		// row_id counts the data rows from 1 in sheet order, so the title and header rows are not
		// numbered.
		assertEquals(List.of("1|Ann|41|1983-05-02 00:00:00", "2|Bo|7|2017-12-24 00:00:00"),
				RecordingStatus.rows(db, LocalServers.DATABASE, "SELECT * FROM " + table + " ORDER BY row_id"));
	}
}
