/*
 * Prints an XML string and parses it with SAX, feeding its events to an XMLContentHandler made for
 * each call.
 */
package cn.cyrelio.mobilevideo.core;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SAXRssService {
    public void readRssXml(String xml) throws Exception {

        System.out.println(">>>>>>>>XML:" + xml);
        //第一步：创建SAXParserFactory
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // These three settings stop the parser from loading external entities or an external DTD;
        // if the factory rejects any of them, the exception reaches the caller.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        //第二步：创建SAXParser
        SAXParser saxParser = spf.newSAXParser();
        //第三步：创建Hanlder
        XMLContentHandler handler = new XMLContentHandler();

        // Parse errors are printed here and not passed on.
        try {
            //sax 要用InputSource做参数,所以先把xml包装成StringReader
            StringReader read = new StringReader(xml);
            InputSource source = new InputSource(read);

            //第四步：解析

            saxParser.parse(source, handler);//与dom解析不同,解析过程中回调handler

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
