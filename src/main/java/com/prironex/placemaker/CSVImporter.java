package com.prironex.placemaker;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderHeaderAware;
import com.prironex.placemaker.ui.stopDetails.ColorPickerFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class CSVImporter {

    ArrayList<ImportRecord> importedRecords = new ArrayList<>();

    public ArrayList<ImportRecord> processDataWithHeader(BufferedReader reader) throws IOException {
        // The same list instance is cleared and returned on every call, so a list returned earlier
        // is emptied by the next import.
        importedRecords.clear();

        CSVReaderHeaderAware csvReader = new CSVReaderHeaderAware(reader);
        Map<String, String> record;
        while ((record = csvReader.readMap()) != null) {
            ImportRecord newRecord = new ImportRecord();
            // For each column, compare the header name with known names and process individually
            for(Map.Entry<String, String> column : record.entrySet())
            {
                // Keys must equal the header text exactly, including case. Unknown columns are
                // ignored.
                switch(column.getKey().replace("\uFEFF", "")) {
                    case "name":
                        newRecord.name = column.getValue();
                        break;
                    case "address":
                    case "city and state":
                        if (newRecord.streetAddress.isEmpty()) {
                            newRecord.streetAddress = column.getValue();
                        } else {
                            newRecord.streetAddress += " " + column.getValue();
                        }
                        break;
                    case "postal code":
                        if (newRecord.streetAddress.isEmpty()) {
                            newRecord.streetAddress = column.getValue();
                        } else {
                            newRecord.streetAddress += " " + column.getValue();
                        }
                        newRecord.postalCode = column.getValue();
                        break;
                    case "phonenumber":
                        newRecord.phoneNumber = column.getValue();
                        break;
                    case "notes":
                        newRecord.notes = column.getValue();
                        break;
                }
            }

            importedRecords.add(newRecord);
        }
        return importedRecords;
    }

    public ArrayList<ImportRecord> processData(CSVReader reader) {
        importedRecords.clear();
        String[] record;
        try {
            /* Loop over every record
             * Check first line for headers
             * if header is found, set record order, process every other row and return results*/
            int lineNumber = 0;// Use this to count iterations

            ArrayList<String> headerRow = new ArrayList<>();

            while ((record = reader.readNext()) != null) {
                // The first row is taken as the header and never becomes a record.
                if (lineNumber == 0) {
                    for(int i = 0; i < record.length; ++i) {
                        // A file saved as UTF-8 by a spreadsheet may start with a byte order mark.
                        headerRow.add(i, record[i].replace("\uFEFF", ""));
                    }
                } else {
                    ImportRecord newRecord = parseGenericRowWithHeader(record, headerRow);
                    importedRecords.add(newRecord);
                }
                lineNumber++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A short row or a failed read fails the whole import, so no rows are silently lost.
            throw new RuntimeException(e);
        }

        return importedRecords;
    }

    private ImportRecord parseGenericRowWithHeader(String[] row, ArrayList<String> headers) {
        ImportRecord importRecord = new ImportRecord();
        for(int i = 0; i < headers.size(); i++) {
            // Header names are lowercased here, but processDataWithHeader compares them as
            // written.
            switch(headers.get(i).toLowerCase()) {
                case "name":
                    // A row shorter than the header row throws here. processData reports that
                    // as a failed import.
                    importRecord.name = row[i];
                    break;
                case "address":
                case "city and state":
                    // Address, city and state and postal code are joined with spaces in column
                    // order, empty ones left out. For example, "1 Main St", "Springfield IL" and
                    // "62701" become "1 Main St Springfield IL 62701".
                    if (importRecord.streetAddress.isEmpty()) {
                        importRecord.streetAddress = row[i];
                    } else if (!row[i].isEmpty()) {
                        importRecord.streetAddress += " " + row[i];
                    }
                    break;
                case "postal code":
                    if (importRecord.streetAddress.isEmpty()) {
                        importRecord.streetAddress = row[i];
                    } else if (!row[i].isEmpty()) {
                        importRecord.streetAddress += " " + row[i];
                    }
                    importRecord.postalCode = row[i];
                    break;
                case "phonenumber":
                    importRecord.phoneNumber = row[i];
                    break;
                case "color":
                    // Colour names must match in lowercase. Any other value leaves the record's
                    // default colour.
                    switch (row[i]) {
                        case "orange": importRecord.color = ColorPickerFragment.placeMakerOrange; break;
                        case "red": importRecord.color = ColorPickerFragment.routerRed; break;
                        case "yellow": importRecord.color = ColorPickerFragment.routerYellow; break;
                        case "purple": importRecord.color = ColorPickerFragment.routerPurple; break;
                        case "blue": importRecord.color = ColorPickerFragment.routerBlue; break;
                        case "magenta": importRecord.color = ColorPickerFragment.routerMagenta; break;
                        case "green": importRecord.color = ColorPickerFragment.routerGreen; break;
                        case "gray": importRecord.color = ColorPickerFragment.routerGray; break;
                        case "brown": importRecord.color = ColorPickerFragment.routerBrown; break;
                        case "white": importRecord.color = ColorPickerFragment.white; break;
                    }
                    break;
                case "notes":
                    importRecord.notes = row[i];
                    break;
            }
        }
        return  importRecord;
    }

    /* Read the row assuming format is in the following columns:
     * 0. Name of Company
     * 1. Address (street address)
     * 2. City and State
     * 3. Postal Code
     * 4. Phone Number
     * 5. Notes Section
     * */
    private ImportRecord parseGenericRow(String[] row) {
        ImportRecord importRecord = new ImportRecord();

        if(row.length > 0)
            importRecord.name = row[0];
        // Street and city are joined with ", " only when the row has at least three columns and
        // one of them is non-empty.
        if(row.length > 2)
            if(!(row[1].isEmpty() && row[2].isEmpty()))
                importRecord.streetAddress = row[1] + ", " + row[2];
        if(row.length > 3)
            importRecord.postalCode = row[3];
        if(row.length > 4)
            importRecord.phoneNumber = row[4];
        if(row.length > 5)
            importRecord.notes = row[5];
        return importRecord;
    }
}
