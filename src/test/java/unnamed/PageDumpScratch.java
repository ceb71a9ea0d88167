package unnamed;

import java.util.Vector;
import org.junit.Test;
import harness.Emu;
import speedalert.SpeedAlert;

public class PageDumpScratch {
    static void dump(Object o, String ind) {
        if (!(o instanceof Widget)) { System.out.println(ind + "'" + o + "'"); return; }
        Widget w = (Widget) o;
        String extra = w instanceof TextItem2 ? " \"" + ((TextItem2) w).text + "\"" : "";
        System.out.println(ind + w.getClass().getSimpleName() + " [" + w.left + "," + w.top + " " + w.width + "x" + w.height + "] color=" + Integer.toHexString(w.color) + " pad=" + w.padding + " font=" + (w.font == null ? null : w.font.getFace() + "/" + w.font.getStyle() + "/" + w.font.getSize()) + extra);
        if (w instanceof ItemGroup2) {
            Vector c = ((ItemGroup2) w).children;
            for (int i = 0; i < c.size(); i++) dump(c.elementAt(i), ind + "  ");
        }
    }

    @Test
    public void dumpPages() throws Exception {
        SpeedAlert m = Emu.start();
        for (String url : new String[] {"file:///page.html", SpeedAlert.serviceUrl + "?l=de&v=1"}) {
            new AppConfig(m, url);
            Thread.sleep(300);
            Emu.waitFor(() -> !BrowserEngine.current().loading && !BrowserEngine.current().isBusy(), 10000);
            PageLayout p = BrowserEngine.current().getPage();
            System.out.println("maxWidth=" + p.maxWidth + " contentHeight=" + p.contentHeight + " caption=" + p.caption);
            dump(p, "");
        }
    }
}
