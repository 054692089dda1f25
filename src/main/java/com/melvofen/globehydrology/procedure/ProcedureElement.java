/*
 * Holds the attributes read from the exercise XML plus the current answer, and leaves the type and
 * the view to subclasses. getView creates the view once and caches it, so every later call,
 * including ProcedureRunner's page building, gets the same View. ProcedureRunner restores and
 * collects answers through setAnswer and getAnswer.
 */
package com.melvofen.globehydrology.procedure;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One question of an exercise page: its text, its answer and the view that asks it.
 */
public abstract class ProcedureElement {

    protected static final String TAG = "ProcedureElement";

    /** The element types an exercise's XML names in its type attribute. */
    public enum ElementType {
        AVATAR
    }

    protected String id;
    protected String question;
    /**
     * Starts as the XML's answer attribute and is replaced by setAnswer when a saved answer is
     * restored.
     */
    protected String answer;
    protected String concept;
    protected String figure;
    protected String audioPrompt;

    /**
     * Cached by getView and never reset.
     */
    private View view;

    protected ProcedureElement(String id, String question, String answer, String concept, String figure,
            String audioPrompt) {
        this.id = id;
        this.question = question;
        this.answer = answer;
        this.concept = concept;
        this.figure = figure;
        this.audioPrompt = audioPrompt;
    }

    public abstract ElementType getType();

    protected abstract View createView(Context context);

    protected abstract void appendOptionalAttributes(StringBuilder sb);

    public String getId() {
        return id;
    }

    /** The element's view, made on the first call. */
    public View getView(Context context) {
        // createView runs only on the first call; the Context of any later call is not used.
        if (view == null) {
            view = createView(context);
        }
        return view;
    }

    /** True once the element's view has been made. */
    public boolean isViewActive() {
        return view != null;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    /** The question's text above the view that answers it. */
    protected View encapsulateQuestion(Context context, View v) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(question);
        // setTextSize(float) takes scaled pixels, so this is 20sp.
        text.setTextSize(20);
        layout.addView(text);
        // The answer view keeps its own size instead of filling the width.
        layout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }
}
