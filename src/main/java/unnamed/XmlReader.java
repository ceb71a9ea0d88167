package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * kXML 2's pull parser, with the current tag's name kept in the field name. nextTag and nextText
 * move on through next, so they keep it current too.
 */
public final class XmlReader extends KXmlParser{
    public String name;

    public int next() throws XmlPullParserException, IOException{
        int eventType = super.next();
        this.name = getName();
        return eventType;
    }
}
