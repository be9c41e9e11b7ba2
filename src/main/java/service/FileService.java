/*
 * Reads a decrypted data file into hex text rows, reads two budgets from fixed rows, and writes
 * edited budgets back before running the encrypter. readFile keys each row of up to 16 bytes by
 * its starting byte offset in a TreeMap, so walking the values in saveFile rebuilds the bytes in
 * file order. A budget sits in bytes 12 to 15 of its row, little endian, in units of 100, and
 * getValueFromLine and integerToHexStringPairwiseReversed convert between the two forms. saveFile
 * edits the caller's map, turns the rows back into bytes, writes them to the temporary data file,
 * then calls DecryptService.encryptFile. It also reads and writes a one-key properties file.
 */
package service;

import static util.Util.PATH_PROPERTIES;
import static util.Util.PATH_TMP_DECRYPTED;
import static util.Util.PATH_TMP_DECRYPTED_DATA_DAT;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class FileService {

    static final Logger logger = Logger.getLogger(FileService.class);
    /**
     * Map keys, that is the byte offsets of the rows holding the transfer budget and the salary
     * budget, 16 bytes apart.
     */
    private static int blockTransferBudget = 12696240;
    private static int blockSalaryBudget = 12696256;

    private final DecryptService decryptService;

    public FileService() {
        decryptService = new DecryptService();
    }

    /**
     * Returns true on success, the opposite sense to saveFile and the encrypt call. Any exception
     * is logged and gives false.
     */
    private boolean writeFile(String filename, String hexStringContent) {
        try {
            OutputStream os = new FileOutputStream(filename);
            os.write(toByteArray(hexStringContent));
            os.close();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Each row is the read bytes as two-digit uppercase hex, each followed by a space. On a
     * missing or unreadable file the map holds whatever rows were read, possibly none.
     */
    public Map<Integer, String> readFile(String filename) {
        Map<Integer, String> hexContent = new TreeMap<>();

        try {
            FileInputStream fin = new FileInputStream(filename);
            int offset = 0;
            int len = 0;
            byte[] data = new byte[16];

            try {
                while (len != -1) {
                    // At end of file read returns -1, the loop body still runs once, and an empty
                    // row is stored at the final offset, which adds nothing when rows are joined.
                    len = fin.read(data);
                    StringBuilder hexStringRow = new StringBuilder();
                    for (int j = 0; j < len; j++) {
                        hexStringRow.append(String.format("%02X ", data[j]));
                    }
                    hexContent.put(offset, hexStringRow.toString());
                    offset += len;
                }
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
                logger.info(e.getMessage());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.info(e.getMessage());
        }

        return hexContent;
    }

    public int getTransferBudget(Map<Integer, String> hexFile) {
        // Null if the file had no row at that offset.
        String hexString = hexFile.get(FileService.blockTransferBudget);

        return getValueFromLine(hexString);
    }

    public int getSalaryBudget(Map<Integer, String> hexFile) {
        String hexString = hexFile.get(FileService.blockSalaryBudget);

        return getValueFromLine(hexString);
    }

    /**
     * Changes hexMap in place. Returns true when writing the data file or encrypting it fails.
     */
    public boolean saveFile(Map<Integer, String> hexMap, String filename, long transferBudget, long salaryBudget) {
        // Both values are raised to at least 100 so that dropping the last two digits below leaves
        // a number.
        List<String> transferBudgetHexList = integerToHexStringPairwiseReversed(Math.max(100, transferBudget));
        List<String> salaryBudgetHexList = integerToHexStringPairwiseReversed(Math.max(100, salaryBudget));

        String transferBudgetReplaced = replaceValuesInLine(hexMap.get(FileService.blockTransferBudget), transferBudgetHexList);
        formattedLog("transferBudgetReplaced", transferBudgetReplaced);
        formattedLog("hexMap before blockTransferBudget", hexMap.get(FileService.blockTransferBudget));
        hexMap.put(FileService.blockTransferBudget, transferBudgetReplaced);
        formattedLog("hexMap after blockTransferBudget", hexMap.get(FileService.blockTransferBudget));

        String salaryBudgetReplaced = replaceValuesInLine(hexMap.get(FileService.blockSalaryBudget), salaryBudgetHexList);
        formattedLog("salaryBudgetReplaced", salaryBudgetReplaced);
        formattedLog("hexMap before blockSalaryBudget", hexMap.get(FileService.blockSalaryBudget));
        hexMap.put(FileService.blockSalaryBudget, salaryBudgetReplaced);
        formattedLog("hexMap after blockSalaryBudget", hexMap.get(FileService.blockSalaryBudget));

        StringBuilder sb = new StringBuilder();
        // TreeMap values come in ascending offset order, so the joined text is the whole file in
        // order.
        for (String hexString : hexMap.values()) {
            sb.append(hexString);
        }

        String hexString = sb.toString();
        // Spaces are removed so toByteArray sees pairs of hex digits only.
        hexString = hexString.replaceAll(" ", "");

        boolean hasErrorWritingFile = !writeFile(PATH_TMP_DECRYPTED_DATA_DAT, hexString);
        if (hasErrorWritingFile) {
            logger.info("Error while writing file: " + PATH_TMP_DECRYPTED_DATA_DAT);
            return true;
        } else {
            logger.info("Written file " + PATH_TMP_DECRYPTED_DATA_DAT + " successfully");
        }

        // Encrypts the whole tmp_decrypted directory into the selected file.
        boolean hasError = this.decryptService.encryptFile(PATH_TMP_DECRYPTED, filename);
        // Result is the encrypter's, so true means failure.
        if (hasError) {
            logger.info("Error while encrypting file");
        } else {
            logger.info("Encrypted file successfully");
        }

        return hasError;
    }

    public Properties readProperties() {
        Properties prop = new Properties();
        InputStream input = null;

        try {
            input = new FileInputStream(PATH_PROPERTIES);
            prop.load(input);
        } catch (IOException e) {
            logger.info(PATH_PROPERTIES + " does not exist");
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return prop;
    }

    public void writeProperty(String key, String value) {
        // A fresh Properties is stored, so any other keys in the file are lost. An IO failure is
        // only printed.
        Properties prop = new Properties();
        OutputStream output = null;
        try {
            output = new FileOutputStream(PATH_PROPERTIES);
            prop.setProperty(key, value);
            prop.store(output, null);
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //region private methods
    private List<String> integerToHexStringPairwiseReversed(long value) {
        // Example: 1,234,500 becomes "12345", that is 0x3039, formatted as "003039" and split into
        // the list 39, 30, 00, lowest byte first. Any hundreds digits are dropped, not rounded.
        String valueString = String.valueOf(value);

        // budgets are stored divided by 100
        valueString = valueString.substring(0, valueString.length() - 2);

        String hexString = String.format("%06X", Integer.parseInt(valueString));

        List<String> result = new ArrayList<>();

        // Pairs are taken from the right, which gives little endian order. A value needing more
        // than six hex digits yields more than three pairs, and replaceValuesInLine uses only the
        // first three.
        for (int i = hexString.length() - 2; i >= 0; i -= 2) {
            result.add(hexString.substring(i, i + 2));
        }

        return result;
    }

    private String replaceValuesInLine(String hexString, List<String> hexList) {
        // The trailing space of a row gives no empty last token, so a full row splits into tokens
        // 0 to 15.
        String[] split = hexString.split(" ");

        // Only bytes 12 to 14 are written, and byte 15 keeps its old value.
        split[12] = hexList.get(0);
        split[13] = hexList.get(1);
        split[14] = hexList.get(2);

        return String.join(" ", split);
    }

    private int getValueFromLine(String hexString) {
        String[] splittedHexString = hexString.split(" ");

        // last four bytes of the row, little endian
        StringBuilder budgetHex = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            // Reads tokens 15, 14, 13, 12 in that order, turning the little endian bytes into a
            // big endian hex string. With 39 30 00 00 in bytes 12 to 15 this gives "00003039",
            // that is 12345.
            budgetHex.append(splittedHexString[16 - i]);
        }

        int budgetInt = Integer.parseInt(budgetHex.toString(), 16);
        // Appending "00" multiplies by 100, so 12345 becomes 1,234,500.
        String fixedBudgetInt = String.valueOf(budgetInt) + "00";

        return Integer.parseInt(fixedBudgetInt);
    }

    private byte[] toByteArray(String s) throws Exception {
        int len = s.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + len);
        }

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters becomes one byte, high digit first: "3F" gives 3 times 16
            // plus 15, that is 63.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    private void formattedLog(String subject, String content) {
        // Wider columns than the controller's log, 50 and 40 characters, since the values here are
        // whole hex rows.
        logger.info(String.format("%-50s %40s", subject, content));
    }
    //endregion
}
