/*
 * Loads a user-chosen save file in the background as a JavaFX Task. It decrypts the file into a
 * fixed temporary directory, reads the decrypted data file into a map keyed by integer, and pulls
 * the transfer and salary budgets out of that map. It returns all three bundled in a result
 * object. When decryption reports an error it returns null, so whoever consumes the task's value
 * must check for null first.
 */
package task;

import static util.Util.PATH_TMP_DECRYPTED;
import static util.Util.PATH_TMP_DECRYPTED_DATA_DAT;

import java.io.File;
import java.util.Map;

import javafx.concurrent.Task;

import org.apache.log4j.Logger;

import service.DecryptService;
import service.FileService;

public class LoadFileTask extends Task<LoadFileTask.LoadFileTaskResult> {

    static final Logger logger = Logger.getLogger(LoadFileTask.class);

    private final File selectedFile;
    private final FileService fileService;
    private final DecryptService decryptService;

    /**
     * Only stores the file and creates the two services; no decryption or reading happens until
     * call runs.
     */
    public LoadFileTask(File selectedFile) {
        this.selectedFile = selectedFile;
        this.fileService = new FileService();
        this.decryptService = new DecryptService();
    }

    @Override
    protected LoadFileTaskResult call() {
        // A true return from decryptFile means failure, which is why the error branch is taken on
        // true.
        boolean hasError = decryptService.decryptFile(selectedFile.getPath(), PATH_TMP_DECRYPTED);

        if(hasError) {
            logger.info("Error while decrypting file: " + selectedFile.getPath());
            // Returning null skips reading entirely, since the decrypted data file may not exist
            // or may be stale.
            return null;
        } else {
            logger.info("Decrypted file successfully");
        }

        // This path lies inside the directory written by the decrypt step above, so decryption
        // must run first.
        Map<Integer, String> hexMap = fileService.readFile(PATH_TMP_DECRYPTED_DATA_DAT);
        logger.info("Created Hex Map successfully");

        // Both budgets come from the same map and are logged before being returned.
        Integer transferBudgetInitialValue = fileService.getTransferBudget(hexMap);
        Integer salaryBudgetInitialValue = fileService.getSalaryBudget(hexMap);
        logger.info("Read budgets successfully");

        logger.info("transferBudgetInitialValue=" + transferBudgetInitialValue);
        logger.info("salaryBudgetInitialValue=" + salaryBudgetInitialValue);

        return new LoadFileTaskResult(
            hexMap,
            transferBudgetInitialValue,
            salaryBudgetInitialValue);
    }

    /**
     * Declared as an inner class, so each instance belongs to an enclosing task instance.
     */
    public class LoadFileTaskResult {
        private Map<Integer, String> hexMap;
        private Integer transferBudgetInitialValue;
        private Integer salaryBudgetInitialValue;

        LoadFileTaskResult(Map<Integer, String> hexMap, Integer transferBudgetInitialValue, Integer salaryBudgetInitialValue) {
            this.hexMap = hexMap;
            this.transferBudgetInitialValue = transferBudgetInitialValue;
            this.salaryBudgetInitialValue = salaryBudgetInitialValue;
        }

        public Map<Integer, String> getHexMap() {
            return hexMap;
        }

        public void setHexMap(Map<Integer, String> hexMap) {
            this.hexMap = hexMap;
        }

        public Integer getTransferBudgetInitialValue() {
            return transferBudgetInitialValue;
        }

        public void setTransferBudgetInitialValue(Integer transferBudgetInitialValue) {
            this.transferBudgetInitialValue = transferBudgetInitialValue;
        }

        public Integer getSalaryBudgetInitialValue() {
            return salaryBudgetInitialValue;
        }

        public void setSalaryBudgetInitialValue(Integer salaryBudgetInitialValue) {
            this.salaryBudgetInitialValue = salaryBudgetInitialValue;
        }
    }
}
