/*
 * Gives procedure elements a set of choices kept in three separate forms. choices is a name array
 * that is written back out as an attribute and used by subclass views. cl is a list of structured
 * Choice objects that fromXML fills, either from a "choices" attribute or from nested elements.
 * items is a list of Uris set through setItems. The static parsers can be called on their own, and
 * nothing keeps the three forms in step.
 */
package com.melvofen.globehydrology.procedure;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Abstract base for elements that offer a list of choices.
 */
public abstract class ChoiceElement extends ProcedureElement {
   /**
    * fromXML replaces this list, and it can be set to null when the nested form is missing or has
    * no items.
    */
   protected List<Choice> cl = new ArrayList<Choice> ();
   /**
    * Starts empty, so appendOptionalAttributes writes nothing until choices are set.
    */
   protected String[] choices = new String[0];
   /**
    * Starts null, so getItems throws NullPointerException until one of the setItems overloads has
    * run.
    */
   protected List<Uri> items;
   
   protected ChoiceElement(String id, String question, String answer, String concept, String figure,
         String audioPrompt) {
      super(id, question, answer, concept, figure, audioPrompt);
   }
   
   /**
    * Writes a fragment that begins with a quote: choices {"x","y"} append " choices="x,y, leaving
    * the value's closing quote to the surrounding builder.
    */
   @Override
   protected void appendOptionalAttributes(StringBuilder sb) {
      if (choices.length > 0)
         sb.append("\" choices=\"" + TextUtils.join(",", choices));
   }
   
   public String[] getChoices() {
      return choices;
   }
   
   /**
    * Splits on commas without trimming, so "a, b" gives "a" and " b".
    */
   public void setChoices(String choices) {
      this.choices = choices.split(",");
   }
   public Uri[] getItems() {
      return items.toArray(new Uri[0]);
   }
   
   public void setItems(List<Uri> items) {
      // Copies into a new Vector, so later changes to the caller's list do not reach this element.
      this.items = new Vector<Uri>(items.size());
      this.items.addAll(items);
   }
   
   public void setItems(String[] uriStrings) {
      this.items = new Vector<Uri>(uriStrings.length);
      // create Uris from the choices
      for (String s : uriStrings) {
         this.items.add(Uri.parse(s));
      }
   }
   
   /**
    * A "choices" attribute takes priority; the nested element is parsed only when the attribute is
    * absent.
    */
   public static void fromXML ( ChoiceElement ce, Element e ) {
      Attr cs = e.getAttributeNode("choices");
      if ( cs != null )
         ce.cl = parseChoices( cs.getValue() );
      else
         ce.cl = parseChoices( e );
   }
   
   /**
    * Returns null unless exactly one "choices" element exists at any depth and it has at least one
    * "item" descendant. Each item's first text child becomes its value, and output stays null in
    * this form.
    */
   public static List<Choice> parseChoices ( Element element ) {
      List<Choice> choices = new ArrayList<Choice>();
      
      NodeList cl = element.getElementsByTagName("choices");
      if ( cl.getLength() != 1 ) {
         choices = null;
      } else {
         Element itemsElement = (Element) cl.item(0);
         NodeList items = itemsElement.getElementsByTagName("item");         
         if ( items.getLength() < 1 ) {
            choices = null;
         } else {
            for ( int i=0; i < items.getLength(); i++ ) {
               Element item = (Element) items.item(i);
               Choice choice = new Choice();
               String text = "";
               if (item.hasChildNodes()) {
                  // The value stays null when an item is empty or its first child is not a text
                  // node.
                  if(item.getFirstChild().getNodeType() == Node.TEXT_NODE){
                     Text t = (Text)item.getFirstChild();
                     text = t.getData();
                     choice.value = text;
                  }
                  if(item.getNodeName().equals("label")){
                     choice.label = text;
                  }
                  if(item.getNodeName().equals("value")){
                     choice.label = text;
                  }
                  if(item.getNodeName().equals("output")){
                     choice.label = text;
                  }
                  if(item.getNodeName().equals("mediatype")){
                     choice.label = text;
                  }
               }
               choices.add(choice);
            }
            
         }
      }
      return choices;
   }
   
   /**
    * Choices are separated by commas and properties by semicolons. "label=Yes;value=1,No" gives a
    * choice labelled Yes with value 1, plus a choice with value No and no label. Every choice gets
    * its own Output, even when no output keys appear.
    */
   public static List<Choice> parseChoices ( String choiceStr ) {
      List<Choice> choices = new ArrayList<Choice>();
      String[] choicesArray = choiceStr.split(",");
      for (String fullChoice : choicesArray) {
         Choice choice = new Choice();
         Output output = new Output();
         String[] choiceProperties = fullChoice.split(";");
         for (String choiceProperty : choiceProperties) {
            // Only the first two pieces count, so "value=a=b" sets the value "a". Unknown keys are
            // ignored.
            String[] keyValuePair = choiceProperty.split("=");
            // A token with no "=" sets the value. Because split drops trailing empty strings,
            // "label=" also lands here and sets the value to "label".
            if (keyValuePair.length == 1) {
               choice.value = keyValuePair[0];
            }
            else {
               if (keyValuePair[0].equals("label")) {
                  choice.label = keyValuePair[1];
               }
               if (keyValuePair[0].equals("value")) {
                  choice.value = keyValuePair[1];
               }
               if (keyValuePair[0].equals("output")) {
                  output.value = keyValuePair[1];
               }
               if (keyValuePair[0].equals("mediatype")) {
            	  output.mediatype = keyValuePair[1];
               }
            }
         }
         choice.output = output;
         choices.add(choice);
      }
      return choices;
   }
   
   public static class Choice {
      /**
       * Set by a bare token or the "value" key; null when neither appears.
       */
      public String value;
      public String label;
      public Output output;
   }
   public static class Output {
      /**
       * Both fields stay null unless the "output" or "mediatype" keys are present.
       */
      public String value = null;
      public String mediatype = null;
   }
   
}
