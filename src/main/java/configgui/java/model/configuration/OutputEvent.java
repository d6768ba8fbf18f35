/*
 * A table row for one output event: sender, time, a short time and the message, each a string
 * property that TableView columns can bind to. The three-argument constructor turns the raw
 * timestamp into display text through BpiUtil. timeshort is derived from time by a binding until
 * setTimeshort replaces it with a fixed value.
 */
package configgui.java.model.configuration;

import configgui.java.util.BpiUtil;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;

/**
 * <h1>OutputEvent</h1>
 * This class represents the output messages as events for tableviews.
 * Easy to use with javafx <link>TableView</link>
 *
 * @see javafx.scene.control.TableView
 */
public class OutputEvent {
    private final String rawTime;
    private final SimpleStringProperty src;
    private final SimpleStringProperty time;
    private final SimpleStringProperty timeshort;
    private final SimpleStringProperty msg;

    public OutputEvent(String s, String m) {
        this.src = new SimpleStringProperty(s);
        this.rawTime = "";
        this.time = new SimpleStringProperty("");
        this.timeshort = new SimpleStringProperty("");
        // Shows at most the first eight characters of time, which stays empty here until setTime
        // is called.
        this.timeshort.bind(Bindings.createStringBinding(() -> time.get().substring(0, Math.min(time.get().length(), 8)),time));
        this.msg = new SimpleStringProperty(m);
    }

    public OutputEvent(String s, String t, String m) {
        this.src = new SimpleStringProperty(s);
        this.rawTime = t;
        String timeFormatted = "";
        // A timestamp that is not a number, or any failure in the conversion, leaves the time
        // empty.
        try {
            timeFormatted = BpiUtil.timeconvert_us(Long.parseLong(t));
        } catch (Exception e) {}
        this.time = new SimpleStringProperty(timeFormatted);
        this.msg = new SimpleStringProperty(m);
        this.timeshort = new SimpleStringProperty("");
        if ((this.time.get() == null) || (this.time.get().length() == 0)) {
            // Follows time, so later setTime calls change timeshort too.
            this.timeshort.bind(Bindings.createStringBinding(() -> time.get(),time));
        } else {
            // Takes two characters before the first colon through five after it: for a time such
            // as "x 12:34:56.789" it yields "12:34:56". The choice of binding is made once here,
            // so later setTime values are cut the same way.
            this.timeshort.bind(Bindings.createStringBinding(() -> this.time.get().substring(this.time.get().indexOf(':') - 2, this.time.get().indexOf(':') + 6),time));
        }
    }

    public String getSrc() {
        return this.src.get();
    }

    public String getTime() {
        return this.time.get();
    }

    public String getMsg() {
        return this.msg.get();
    }

    public void setSrc(String fSrc) {
        this.src.set(fSrc);
    }

    public void setTime(String fTime) {
        this.time.set(fTime);
    }

    public void setMsg(String fMsg) {
        this.msg.set(fMsg);
    }

    public void setTimeshort(String fTimeshort){
        // Both constructors bind timeshort, and JavaFX rejects a set on a bound property, so the
        // binding to time ends here.
        this.timeshort.unbind();
        this.timeshort.set(fTimeshort);
    }

    public SimpleStringProperty srcProperty() {
        return src;
    }
    public SimpleStringProperty timeProperty() {
        return time;
    }
    public SimpleStringProperty msgProperty() {
        return msg;
    }
    public SimpleStringProperty timeshortProperty(){
        return timeshort;
    }

    public void appMsg(String newmsg){
        // Joins with a newline; through the list extractor in BananaInformation the change reaches
        // the tables.
        this.setMsg(msg.get() + "\n"+newmsg);
    }

}
