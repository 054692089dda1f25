/*
 * Lets the user pick an avatar image instead of answering with text. createView reads the last
 * choice saved in the default shared preferences and resolves it to a drawable by name. It pushes
 * that drawable to ProcedureRunner and shows it on a button that opens a picker dialog. The dialog
 * holds one AvatarButton per entry in choices, laid out two per row. Clicking an AvatarButton
 * closes the dialog, updates ProcedureRunner and the opener button, and saves the choice. The
 * inner buttons use the context, dialog and opener button stored by createView, so createView must
 * run before any click.
 */
package com.melvofen.globehydrology.procedure;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.melvofen.globehydrology.activity.ProcedureRunner;
import com.melvofen.globehydrology.util.MocaUtil;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * A choice element where the user picks an avatar from a list of images rather than text.
 * 
 * The "choices" attribute holds comma separated drawable names, each of which must exist in the drawable/ folder.
 * The chosen name is stored in the shared preferences under "avatarId".
 */
public class AvatarElement extends ChoiceElement {
   Dialog avatarPicker;
   /**
    * Opens the picker dialog, and shows the current avatar as its background.
    */
   ImageButton chooseAvatarButton;
   AvatarButton lastButtonChecked;
   AvatarButton currentButtonChecked;
   /**
    * Rebuilt on every createView call; holds the buttons in the same order as choices.
    */
   ArrayList<AvatarButton> avatarList;
   String selectedAvatar;
   /**
    * Context saved in createView; AvatarButton clicks use it for resource lookups and preferences.
    */
   Context c;

   /**
    * Delegates to fromXMLWithChoices, so the result always takes its choices from the node's
    * "choices" attribute.
    */
   public static ProcedureElement fromXML(String id, String question, String answer, String concept, String figures,
         String audioPrompt,
         Node data) throws ProcedureParseException {
      return fromXMLWithChoices(id, question, answer, concept, figures, audioPrompt, data);
   }

   private AvatarElement(String id, String question, String answer, String concept, String figures, String audioPrompt) {
      super(id, question, answer, concept, figures, audioPrompt);
   }

   /**
    * Replaces the inherited empty choices array with the parsed names.
    */
   private AvatarElement(String id, String question, String answer, String concept, String figures, String audioPrompt,
         String[] choices) {
      super(id, question, answer, concept, figures, audioPrompt);
      this.choices = choices;
   }

   public ElementType getType() {
      return ElementType.AVATAR;
   }

   @Override
   protected View createView(Context context) {
      // Reset here so that repeated createView calls do not keep buttons from an earlier dialog.
      avatarList = new ArrayList<AvatarElement.AvatarButton>();
      c = context;
      LinearLayout.LayoutParams matchMatch = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

      avatarPicker = new Dialog(context);
      avatarPicker.setTitle("Touch to Select");

      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      // Falls back to "avatar_default" when no avatar has been saved yet.
      String selectedAvatar = sharedPrefs.getString("avatarId", "avatar_default");
      // Resolves the drawable by its full "package:drawable/name" string. An unknown name gives 0,
      // and the getDrawable call below then throws Resources.NotFoundException.
      int selectedAvatarId = context.getResources().getIdentifier(
            context.getPackageName() + ":drawable/" + selectedAvatar, null, null);
      ProcedureRunner.setAvatar(context.getResources().getDrawable(selectedAvatarId));
      // The dialog content is built once, here, from the choices present at view creation.
      avatarPicker.addContentView(createAvatarScrollView(context), matchMatch);
      chooseAvatarButton = new ImageButton(context);
      chooseAvatarButton.setBackgroundResource(selectedAvatarId);
      chooseAvatarButton.setOnClickListener(openDialogListener);

      return encapsulateQuestion(context, chooseAvatarButton);
   }

   /**
    * Packs the buttons two per row. With the choices a, b, c: a starts a row, b fills it and the
    * row is added, and c is the last button, so its half-filled row is added at once. With the
    * choices a, b the fresh empty row made after b is never added.
    */
   private ScrollView createAvatarScrollView(Context context) {
      LinearLayout.LayoutParams matchWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      LinearLayout.LayoutParams wrapWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      LinearLayout currentRow = new LinearLayout(context);
      currentRow.setLayoutParams(matchWrap);
      currentRow.setOrientation(LinearLayout.HORIZONTAL);

      ScrollView avatarPickerScrollList = new ScrollView(context);

      RadioGroup rGroup = new RadioGroup(context);
      rGroup.setGravity(Gravity.CENTER_HORIZONTAL);

      // The ScrollView takes a single child, so every row goes into rGroup rather than into the
      // scroll view directly.
      avatarPickerScrollList.addView(rGroup, matchWrap);
      // lay the avatars out two per row
      for (int i = 0; i < choices.length; i++) {
         // Each choice is looked up by name. An empty or unknown name gives id 0, and the button
         // then gets no usable background.
         int avatarId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + choices[i], null,
               null);
         AvatarButton avatarButton = new AvatarButton(context, choices[i], avatarId);
         avatarList.add(avatarButton);
         if (currentRow.getChildCount() >= 1) {
            currentRow.addView(avatarButton, wrapWrap);
            rGroup.addView(currentRow, matchWrap);
            currentRow = new LinearLayout(context);
            currentRow.setLayoutParams(matchWrap);
            currentRow.setOrientation(LinearLayout.HORIZONTAL);
         }
         else if (i < choices.length - 1) {
            currentRow.addView(avatarButton, wrapWrap);
         }
         else {
            currentRow.addView(avatarButton, wrapWrap);
            rGroup.addView(currentRow, matchWrap);
         }
      }

      return avatarPickerScrollList;
   }

   /**
    * The stored answer changes only while the view is not active; while it is active the call only
    * logs.
    */
   @Override
   public void setAnswer(String answer) {
      Log.d(TAG, answer);
      if (!isViewActive())
         this.answer = answer;
   }

   /**
    * Always returns an empty string, whatever was set; the selection is kept under "avatarId" in
    * shared preferences.
    */
   @Override
   public String getAnswer() {
      return "";
   }

   private View.OnClickListener openDialogListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         avatarPicker.show();
      }
   };

   /**
    * Splits the attribute on commas without trimming, so "a,b" gives two names. A missing
    * attribute gives "", which splits into one empty name.
    */
   public static AvatarElement fromXMLWithChoices(String id, String question, String answer, String concept,
         String figures,
         String audioPrompt, Node data)
         throws ProcedureParseException {
      String choicesStr = MocaUtil.getNodeAttributeOrDefault(data, "choices", "");
      return new AvatarElement(id, question, answer, concept, figures, audioPrompt, choicesStr.split(","));
   }

   /**
    * Leaves choices as the inherited empty array, so the picker this element builds has no
    * buttons.
    */
   public static AvatarElement fromXML(String id, String question, String answer, String concept, String figures,
         String audioPrompt)
         throws ProcedureParseException {
      return new AvatarElement(id, question, answer, concept, figures, audioPrompt);
   }

   /**
    * A non-static inner class, so each button reaches the element's dialog, opener button and
    * saved context.
    */
   private class AvatarButton extends ImageButton implements View.OnClickListener {
      String choice;

      public AvatarButton(Context context, String choice, int drawableId) {
         super(context);
         this.choice = choice;
         setBackgroundResource(drawableId);
         setOnClickListener(this);
      }

      @Override
      public void onClick(View view) {
         Log.w(TAG, "onClick");
         // The dialog is dismissed before the lookups, so it closes even if the resource lookup
         // below throws.
         avatarPicker.dismiss();
         int selectedAvatarId = c.getResources().getIdentifier(
               c.getPackageName() + ":drawable/" + this.choice, null, null);
         // Resolves the same name that is saved below, so ProcedureRunner, the opener button and
         // the stored preference all stay in step.
         ProcedureRunner.setAvatar(getResources().getDrawable(selectedAvatarId));
         chooseAvatarButton.setBackgroundResource(selectedAvatarId);
         chooseAvatarButton.invalidate();
         SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
         SharedPreferences.Editor editor = sharedPrefs.edit();
         editor.putString("avatarId", this.choice);
         // commit writes synchronously and its boolean result is ignored. The next createView
         // reads this value.
         editor.commit();
      }

   }

}
