/*
 * Drives a JavaFX window that loads a save file on a background task, shows its two budgets, and
 * lets the user shift money between them with a slider before writing them back. Opening a file
 * remembers its folder, runs LoadFileTask, and on success keeps the hex rows and both initial
 * budgets as shared state. Apply takes the entered player salary out of the salary budget and sets
 * the slider range to the combined total, and each slider move then splits that total between the
 * two labels. Save adds the player salary back onto the salary budget and hands both values and
 * the hex rows to FileService.
 */
import java.io.File;
import java.util.Map;
import java.util.Properties;

import javafx.beans.binding.Bindings;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import org.apache.log4j.Logger;

import service.DecryptService;
import service.FileService;

import task.LoadFileTask;

import util.Util;

public class Controller {

    static final Logger logger = Logger.getLogger(Controller.class);
    private final FileService fileService;
    private final DecryptService decryptService;

    @FXML
    private Slider slider;

    @FXML
    private ProgressIndicator progressIndicator;

    @FXML
    private TextField tfPlayerSalary;
    /**
     * Numeric value behind tfPlayerSalary, kept in step by the text listener in initialize, while
     * the field itself shows the formatted text.
     */
    private LongProperty playerSalaryValue = new SimpleLongProperty(0);

    @FXML
    private Label lblTransferBudgetValue;
    private LongProperty transferBudgetValue = new SimpleLongProperty(0);

    @FXML
    private Label lblSalaryBudgetValue;
    private LongProperty salaryBudgetValue = new SimpleLongProperty(0);
    /**
     * The slider listener of the last Apply. Each one holds the max of its own Apply.
     */
    private ChangeListener<Number> sliderListener = (observable, oldValue, newValue) -> {};

    @FXML
    private Button btnApply;

    @FXML
    private Button btnSaveML;

    @FXML
    private Button btnOpenMLFile;


    /**
     * Budgets as read from the loaded file. Apply always starts from these, so pressing it again
     * with another salary does not stack deductions.
     */
    private int transferBudgetInitialValue = 0;
    private int salaryBudgetInitialValue = 0;

    /**
     * Rows of the loaded file keyed by byte offset. FileService.saveFile edits this map in place,
     * so a second save starts from the first save's values.
     */
    private Map<Integer, String> hexMap = null;
    private File selectedFile = null;


    public Controller() {
        fileService = new FileService();
        decryptService = new DecryptService();
    }

    public void initialize() {
        // Two-way bindings through Util.NUMBER_FORMAT, so setting either LongProperty updates its
        // label text.
        Bindings.bindBidirectional(lblTransferBudgetValue.textProperty(), transferBudgetValue, Util.NUMBER_FORMAT);
        Bindings.bindBidirectional(lblSalaryBudgetValue.textProperty(), salaryBudgetValue, Util.NUMBER_FORMAT);
        // Strips non-digits, stores the number, then writes back the formatted number. That write
        // fires this listener again, which strips the formatting and parses the same digits, so
        // playerSalaryValue stays the entered number.
        tfPlayerSalary.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                return;
            }

            if (!newValue.matches("\\d*")) {
                String value = newValue.replaceAll("[^\\d]", "");
                if (value.isEmpty()) {
                    // Nothing numeric is left, so the field is cleared and the last stored salary
                    // is kept. The empty text then returns early above.
                    tfPlayerSalary.setText(value);
                    return;
                }
                playerSalaryValue.set(Integer.parseInt(value));
            } else {
                playerSalaryValue.set(Integer.parseInt(newValue));
            }

            tfPlayerSalary.setText(Util.NUMBER_FORMAT.format(playerSalaryValue.getValue()));
        });
    }

    public void btnOpenMLFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();

        // set last folder location
        Properties properties = this.fileService.readProperties();

        if (properties != null) {
            File lastPath = new File(properties.getProperty(Util.PROPERTY_LAST_PATH));
            fileChooser.setInitialDirectory(lastPath.exists() ? lastPath : null);
        }

        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile == null) {
            return;
        }

        // save file location
        this.selectedFile = selectedFile;
        // writeProperty rewrites the whole properties file with only this key.
        this.fileService.writeProperty(Util.PROPERTY_LAST_PATH, selectedFile.getParentFile().getPath());

        logger.info("Loading file: " + selectedFile.getPath());

        LoadFileTask loadFileTask = new LoadFileTask(selectedFile);

        this.progressIndicator.setVisible(true);
        // Drops the binding to an earlier task before the indicator follows this one.
        this.progressIndicator.progressProperty().unbind();
        this.progressIndicator.progressProperty().bind(loadFileTask.progressProperty());

        // JavaFX delivers this event on the application thread, so the controls and labels can be
        // changed here. The controls are re-enabled whether or not a result came back.
        loadFileTask.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, (event) -> {
            this.progressIndicator.setVisible(false);
            this.tfPlayerSalary.setDisable(false);
            this.btnApply.setDisable(false);
            this.btnOpenMLFile.setDisable(false);

            // A null result means the file could not be read, and the state from any earlier file
            // is left as it was.
            LoadFileTask.LoadFileTaskResult loadFileTaskResult = loadFileTask.getValue();
            if (loadFileTaskResult == null) {
                Alert alert = new Alert(Alert.AlertType.ERROR, "File could not be opened: " + selectedFile.getPath(), ButtonType.OK);
                alert.showAndWait();
            } else {
                this.hexMap = loadFileTaskResult.getHexMap();
                this.transferBudgetInitialValue = loadFileTaskResult.getTransferBudgetInitialValue();
                this.salaryBudgetInitialValue = loadFileTaskResult.getSalaryBudgetInitialValue();

                this.transferBudgetValue.setValue(this.transferBudgetInitialValue);
                this.salaryBudgetValue.setValue(this.salaryBudgetInitialValue);
            }

            logger.info("Loading file complete");
        });

        // disable btn while loading the ML file
        this.btnOpenMLFile.setDisable(true);

        // The task runs on its own thread so the dialog and UI stay responsive, and results come
        // back only through the handler above.
        new Thread(loadFileTask).start();
    }

    public void btnApply(ActionEvent actionEvent) {
        // Example: transfer 1,000,000, salary 500,000, player 200,000 gives 1,300,000. A salary of
        // zero or less, or one at or above both budgets together, is rejected.
        int calculatedTotalBudget = this.transferBudgetInitialValue + this.salaryBudgetInitialValue - this.playerSalaryValue.intValue();

        if (this.playerSalaryValue.intValue() <= 0 || calculatedTotalBudget <= 0) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Invalid player salary", ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // The labels are reset from the initial budgets, with the player salary taken only from
        // the salary side.
        this.transferBudgetValue.setValue(this.transferBudgetInitialValue);
        this.salaryBudgetValue.setValue(this.salaryBudgetInitialValue - this.playerSalaryValue.intValue());

        // calculate max budget
        int max = this.transferBudgetInitialValue + (this.salaryBudgetInitialValue - this.playerSalaryValue.intValue());

        // Only one listener acts, and none while Apply sets the slider.
        this.slider.valueProperty().removeListener(this.sliderListener);

        this.btnSaveML.setDisable(false);
        this.slider.setDisable(false);
        // Max is the combined budget left after the salary, 1,300,000 in the example, and the
        // slider value is the salary budget. Setting it here gives 1,300,000 minus 1,000,000, that
        // is 300,000, and no listener is attached while it is set.
        this.slider.setMax(max);
        this.slider.setValue(max - this.transferBudgetValue.get());

        // Captures this Apply's max. Moving the slider to 400,000 gives transfer 900,000 and
        // salary 400,000, and the two always add up to max.
        this.sliderListener = (observable, oldValue, newValue) -> {
            int sliderValue = newValue.intValue();

            this.transferBudgetValue.set(max - sliderValue);
            this.salaryBudgetValue.set(sliderValue);
        };
        this.slider.valueProperty().addListener(this.sliderListener);
    }

    public void btnSaveML(ActionEvent actionEvent) {
        if (this.hexMap == null) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Nothing can be saved", ButtonType.OK);
            alert.showAndWait();
            return;
        }

        formattedLog("transferBudgetValue", String.valueOf(this.transferBudgetValue.get()));
        formattedLog("salaryBudgetValue", String.valueOf(this.salaryBudgetValue.get()));
        formattedLog("playerSalaryValue", String.valueOf(this.playerSalaryValue.get()));
        formattedLog("salaryBudgetValue + playerSalaryValue", String.valueOf(this.salaryBudgetValue.get() + this.playerSalaryValue.get()));

        // The player salary is added back, so in the example 900,000 and 600,000 are written.
        // saveFile returns true on failure.
        boolean hasError = this.fileService.saveFile(this.hexMap, this.selectedFile.getPath(), this.transferBudgetValue.get(), this.salaryBudgetValue.get() + this.playerSalaryValue.get());

        if (hasError) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Nothing can be saved", ButtonType.OK);
            alert.showAndWait();
        } else {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "File saved", ButtonType.OK);
            alert.showAndWait();
        }
    }


    //region private methods

    private void formattedLog(String subject, String content) {
        // Subject left-aligned in 30 characters, value right-aligned in 30, so the save log lines
        // up in columns.
        logger.info(String.format("%-30s %30s", subject, content));
    }
    //endregion
}
