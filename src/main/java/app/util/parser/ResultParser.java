/*
 * Turns the evaluator's XML text into an EvaluationResult: the whole text is parsed into a DOM,
 * every element is walked in document order, and the first total_score attribute found is parsed
 * as a float. Any parse failure becomes null.
 */
package app.util.parser;

import app.util.result.EvaluationResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the speech evaluator's result XML. The score is the total_score attribute of the first
 * element (in document order) that has one, e.g.
 * {@code <xml_result><read_chapter content="apple" total_score="4.2"/></xml_result>} gives 4.2.
 */
public class ResultParser {

    /** Returns null when xml is not XML or carries no readable total_score. */
    public EvaluationResult parse(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            // The * wildcard lists every element, the root included, in document order.
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (element.hasAttribute("total_score")) {
                    EvaluationResult result = new EvaluationResult();
                    // A non-numeric score throws here and the catch returns null; later elements
                    // are not tried.
                    result.score = Float.parseFloat(element.getAttribute("total_score"));
                    return result;
                }
            }
        } catch (Exception e) {
            // Not XML, or the score is not a number.
        }
        return null;
    }
}
