/*
 * Runs levelshand under the JDK's SAX parser over a small XML document. It expects one Level per
 * level element, in document order, with question, answer and ribbon trimmed of the spaces and
 * newlines around them.
 */
package com.MB.pic4;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

public class LevelsHandlerTest {

    @Test
    public void parsesEachLevelTrimmedInOrder() throws Exception {
        // The first level pads each value with spaces, and puts a newline before the answer. The
        // second has no padding, so both trimmed and untouched text are covered.
        String xml = "<levels>\n <level>\n  <question> أداة للشعر </question>\n  <answer>\n مشط </answer>\n"
                + "  <ribbon> 1 </ribbon>\n </level>\n <level><question>حيوان</question><answer>قطة</answer>"
                + "<ribbon>2</ribbon></level>\n</levels>";
        levelshand handler = new levelshand();
        // The Arabic text is encoded as UTF-8 bytes, which the parser decodes back by default
        // because the document has no declaration.
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)), handler);

        List<Level> levels = handler.getLevels();
        assertEquals(2, levels.size());
        assertEquals(List.of("أداة للشعر", "مشط", "1"),
                List.of(levels.get(0).getQuestion(), levels.get(0).getAnswer(), levels.get(0).getRibbon()));
        assertEquals(List.of("حيوان", "قطة", "2"),
                List.of(levels.get(1).getQuestion(), levels.get(1).getAnswer(), levels.get(1).getRibbon()));
    }
}
