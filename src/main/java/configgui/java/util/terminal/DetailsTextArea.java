package configgui.java.util.terminal;

/**
 * Details-Fenster im Analysis-Tab
 */
public class DetailsTextArea extends ShCodeArea {

    /**
     * Setzt Details-Text, loescht also alle, hohlt den String, fuegt den String ein
     * @param text
     */
    public void setText(String text) {
        // Replaces the whole text instead of appending to it.
        this.clear();
        this.appendText(text);
    }

}
