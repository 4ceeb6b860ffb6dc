/*
 * Every macro found is handed over in document order, nested ones included; parameters come only
 * from a macro's direct ac:parameter children, a repeated name keeping its first position but its
 * last value, and malformed input becomes XhtmlException.
 */
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the host's XhtmlContent: reads Confluence storage format (each ac:structured-macro
 * with its ac:name and its ac:parameter children) with the JDK's XML parser, and turns it into the
 * view of a page.
 */
final class StorageFormat implements XhtmlContent {
    private static final String MACRO = "ac:structured-macro";
    private static final String PARAMETER = "ac:parameter";
    private static final String NAME = "ac:name";
    /** Storage format uses the ac: and ri: prefixes without declaring them; the wrapper declares them. */
    private static final String WRAPPER_START = "<body xmlns:ac=\"http://atlassian.com/content\""
            + " xmlns:ri=\"http://atlassian.com/resource/identifier\">";

    @Override
    public void handleMacroDefinitions(String storageFragment, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException {
        for (Element macro : macros(parse(storageFragment))) {
            handler.handle(definition(macro));
        }
    }

    /**
     * The body with each macro replaced by what the renderer gives for it; a macro that it gives
     * null for stays as it is.
     */
    String render(String storageFragment, Function<MacroDefinition, String> renderer) throws XhtmlException {
        final Document document = parse(storageFragment);
        final List<String> outputs = new ArrayList<>();
        for (Element macro : macros(document)) {
            final String output = renderer.apply(definition(macro));
            if (output != null) {
                // Outputs go in as comment markers and are spliced into the serialized text
                // afterwards, so the renderer's markup reaches the view verbatim instead of being
                // escaped as text; with two outputs, macro-output-0 and then macro-output-1 are
                // replaced.
                macro.getParentNode().replaceChild(document.createComment(marker(outputs.size())), macro);
                outputs.add(output);
            }
        }
        String view = serializeChildren(document.getDocumentElement());
        for (int i = 0; i < outputs.size(); i++) {
            view = view.replace("<!--" + marker(i) + "-->", outputs.get(i));
        }
        return view;
    }

    private static String marker(int index) {
        return "macro-output-" + index;
    }

    private static Document parse(String storageFragment) throws XhtmlException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(WRAPPER_START + storageFragment + "</body>")));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new XhtmlException(e);
        }
    }

    private static List<Element> macros(Document document) {
        final NodeList nodes = document.getElementsByTagName(MACRO);
        final List<Element> macros = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            macros.add((Element) nodes.item(i));
        }
        return macros;
    }

    private static MacroDefinition definition(Element macro) {
        final Map<String, String> parameters = new LinkedHashMap<>();
        for (Node child = macro.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (PARAMETER.equals(child.getNodeName())) {
                parameters.put(((Element) child).getAttribute(NAME), child.getTextContent());
            }
        }
        return new MacroDefinition(macro.getAttribute(NAME), parameters);
    }

    private static String serializeChildren(Element element) throws XhtmlException {
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            final StringWriter out = new StringWriter();
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                transformer.transform(new DOMSource(child), new StreamResult(out));
            }
            return out.toString();
        } catch (TransformerException e) {
            throw new XhtmlException(e);
        }
    }
}
