package service;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class DecryptService {

    static final Logger logger = Logger.getLogger(DecryptService.class);

    /**
     * Returns true when the tool wrote anything to stdout or could not be run. An exception is
     * printed.
     */
    public boolean decryptFile(String source, String destination) {
        boolean hasError = false;

        try {
            // The relative path resolves against the working directory. Passing an array keeps
            // paths with spaces as single arguments.
            String[] command = {"pesXdecrypter_2019/decrypter19.exe", source, destination};

            Process p = Runtime.getRuntime().exec(command);

            BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // any output of the tool is treated as an error
            while (bri.readLine() != null) {
                hasError = true;
            }
            bri.close();
            p.waitFor();
        } catch (Exception err) {
            err.printStackTrace();
            hasError = true;
        }

        return hasError;
    }

    /**
     * Same contract as decryptFile. Source and destination are passed to the tool unchanged.
     */
    public boolean encryptFile(String source, String destination) {
        boolean hasError = false;

        try {
            String[] command = {"pesXdecrypter_2019/encrypter19.exe", source, destination};
            Process p = Runtime.getRuntime().exec(command);

            BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // any output of the tool is treated as an error
            while (bri.readLine() != null) {
                hasError = true;
            }
            bri.close();
            p.waitFor();
        } catch (Exception err) {
            err.printStackTrace();
            hasError = true;
        }

        return hasError;
    }
}
