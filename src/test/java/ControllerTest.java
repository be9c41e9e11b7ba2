/*
 * Drives the main view through TestFX: a synthetic save is built and loaded once with
 * LoadFileTask, and each test then shows a fresh view whose controller gets that result by
 * reflection. Budgets are checked through the labels, the slider and the bytes written back to the
 * save. Changes to controls go through interact, which runs them on the FX thread, while clicks
 * and typing go through the robot.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.LongProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

import task.LoadFileTask;

import util.Util;

/**
 * Drives the real view. The native file chooser can't be driven, so the tests behind it run
 * LoadFileTask on a save made here and set what the open's success handler sets. The working
 * directory is stubs/, where the stand-in decrypter/encrypter lives.
 */
@ExtendWith(ApplicationExtension.class)
class ControllerTest extends FxRobot {

    /**
     * Byte offsets in the save body where the two budgets are written, each as four little-endian
     * bytes at offset 12 of its row.
     */
    private static final int TRANSFER_ROW = 12696240;
    private static final int SALARY_ROW = 12696256;
    /**
     * Written before the body, and expected back unchanged in front of it after a save.
     */
    private static final String HEADER = "STAND-IN SAVE\n";

    @TempDir
    static Path dir;
    private static byte[] data;
    private static File save;
    /**
     * Loaded once, so views opened after the save test still get the original budgets.
     */
    private static LoadFileTask.LoadFileTaskResult loaded;

    private Stage stage;

    @BeforeAll
    static void makeAndLoadSave() throws Exception {
        // Sized so the salary row's four budget bytes end exactly at the last byte: SALARY_ROW +
        // 15 is data.length - 1.
        data = new byte[SALARY_ROW + 16];
        for (int i = 0; i < data.length; i++) {
            // A varying pattern, so a save that disturbs any byte outside the two budgets fails
            // the array comparison.
            data[i] = (byte) (i % 251);
        }
        // The tests expect the opened budget to be 100 times the stored number: 50000 shows as
        // 5.000.000.
        putBudget(data, TRANSFER_ROW, 50000);
        putBudget(data, SALARY_ROW, 30000);
        save = dir.resolve("test-career.save").toFile();
        Files.write(save.toPath(), concat(HEADER.getBytes(StandardCharsets.US_ASCII), data));

        // Starts the JavaFX toolkit before LoadFileTask runs, as a Task posts its state updates to
        // the FX platform.
        FxToolkit.registerPrimaryStage();
        loaded = load(save);
    }

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        // Each test gets the view exactly as Main builds it, before any file is opened.
        new Main().start(stage);
    }

    @Test
    void startShowsWindowWithControlsDisabledUntilOpen() {
        assertEquals(Util.TOOL_NAME, this.stage.getTitle());
        assertEquals("0", label("#lblTransferBudgetValue"));
        assertEquals("0", label("#lblSalaryBudgetValue"));
        assertFalse(lookup("#btnOpenMLFile").query().isDisabled());
        for (String id : new String[]{"#tfPlayerSalary", "#btnApply", "#slider", "#btnSaveML"}) {
            assertTrue(lookup(id).query().isDisabled(), id);
        }
        assertFalse(lookup("#progressIndicator").query().isVisible());
    }

    @Test
    void openReadsBothBudgetsAndShowsThemGrouped() throws Exception {
        assertEquals(5000000, loaded.getTransferBudgetInitialValue());
        assertEquals(3000000, loaded.getSalaryBudgetInitialValue());

        open();

        // Grouping uses dots between each three digits.
        assertEquals("5.000.000", label("#lblTransferBudgetValue"));
        assertEquals("3.000.000", label("#lblSalaryBudgetValue"));
    }

    @Test
    void openOfAFileTheDecrypterRefusesGivesNoResult() throws Exception {
        File plain = dir.resolve("plain.txt").toFile();
        Files.writeString(plain.toPath(), "not a save");

        // A file the decrypter refuses yields a null result, not an exception.
        assertNull(load(plain));
    }

    @Test
    void playerSalaryKeepsDigitsOnlyAndGroupsThem() throws Exception {
        open();

        // The x is dropped and the remaining seven digits are grouped in threes.
        clickOn("#tfPlayerSalary").write("1000x000");

        assertEquals("1.000.000", lookup("#tfPlayerSalary").queryAs(TextField.class).getText());
    }

    @Test
    void applyDeductsPlayerSalaryFromSalaryBudgetAndEnablesSliderAndSave() throws Exception {
        open();

        apply("1000000");

        assertEquals("5.000.000", label("#lblTransferBudgetValue"));
        assertEquals("2.000.000", label("#lblSalaryBudgetValue"));
        Slider slider = lookup("#slider").queryAs(Slider.class);
        assertFalse(slider.isDisabled());
        // The maximum is both budgets after the deduction, 5.000.000 plus 2.000.000; the value is
        // the salary share.
        assertEquals(7000000, slider.getMax());
        assertEquals(2000000, slider.getValue());
        assertFalse(lookup("#btnSaveML").query().isDisabled());
    }

    @Test
    void applyRejectsNoSalaryAndOneThatLeavesNoBudget() throws Exception {
        open();

        // Empty salary field.
        clickOn("#btnApply");
        assertEquals("Invalid player salary", closeAlert());

        // 8.000.000 exceeds the 3.000.000 salary budget.
        apply("8000000");
        assertEquals("Invalid player salary", closeAlert());
        assertTrue(lookup("#btnSaveML").query().isDisabled());
    }

    @Test
    void sliderSharesTheBudgetBetweenTransferAndSalary() throws Exception {
        open();
        apply("1000000");

        // The slider value is the salary share; transfer gets the rest of 7.000.000.
        moveSlider(3000000);

        assertEquals("4.000.000", label("#lblTransferBudgetValue"));
        assertEquals("3.000.000", label("#lblSalaryBudgetValue"));
    }

    @Test
    void applyAgainLeavesOnlyTheNewSharingToTheSlider() throws Exception {
        open();
        apply("1000000");
        // The second apply starts again from the opened budgets, not from the first result:
        // 3.000.000 minus 2.000.000 leaves 1.000.000.
        apply("2000000");

        assertEquals("5.000.000", label("#lblTransferBudgetValue"));
        assertEquals("1.000.000", label("#lblSalaryBudgetValue"));

        // The slider total is now 6.000.000, so a 3.000.000 salary share leaves 3.000.000 for
        // transfer.
        moveSlider(3000000);

        assertEquals("3.000.000", label("#lblTransferBudgetValue"));
        assertEquals("3.000.000", label("#lblSalaryBudgetValue"));
    }

    @Test
    void saveWritesBothBudgetsIntoTheOpenedSave() throws Exception {
        open();
        apply("1000000");
        moveSlider(3000000);

        assertEquals("File saved", save());

        byte[] written = Files.readAllBytes(save.toPath());
        byte[] expected = data.clone();
        // Transfer 4.000.000 is stored as 40000; salary is stored as the 3.000.000 share plus the
        // 1.000.000 applied player salary, also 40000.
        putBudget(expected, TRANSFER_ROW, 40000);
        putBudget(expected, SALARY_ROW, 40000);
        assertArrayEquals(concat(HEADER.getBytes(StandardCharsets.US_ASCII), expected), written);
    }

    @Test
    void missingDecrypterOrEncrypterIsReportedAsAnError() throws Exception {
        open();
        apply("1000000");
        Path tools = Path.of("pesXdecrypter_2019");
        Path moved = Path.of("pesXdecrypter_2019.moved");
        // Moving the tool directory out of the working directory makes both load and save fail;
        // the finally puts it back so other tests, run in any order, still find it.
        Files.move(tools, moved);
        try {
            assertNull(load(save));
            assertEquals("Nothing can be saved", save());
        } finally {
            Files.move(moved, tools);
        }
    }

    //region private methods

    private static LoadFileTask.LoadFileTaskResult load(File file) throws Exception {
        LoadFileTask task = new LoadFileTask(file);
        // run executes the task on this thread, so get returns at once without waiting.
        task.run();
        return task.get();
    }

    /**
     * Shows the view as the start class loads it and sets what the open's success handler sets.
     */
    private void open() throws Exception {
        // A new loader per call gives a fresh Controller, so no budgets carry over from an earlier
        // test.
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("main.fxml"));
        Scene scene = new Scene(loader.load());
        Controller controller = loader.getController();
        // These are private fields; renaming one in Controller makes getDeclaredField throw here.
        field("hexMap").set(controller, loaded.getHexMap());
        field("selectedFile").set(controller, save);
        field("transferBudgetInitialValue").set(controller, loaded.getTransferBudgetInitialValue());
        field("salaryBudgetInitialValue").set(controller, loaded.getSalaryBudgetInitialValue());
        LongProperty transferBudgetValue = (LongProperty) field("transferBudgetValue").get(controller);
        LongProperty salaryBudgetValue = (LongProperty) field("salaryBudgetValue").get(controller);
        // Setting the two properties is what fills the budget labels, so it runs on the FX thread
        // together with the scene change.
        interact(() -> {
            this.stage.setScene(scene);
            scene.lookup("#tfPlayerSalary").setDisable(false);
            scene.lookup("#btnApply").setDisable(false);
            transferBudgetValue.set(loaded.getTransferBudgetInitialValue());
            salaryBudgetValue.set(loaded.getSalaryBudgetInitialValue());
        });
    }

    private void apply(String playerSalary) {
        interact(() -> lookup("#tfPlayerSalary").queryAs(TextField.class).setText(playerSalary));
        clickOn("#btnApply");
    }

    private void moveSlider(double value) {
        interact(() -> lookup("#slider").queryAs(Slider.class).setValue(value));
    }

    private String save() throws Exception {
        clickOn("#btnSaveML");
        // The save finishes after the click returns, so this waits up to 60 seconds for the result
        // dialog before reading it.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
        return closeAlert();
    }

    private String closeAlert() {
        String text = lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
        // Enter closes the alert so it does not block the next click.
        type(KeyCode.ENTER);
        return text;
    }

    private String label(String id) {
        return lookup(id).queryAs(Label.class).getText();
    }

    private static void putBudget(byte[] bytes, int row, int value) {
        for (int i = 0; i < 4; i++) {
            // Low byte first, so value 40000 becomes bytes 0x40, 0x9C, 0x00, 0x00.
            bytes[row + 12 + i] = (byte) (value >> (8 * i));
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static Field field(String name) throws NoSuchFieldException {
        // setAccessible is needed because the controller fields are private.
        Field field = Controller.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
    //endregion
}
