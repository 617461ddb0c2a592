// Stand-in for the PLM server's API: not the real server. A context is the session of one person,
// by default the data file's defaultPerson.
package matrix.db;

import java.util.Locale;

import plm.Data;

public class Context {
    private String user = Data.section("settings").optString("defaultPerson");
    private Locale locale = Locale.getDefault();
    private String transactionCopy;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Context getFrameContext(String name) {
        Context frame = new Context();
        frame.user = user;
        frame.locale = locale;
        return frame;
    }

    public String getTransactionCopy() {
        return transactionCopy;
    }

    public void setTransactionCopy(String transactionCopy) {
        this.transactionCopy = transactionCopy;
    }
}
