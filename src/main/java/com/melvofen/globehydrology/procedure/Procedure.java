/*
 * Parses an exercise's XML with the platform DOM parser into a title, an author and a list of
 * pages, each a list of ProcedureElements in document order. fromXMLString is the only way to
 * build a Procedure. It throws ProcedureParseException for unreadable XML, a wrong root element or
 * an element of unknown type, so every element of a returned Procedure has a known type. getPages
 * hands out the list itself: ProcedureRunner builds its views from it and reads the answers back
 * through it.
 */
package com.melvofen.globehydrology.procedure;

import android.os.Environment;

import com.melvofen.globehydrology.util.MocaUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An exercise read from its XML: a Procedure root with title and author, holding Page elements,
 * each holding Element elements.
 */
public class Procedure {

    /** Where exercise files are kept on the device's external storage. */
    static final String PROCEDURE_FOLDER = "hydrology/procedures";

    private final String title;
    private final String author;
    /**
     * The outer index is the page and the inner index the element; the list is filled only by
     * fromXMLString.
     */
    private final List<List<ProcedureElement>> pages = new ArrayList<List<ProcedureElement>>();

    private Procedure(String title, String author) {
        this.title = title;
        this.author = author;
    }

    public static void intializeDevice() {
        new File(Environment.getExternalStorageDirectory(), PROCEDURE_FOLDER).mkdirs();
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this Procedure.
     */
    public List<List<ProcedureElement>> getPages() {
        return pages;
    }

    public static Procedure fromXMLString(String xml) throws ProcedureParseException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (Exception e) {
            // Any parser or encoding failure is rethrown as ProcedureParseException, keeping only
            // its message.
            throw new ProcedureParseException("Unreadable exercise: " + e.getMessage());
        }
        Element root = doc.getDocumentElement();
        if (!"Procedure".equals(root.getNodeName())) {
            throw new ProcedureParseException("No Procedure root: " + root.getNodeName());
        }
        // A missing title or author attribute gives an empty string, as DOM's getAttribute does.
        Procedure procedure = new Procedure(root.getAttribute("title"), root.getAttribute("author"));
        // getElementsByTagName searches all descendants, so a Page nested below the root's direct
        // children is still found, in document order.
        NodeList pageNodes = root.getElementsByTagName("Page");
        for (int i = 0; i < pageNodes.getLength(); i++) {
            List<ProcedureElement> page = new ArrayList<ProcedureElement>();
            // Likewise takes every Element descendant of this Page; a Page without any gives an
            // empty page.
            NodeList elementNodes = ((Element) pageNodes.item(i)).getElementsByTagName("Element");
            for (int j = 0; j < elementNodes.getLength(); j++) {
                page.add(elementFromXML((Element) elementNodes.item(j)));
            }
            procedure.pages.add(page);
        }
        return procedure;
    }

    private static ProcedureElement elementFromXML(Element e) throws ProcedureParseException {
        // Each attribute falls back to the empty-string default passed here.
        String type = MocaUtil.getNodeAttributeOrDefault(e, "type", "");
        String id = MocaUtil.getNodeAttributeOrDefault(e, "id", "");
        String question = MocaUtil.getNodeAttributeOrDefault(e, "question", "");
        String answer = MocaUtil.getNodeAttributeOrDefault(e, "answer", "");
        String concept = MocaUtil.getNodeAttributeOrDefault(e, "concept", "");
        String figure = MocaUtil.getNodeAttributeOrDefault(e, "figure", "");
        String audio = MocaUtil.getNodeAttributeOrDefault(e, "audio", "");
        // Compared with the enum constant's name, so the type attribute must be exactly AVATAR,
        // case included.
        if (ProcedureElement.ElementType.AVATAR.name().equals(type)) {
            ProcedureElement element = AvatarElement.fromXML(id, question, answer, concept, figure, audio, e);
            ChoiceElement.fromXML((ChoiceElement) element, e);
            return element;
        }
        // Any other type, including a missing type attribute, stops the whole parse.
        throw new ProcedureParseException("Unknown element type \"" + type + "\" for element " + id);
    }
}
