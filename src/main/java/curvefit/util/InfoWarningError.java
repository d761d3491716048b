/*
 * Collects info, warning and error messages in three separate lists that keep the order in which
 * messages are added. addInfoWarningError appends another instance's messages to these lists. The
 * getters return the internal lists themselves, so changes a caller makes through them change this
 * object.
 */
package curvefit.util;

import java.util.ArrayList;

public class InfoWarningError {
    private ArrayList<String> info = new ArrayList<>();
    private ArrayList<String> warnings = new ArrayList<>();
    private ArrayList<String> errors = new ArrayList<>();

    // add messages to the information, warning, and error arraylists
    public void addInfo(String infoMessage) {
        this.info.add(infoMessage);
    }
    public void addWarning(String warningMessage) {
        this.warnings.add(warningMessage);
    }
    public void addError(String errorMessage) {
        this.errors.add(errorMessage);
    }
    public void addInfoWarningError(InfoWarningError other) {
        // The other instance's messages go after the ones already held, and its lists are left
        // unchanged.
        this.info.addAll(other.getInfo());
        this.warnings.addAll(other.getWarnings());
        this.errors.addAll(other.getErrors());
    }
    public void clearAll() {
        this.info.clear();
        this.warnings.clear();
        this.errors.clear();
    }

    // return the information, warning, and error arrayLists
    public ArrayList<String> getInfo() {
        return this.info;
    }
    public ArrayList<String> getWarnings() { return this.warnings; }
    public ArrayList<String> getErrors() { return this.errors; }



}
