import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import util.Util;

/**
 * Starts the program: loads the main view, whose FXML creates the Controller.
 */
public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // Resolved next to this class. Loading it also creates the Controller that the FXML names.
        Parent root = FXMLLoader.load(getClass().getResource("main.fxml"));
        stage.setTitle(Util.TOOL_NAME);
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
